/*
 * Immutable pair of a screen name and a Bundle of extras; the one-argument constructor supplies a
 * new empty Bundle.
 */
package com.talnotor.vinson.holders;

import android.os.Bundle;

public class ShowScreenEvent {
    public final String name;
    public final Bundle extras;

    public ShowScreenEvent(String name) {
        this(name, new Bundle());
    }

    public ShowScreenEvent(String name, Bundle extras) {
        this.name = name;
        this.extras = extras;
    }
}
