/*
 * Only warnings and errors reach android.util.Log; both infoWithError overloads, like verbose,
 * debug and info, ignore their arguments.
 */
package com.talnotor.logging;

import android.util.Log;

public final class Logger {
    // Verbose, debug and info output are no-ops.
    public static void verbose(String tag, String msg) {
    }
    public static void debug(String tag, String msg) {
    }
    public static void info(String tag, String msg) {
    }
    public static void infoWithError(String tag, String msg, Throwable t) {
    }
    public static void infoWithError(String tag, String msg) {
    }
    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
    /**
     * Passing the throwable to Log.e also logs its stack trace.
     */
    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

}
