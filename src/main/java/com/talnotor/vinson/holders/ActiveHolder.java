package com.talnotor.vinson.holders;

/**
 * Wraps one boolean in a public field that holders may change later.
 */
public class ActiveHolder {
    public boolean active;

    public ActiveHolder(boolean active) {
        this.active = active;
    }
}
