/*
 * Carries one int, rollType, set by the constructor and publicly writable.
 */
package com.talnotor.vinson.holders;

public class AdsFinishedEvent {
    public int rollType;

    public AdsFinishedEvent(int rollType) {
        this.rollType = rollType;
    }
}
