/*
 * Static logging front end: it drops every call unless enabled, otherwise wraps tag and message
 * and sends them under one fixed tag to the shared logger.
 */
package com.gigya.socialize.android.logging;

/**
 * Logging class
 */
public class GigyaLog {
    private static Logger logger = new AndroidLogger();

    /**
     * Starts false, so every call is a no-op until it becomes true.
     */
    private static boolean enabled = false;

    public static void debug(String tag, String message) {
        if (enabled) {
            logger.debug("GigyaSDK", formatMessage(tag, message));
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            logger.info("GigyaSDK", formatMessage(tag, message));
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            logger.error("GigyaSDK", formatMessage(tag, message));
        }
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        if (enabled) {
            logger.errorWithThrowable("GigyaSDK", formatMessage(tag, message), throwable);
        }
    }

    /**
     * For example, tag "A" and message "b" become "<<<A *** b>>>".
     */
    private static String formatMessage(String tag, String message) {
        return "<<<" + tag + " *** " + message + ">>>";
    }
}
