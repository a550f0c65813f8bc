/*
 * Immutable request of a url, a Bundle of extras and two flags; the shorter constructors supply a
 * new empty Bundle and set both flags false.
 */
package com.talnotor.vinson.holders;

import android.os.Bundle;

public class LoadRequest {
    public final String url;
    public final Bundle extras;
    public final boolean silent;
    public final boolean persistent;

    public LoadRequest(String url) {
        this(url, new Bundle());
    }

    public LoadRequest(String url, Bundle extras) {
        this(url, extras, false, false);
    }

    /**
     * The parameter order is persistent then silent, the reverse of the field order.
     */
    public LoadRequest(String url, Bundle extras, boolean persistent, boolean silent) {
        this.url = url;
        this.extras = extras;
        this.silent = silent;
        this.persistent = persistent;
    }
}
