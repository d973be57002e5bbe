package com.quamefen.quamefen.Presentation.ui.utilities.helpers;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;

/**
 * Sends screen views to the app's Google Analytics tracker.
 */
public class GoogleAnalyticsService {

    /**
     * Does nothing while BaseApp has no tracker.
     */
    public void send(Activity activity, String screenName) {
        Tracker tracker = BaseApp.getTracker();
        if (tracker == null || activity == null) {
            return;
        }
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
