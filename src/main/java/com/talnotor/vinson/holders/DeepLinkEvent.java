package com.talnotor.vinson.holders;

public class DeepLinkEvent {
    public boolean shouldPlay;
    public boolean broken;

    /**
     * Arguments come shouldPlay first, then broken, matching the field order.
     */
    public DeepLinkEvent(boolean shouldPlay, boolean broken) {
        this.shouldPlay = shouldPlay;
        this.broken = broken;
    }
}
