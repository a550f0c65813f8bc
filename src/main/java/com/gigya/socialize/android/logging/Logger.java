/*
 * Declares the operations a logger provides: three levels plus error with throwable.
 */
package com.gigya.socialize.android.logging;

public interface Logger {
    public void debug(String tag, String message);
    public void info(String tag, String message);
    public void error(String tag, String message);
    public void errorWithThrowable(String tag, String message, Throwable throwable);
}
