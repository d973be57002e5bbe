package com.quamefen.quamefen.Presentation.ui.utilities;

import android.app.Application;
import android.util.Log;

/**
 * The app's crash collector: logs every uncaught exception and then hands it on to the handler
 * that was installed before, so the platform still ends the process as usual.
 */
public enum AppCare implements Thread.UncaughtExceptionHandler {

    YesSir;

    private static final String TAG = "AppCare";

    private Thread.UncaughtExceptionHandler previousHandler;
    private Application application;

    /**
     * Installs the collector once; later calls only update the application.
     */
    public void takeCareOn(Application application) {
        this.application = application;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String app = application != null ? application.getPackageName() : "";
        Log.e(TAG, "Uncaught exception in " + app + " on thread " + thread.getName(), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
