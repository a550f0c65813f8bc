/*
 * Holds one boolean, used, assigned by the constructor and writable afterwards.
 */
package com.talnotor.vinson.holders;

public class WatchTimeEvent {
    public boolean used;

    public WatchTimeEvent(boolean used) {
        this.used = used;
    }
}
