/*
 * Carries a title and start and end times, all as strings in public mutable fields; none of them
 * is checked or parsed.
 */
package com.talnotor.vinson.holders;

public class PlayInfoEvent {
    public String title;
    public String startTime;
    public String endTime;

    public PlayInfoEvent(String title, String startTime, String endTime) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
