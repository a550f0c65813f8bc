package com.talnotor.vinson.holders;

public class TextFlags {
    public String text;
    public boolean first;
    public boolean second;

    /**
     * first holds the enabled argument and second holds the visible one.
     */
    public TextFlags(String text, boolean enabled, boolean visible) {
        this.text = text;
        this.first = enabled;
        this.second = visible;
    }
}
