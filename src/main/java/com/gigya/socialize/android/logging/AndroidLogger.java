/*
 * Implements the logger interface by forwarding each level to the Android system log, unchanged.
 */
package com.gigya.socialize.android.logging;

import android.util.Log;

/**
 * Logging class
 */
public class AndroidLogger implements Logger {
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Passing the throwable also writes its stack trace to the log.
     */
    @Override
    public void errorWithThrowable(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
