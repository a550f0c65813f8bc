package com.talnotor.vinson.pojo;

/**
 * Represents an individual burst image object, the timestring is the string shown to users for that
 * image.
 */
public class BurstImage {
    public String imageUrl;
    public String timeString;
    public long timestamp;

    public BurstImage() {
    }

    public BurstImage(String url, String timeString, long timestamp, boolean previewBurstImage) {
        this.imageUrl = url;
        this.timeString = timeString;
        this.timestamp = timestamp;
    }

    /**
     * Equality uses only timestamp; the URL and the time label are ignored.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BurstImage))
            return false;

        BurstImage burstImageToCompare = (BurstImage) other;
        return timestamp == burstImageToCompare.timestamp;
    }
}
