/*
 * Application class that, at process start, registers the activity-result and social-connect
 * libraries and keeps the application context in a static field. Static helpers then give app-wide
 * access to the default shared preferences through one lazily created SharedPreferences and
 * Editor, resolve colours from theme attributes, and hold a visibility flag that BaseActivity sets
 * on resume and pause.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.victoralbertos.jolyglot.GsonSpeaker;

import org.fuckboilerplate.rx_social_connect.RxSocialConnect;

import rx_activity_result.RxActivityResult;

public class BaseApp extends Application {

    public static final String THEME_IRONMAN = "themeIronman";
    public static final String THEME_LCW = "themeLCW";
    public static final String THEME_DEFAULT = "themeDefault";
    public static final String THEME_CURRENT = "AppliedTheme";

//    context
    private static Context context;
    //    Firebase
    private static FirebaseAnalytics firebaseAnalytics;
    //    Google analytics
    private static GoogleAnalytics analytics;
    private static Tracker tracker;
    //    Shared preferences
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor sharedPreferencesEditor;

    /**
     * Written by BaseActivity's onResume and onPause through activityResumed and activityPaused.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();

        RxActivityResult.register(this);

        // Must be set before any preference helper runs, since getApplicationPreference reads it.
        context = getApplicationContext();

        initGoogleAnalytics();

        // APP crash collector
        AppCare.YesSir.takeCareOn(this);

        RxSocialConnect.register(this, "YOUR_ENCRYPTION_KEY").using(new GsonSpeaker());
    }

    // ------------------Analytics----------------

    public static Tracker getTracker() {

        return tracker;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {

        return firebaseAnalytics;
    }

    // ----------------Utils--------------------

    public static int getColor(Context context, int id, int id2) {
        // Resolves the theme attribute id, following references, and returns its data; when the
        // theme does not define it, falls back to the colour resource id2.
        TypedValue typedValue = new TypedValue();
        boolean b = context.getTheme().resolveAttribute(id, typedValue, true);
        if (b) {
            return typedValue.data;
        } else {
            return ContextCompat.getColor(context, id2);
        }
    }

    public static SharedPreferences.Editor getApplicationPreferenceEditor() {

        // One editor is shared by every caller, so edits left uncommitted by one caller are
        // written by the next commit.
        if (sharedPreferencesEditor == null) {
            sharedPreferencesEditor = getApplicationPreference().edit();
        }
        return sharedPreferencesEditor;
    }

    public static SharedPreferences getApplicationPreference() {

        // Created on first use from the stored application context.
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences;
    }

    public static void preferencePutString(String key, String value) {

        getApplicationPreferenceEditor().putString(key, value);
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        getApplicationPreferenceEditor().commit();
    }

    public static String preferenceGetString(String key, String defaultValue) {

        // Returns defaultValue when the key is absent.
        return getApplicationPreference().getString(key, defaultValue);
    }

    private void initGoogleAnalytics() {
    }

    public static boolean isActivityVisible() {
        // Reflects only activities that extend BaseActivity.
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

}
