/*
 * Lets page script in a WebView call receivedConfig, which forwards the result, start time and
 * settings to the Callback given at construction, or does nothing when that Callback is null.
 */
package com.tealium.library;

import android.webkit.JavascriptInterface;

public final class JSInterface {
    public interface Callback {
        void receivedConfig(int result, long startTime, String settings);
    }

    private final Callback callback;

    public JSInterface(Callback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public final void receivedConfig(int result, long startTime, String settings) {
        if (callback != null) callback.receivedConfig(result, startTime, settings);
    }
}
