package com.talnotor.vinson.holders;

/**
 * Wraps one boolean in a public field that holders may change later.
 */
public class EnabledHolder {
    public boolean enabled;

    public EnabledHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
