package com.talnotor.vinson.holders;

/**
 * Wraps one boolean in a public field that holders may change later.
 */
public class OpenGuideEvent {
    public boolean weekMode;

    public OpenGuideEvent(boolean weekMode) {
        this.weekMode = weekMode;
    }
}
