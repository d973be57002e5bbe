// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: the type BaseApp holds; nothing is sent anywhere.
package com.google.firebase.analytics;

public final class FirebaseAnalytics {

    private FirebaseAnalytics() {
    }
}
