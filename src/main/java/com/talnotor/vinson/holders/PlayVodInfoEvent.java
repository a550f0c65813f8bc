/*
 * Carries a title plus two flags telling whether a next and a previous item exist, all in public
 * mutable fields.
 */
package com.talnotor.vinson.holders;

public class PlayVodInfoEvent {
    public String title;
    public boolean hasNext;
    public boolean hasPrevious;

    public PlayVodInfoEvent(String title, boolean hasNext, boolean hasPrevious) {
        this.title = title;
        this.hasNext = hasNext;
        this.hasPrevious = hasPrevious;
    }
}
