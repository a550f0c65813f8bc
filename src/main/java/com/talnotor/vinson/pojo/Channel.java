package com.talnotor.vinson.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.app.common.base.util.ListUtils;
import com.google.gson.Gson;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.utopia.UtopiaChannel;

import java.util.List;

/**
 * Parcelled as one Gson JSON string, so every field must be Gson-serialisable and both sides must
 * use this class.
 */
public class Channel implements Parcelable {
    public int ID;
    public String Name;
    public int Position;
    public String SpecificThumbnailUrl;
    public int ThumbnailDelay;
    public int DisplayDelay;
    public List<Stream> Streams;

    public Channel() {}

    /**
     * Copies fields one by one. The Streams list is shared with the source, not duplicated.
     */
    public Channel(Channel channel){
        this.ID = channel.ID;
        this.Name = channel.Name;
        this.Position = channel.Position;
        this.SpecificThumbnailUrl = channel.SpecificThumbnailUrl;
        this.ThumbnailDelay = channel.ThumbnailDelay;
        this.DisplayDelay = channel.DisplayDelay;
        this.Streams = channel.Streams;
    }

    /**
     * Builds a single stream from availability and streamKey. Position and both delays stay 0, and
     * the stream Url stays null.
     */
    public Channel(UtopiaChannel channel){
        this.ID = channel.id;
        this.Name = channel.name;
        this.SpecificThumbnailUrl = channel.thumbUrl;

        this.Streams = ListUtils.newList();
        this.Streams.add(new Stream(channel.availability, channel.streamKey));
     }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>()
    {

        public Channel createFromParcel(Parcel in)
        {
            return new Gson().fromJson(in.readString(), Channel.class);
        }

        public Channel[] newArray(int size)
        {
            return new Channel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    public String getLiveThumbnailUrl() {
        return getSpecificThumbnailUrl(VinsonApp.getInstance().getDataManager().getCurrentTime());
    }

    /*
     * Preview images are available at an interval of 3 seconds
     */
    public String getSpecificThumbnailUrl(long unixTime) {
        // A missing template gives "" rather than null.
        if (SpecificThumbnailUrl == null)
            return "";

        // The delay is removed first, then the time is snapped to the nearest point of the
        // 3-second grid. With ThumbnailDelay 10, 1010 becomes 1000 with rest 1, giving 999. 1011
        // becomes 1001 with rest 2, giving 1001 + 1 = 1002.
        unixTime = unixTime - ThumbnailDelay;
        int rest = (int) unixTime % 3;
        if (rest >= Math.ceil(3 / 2.0))
            unixTime = unixTime - (rest - 3);
        else
            unixTime = unixTime - rest;

        // A template without the <unixtime> placeholder is returned unchanged.
        return SpecificThumbnailUrl.replace("<unixtime>", Long.toString(unixTime));
    }

    public BurstImages getLargeBurstImages(long viewStartTime) {
        long endTime = VinsonApp.getInstance().getDataManager().getCurrentTime();
        return getBurstImages(viewStartTime, endTime, 32, true);
    }

    public BurstImages getLargeBurstImages(long startTime, long endTime) {
        return getBurstImages(startTime, endTime, 32, false);
    }

    public BurstImages getSmallBurstImages(long viewStartTime) {
        long endTime = VinsonApp.getInstance().getDataManager().getCurrentTime();
        return getBurstImages(viewStartTime, endTime, 4, true);
    }

    public BurstImages getSmallBurstImages(long startTime, long endTime) {
        return getBurstImages(startTime, endTime, 4, false);
    }

    /**
     * Get burst image urls for the time interval specified.
     *
     * @param viewStartTime time to view the stream in seconds
     * @param indexTime     index time in seconds
     * @param steps         seconds between two images
     * @param liveView      whether the images end at the index time
     * @return the burst images with their time range
     */
    private BurstImages getBurstImages(long viewStartTime, long indexTime, int steps, boolean liveView) {
        BurstImages result = new BurstImages();
        List<BurstImage> images = ListUtils.newList();

        if (liveView) {
            // -- LIVE VIEW

            // Determine the end time that will be used for the preview images.
            result.endTime = indexTime;

            // Determine the starting time for the view (this is the start of the bottom border).
            long startTime = indexTime - viewStartTime;
            result.startTime = startTime;

            // Based on the starting time for the view, determine the starting position + index of the indexTime to the view.
            int liveIndex = (int) (viewStartTime / steps);
            // Example: viewStartTime 60, indexTime 1000 and steps 4 give startTime 940 and 15
            // images at 940, 944 ... 996. startPosition is 15, one past the last image.
            result.startPosition = liveIndex;
            for (int i = 0; i < liveIndex; i++) {
                BurstImage bi = createImageForTimestamp(startTime);

                // Add the burst image to the list.
                startTime += steps;
                images.add(bi);
            }
        } else {
            // -- REWIND / FAST-FORWARD VIEW

            // Get the number of past preview images.
            int pastIndex = (int) (viewStartTime / steps) * 2;

            // Determine the starting time for the view (this is the start of the bottom border).
            long startTime = indexTime - viewStartTime;
            // Example: viewStartTime 60 and steps 32 give 60 / 32 = 1, so at most two images and
            // startPosition 1. The window spans indexTime - 60 to indexTime + 60.
            result.startTime = startTime;

            // The end time will be the startTime + (viewStartTime * 2).
            long endTime = startTime + (viewStartTime * 2);
            result.endTime = endTime;

            // The list stops early once it passes the current time.
            result.startPosition = pastIndex / 2;
            long now = VinsonApp.getInstance().getDataManager().getCurrentTime();
            for (int i = 0; i < pastIndex; i++) {
                BurstImage bi = createImageForTimestamp(startTime);

                // Add the burst image to the list.
                startTime += steps;
                images.add(bi);
                // Stops after the first image past now, so the list can be shorter than pastIndex.
                // endTime is then moved to the slot after the last image.
                if (startTime > now) {
                    result.endTime = startTime;
                    break;
                }
            }
        }

        result.images = images;
        return result;
    }

    private BurstImage createImageForTimestamp(long timestamp) {
        BurstImage bi = new BurstImage();
        bi.imageUrl = getSpecificThumbnailUrl(timestamp);
        // timestamp is in seconds, but DateFormat takes milliseconds.
        bi.timeString = (String) DateFormat.format("kk:mm:ss", timestamp * 1000);
        bi.timestamp = timestamp;

        return bi;
    }

    /**
     * Only Streams is taken from other; all other fields keep their values.
     */
    public void merge(Channel other) {
        this.Streams = other.Streams;
    }

    /**
     * Only the first stream is checked, and its ConfigValue and availability must be non-null.
     * Channels built from a UtopiaChannel fail this check until Streams with a Url are merged in.
     */
    public boolean isPlayable() {
        return this.Streams != null
                && !this.Streams.isEmpty()
                && this.Streams.get(0).Url != null
                && UserManager.getInstance().hasAvailability(this.Streams.get(0).ConfigValue.availability);
    }

    /**
     * Unlike isPlayable, this ignores the current user. Premium passes when any flag is set, so
     * this means watchable by some tier.
     */
    public boolean isAvailable() {
        return this.Streams != null
                && !this.Streams.isEmpty()
                && this.Streams.get(0).Url != null
                && this.Streams.get(0).ConfigValue.availability.isContentWatchable(Availability.MyAvailability.premium);
    }

}
