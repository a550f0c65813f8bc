/*
 * Holds one public mutable int, msec, set by its constructor.
 */
package com.talnotor.vinson.holders;

public class SeekEvent {
    public int msec;

    public SeekEvent(int msec) {
        this.msec = msec;
    }
}
