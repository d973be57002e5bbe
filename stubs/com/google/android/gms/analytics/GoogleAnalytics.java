// Stand-in for com.google.android.gms.analytics.GoogleAnalytics: the type BaseApp holds; nothing is sent anywhere.
package com.google.android.gms.analytics;

public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }
}
