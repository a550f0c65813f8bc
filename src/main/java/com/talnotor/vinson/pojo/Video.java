/*
 * Describes a video item and builds thumbnail URLs and burst image lists from its ThumbnailUrl
 * template. It can be built from a MenuItem. It crosses Parcel boundaries as a single Gson JSON
 * string, so writeToParcel and CREATOR must keep using the same format.
 */
package com.talnotor.vinson.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.app.common.base.util.ListUtils;
import com.google.gson.Gson;
import com.talnotor.vinson.pojo.utopia.MenuItem;

import java.util.List;

public class Video implements Parcelable {
	public int ID;
    public int Duration; /* in seconds */
	public String Name;
    public String DisplayName;
	public String Description;
    public long Timestamp;
    public boolean NoAd;
    public String ThumbnailUrl;
    public String LandscapeImage;
    public Availability Availability;
    public String StreamKey;

	public Video() {
	}

    /**
     * The menu item's Name fills both Name and DisplayName, and its TargetUrl becomes the
     * thumbnail template.
     */
    public Video(MenuItem item){
        this();
        this.ID = item.ID;
        this.Name = item.Name;
        this.DisplayName = item.Name;
        this.ThumbnailUrl = item.TargetUrl;
        this.StreamKey = item.StreamKey;
        this.Availability = item.Availability;
    }


	public String getThumbnailForNumber(int index) {
        if(this.ThumbnailUrl == null)
            return "";
		// The characters in <number> are not special in a regex, so replaceAll replaces every
		// literal occurrence; a null template gives an empty string instead.
		return this.ThumbnailUrl.replaceAll("<number>", String.valueOf(index));
	}


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>()
    {

        public Video createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Video.class);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    public List<BurstImage> getSmallBurstImages(int secondsAgo) {
        return getBurstImages(secondsAgo, 4);
    }

    public List<BurstImage> getLargeBurstImages(int secondsAgo) {
        return getBurstImages(secondsAgo, 28);
    }

    /**
     * Image i uses thumbnail number i and the offset i * steps seconds, which is passed to the
     * mm:ss formatter in milliseconds.
     */
    private List<BurstImage> getBurstImages(int secondsAgo, int steps) {
        List<BurstImage> images = ListUtils.newList();
        BurstImage bi;

        // The division is on ints and truncates before Math.ceil runs. With secondsAgo 30 and
        // steps 4, totals is 7, so liveIndex 8 yields images at offsets 0, 4, up to 28.
        int totals = (int) Math.ceil(secondsAgo / steps);
        int liveIndex = totals + 1;

        int index = 0;
        for (int i = 0; i < liveIndex; i++) {
            bi = new BurstImage();
            bi.imageUrl = getThumbnailForNumber(i);
            bi.timeString = (String) DateFormat.format("mm:ss", index * 1000);
            bi.timestamp = index;
            index = index + steps;

            images.add(bi);
        }

        return images;
    }
}
