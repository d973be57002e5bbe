// Stand-in for com.google.android.gms.analytics.Tracker: keeps the screen name and writes each hit to the log only.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        if (screenName != null) {
            params.put("screenName", screenName);
        }
        Log.d("Tracker", "hit " + params);
    }
}
