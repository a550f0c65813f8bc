package com.talnotor.vinson.holders;

import android.os.Bundle;

public class UrlHolder {
    public final String url;
    public final Bundle extras;

    /**
     * The one-argument form supplies a new empty Bundle, so extras is null only if null is passed.
     */
    public UrlHolder(String url) {
        this(url, new Bundle());
    }

    public UrlHolder(String url, Bundle extras) {
        this.url = url;
        this.extras = extras;
    }
}
