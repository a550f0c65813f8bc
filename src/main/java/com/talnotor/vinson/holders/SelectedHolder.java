package com.talnotor.vinson.holders;

/**
 * Wraps one boolean in a public field that holders may change later.
 */
public class SelectedHolder {
    public boolean selected;

    public SelectedHolder(boolean selected) {
        this.selected = selected;
    }
}
