/*
 * A VideoView that also takes its source as a string, where null stops playback instead of setting
 * a source, and whose cleanup likewise stops playback.
 */
package com.talnotor.vinson.ui.views.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VinsonVideoView extends VideoView {

    public VinsonVideoView(Context context) {
        super(context);
    }

    public VinsonVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null url stops playback.
     */
    public void setVideoURI(String url) {
        if (url == null) {
            stopPlayback();
        } else {
            setVideoURI(Uri.parse(url));
        }
    }

    public void cleanup() {
        stopPlayback();
    }
}
