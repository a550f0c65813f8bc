/*
 * A category holding videos and nested subcategories, parcelled as a single Gson JSON string. The
 * navigation methods walk Videos from a given index and skip each video whose Availability
 * UserManager rejects for the current user. They return -1 when no usable video remains in that
 * direction, so Videos must be non-null before any of them is called.
 */
package com.talnotor.vinson.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.talnotor.vinson.managers.UserManager;

import java.util.List;

public class VideoCategory implements Parcelable {
	public int ID;
	public String Name;
	public String Image;
	public String CategoryType;
    public String Day;

	public List<VideoCategory> SubCategories;
	public List<Video> Videos;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<VideoCategory> CREATOR = new Parcelable.Creator<VideoCategory>()
    {

        public VideoCategory createFromParcel(Parcel in)
        {
            return new Gson().fromJson(in.readString(), VideoCategory.class);
        }

        public VideoCategory[] newArray(int size)
        {
            return new VideoCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * Only an exact, case-sensitive "playlist" counts; a null CategoryType gives false.
	 */
	public boolean isPlaylist() {
		return "playlist".equals(CategoryType);
	}

    public int getNextIndex(int index) {
        return nextInList(index);
    }

    public boolean hasNext(int index) {
        return nextInList(index) > 0;
    }

    /**
     * Example: with five videos, index 2 and video 3 unavailable, the loop lands on 4. If video 4
     * were unavailable too, index would reach 5 and the result would be -1.
     */
    private int nextInList(int index) {
        index++;
        while (index < Videos.size() && !UserManager.getInstance().hasAvailability(Videos.get(index).Availability)) {
            index++;
        }

        if (index < Videos.size()) {
            return index;
        }

        return -1;
    }

    public boolean hasPrevious(int index) {
        return previousInList(index) > -1;
    }

    public int getPreviousIndex(int index) {
        return  previousInList(index);
    }

    private int previousInList(int index) {
        index--;

        // The loop stops at -1, so Videos.get is never called with a negative index.
        while (index > -1 && !UserManager.getInstance().hasAvailability(Videos.get(index).Availability)){
            index--;
        }

        if (index > -1) {
            return index;
        }

        return -1;
    }
}
