package com.talnotor.vinson.holders;

public class FlagPair {
    public boolean enabled;
    public boolean visible;

    /**
     * Arguments come enabled first, then visible, matching the field order.
     */
    public FlagPair(boolean enabled, boolean visible) {
        this.enabled = enabled;
        this.visible = visible;
    }
}
