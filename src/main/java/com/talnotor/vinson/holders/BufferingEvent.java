/*
 * Holds one public mutable boolean, visible, set by its only constructor.
 */
package com.talnotor.vinson.holders;

public class BufferingEvent {
    public boolean visible;

    public BufferingEvent(boolean visible) {
        this.visible = visible;
    }
}
