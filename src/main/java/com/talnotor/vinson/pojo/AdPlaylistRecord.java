/*
 * Holds one ad's start offset in seconds and its URL, with a played flag that starts false.
 */
package com.talnotor.vinson.pojo;

public class AdPlaylistRecord {
    public int mStartTimeInSeconds;
    public String mUrl;
    public boolean mPlayed;

    public AdPlaylistRecord(int startTimeInSeconds, String url) {
        this.mStartTimeInSeconds = startTimeInSeconds;
        this.mUrl = url;
        this.mPlayed = false;
    }
}
