package com.talnotor.vinson.holders;

/**
 * Wraps one boolean in a public field that holders may change later.
 */
public class VisibleHolder {
    public boolean visible;

    public VisibleHolder(boolean visible) {
        this.visible = visible;
    }
}
