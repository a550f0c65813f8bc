/*
 * Holds one boolean flag, allNotAvailable, set by the constructor and left publicly writable.
 */
package com.talnotor.vinson.holders;

public class NoStreamsEvent {
    public boolean allNotAvailable;

    public NoStreamsEvent(boolean allNotAvailable) {
        this.allNotAvailable = allNotAvailable;
    }
}
