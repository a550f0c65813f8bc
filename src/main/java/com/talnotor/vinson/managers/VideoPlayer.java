/*
 * Wraps the activity's video view as an app-wide singleton and turns MediaPlayer callbacks into
 * bus events. attach must run first, since every other method uses the view or container it looks
 * up. Errors and the end of a non-clip stream both go through handleRetry, which restarts live
 * playback through PlaybackController until a rate limit is hit. Past that limit it posts
 * PlaybackFailedEvent instead. A server-died error also replaces the view with a fresh one in the
 * same container.
 */
package com.talnotor.vinson.managers;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnotor.logging.Logger;
import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.holders.VideoCompletedEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.SeekEvent;
import com.talnotor.vinson.holders.WatchTimeEvent;
import com.talnotor.vinson.holders.PlaybackFailedEvent;
import com.talnotor.vinson.holders.VideoPreparedEvent;
import com.talnotor.vinson.holders.BufferingEvent;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.views.video.VinsonVideoView;

import nl.sbs.sbs6.utopia.R;

/**
 * Wrapper around VideoView
 */
public class VideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final VideoPlayer instance = new VideoPlayer();
    private VinsonVideoView v;
    private VinsonActivity activity;
    /**
     * Start of the current five-minute error window, not the time of the latest error.
     */
    private long lastErrorTime = 0L;
    private ViewGroup container;
    private int errorCount = 0;

    private VideoPlayer() {
    }

    public static VideoPlayer getInstance() {
        return instance;
    }

    /**
     * Calling it again rebinds the singleton to the new activity's views.
     */
    public void attach(VinsonActivity activity) {
        this.activity = activity;

        v = (VinsonVideoView) this.activity.findViewById(R.id.video);
        container = (ViewGroup) this.activity.findViewById(R.id.root);

        bindListeners();
    }

    private void recreateVideoView() {
        // The new view goes in at index 0 with full size, so it sits under the container's other
        // children. It has no listeners yet, so they are bound again.
        container.removeView(v);
        v.destroyDrawingCache();
        v = null;
        v = new VinsonVideoView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(v, 0, params);

        bindListeners();
    }

    private void bindListeners() {
        v.setOnPreparedListener(this);
        v.setOnErrorListener(this);
        v.setOnCompletionListener(this);
        v.setOnInfoListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.info("VideoPlayer", "prepared");
        // bindListeners does not register the seek listener, so it is set here on the prepared
        // MediaPlayer.
        mp.setOnSeekCompleteListener(this);
        mp.start();

        BusProvider.getBus().post(new VideoPreparedEvent());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.warn("VideoPlayer", "Received error what: " + what + " extra: "
                + extra);
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            v.cleanup();
            recreateVideoView();
        }
        handleRetry();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion as well.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.warn("VideoPlayer", "Completed");
        // A finished clip is reported to analytics with its position and duration, then play(null)
        // is called; the end of a non-clip stream is treated as a failure.
        if (PlaybackController.getInstance().isClip()) {
            Analytics
                    .getInstance()
                    .trackPlayback(
                            StreamSession.getInstance().getStreamKey(), "clip",
                            3, getInstance().getPosition(),
                            getInstance().getDuration());
            BusProvider.getBus().post(new VideoCompletedEvent());
            getInstance().play(null);
        } else {
            handleRetry();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logger.warn("VideoPlayer", "Received info what: " + what + " extra: "
                + extra);
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            BusProvider.getBus().post(new BufferingEvent(true));

        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            BusProvider.getBus().post(new BufferingEvent(false));

        }
        // Returning false leaves the info unhandled for any other listener.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.info("VideoPlayer", "Seek complete");
        BusProvider.getBus().post(new BufferingEvent(false));
        // Playback restarts after every seek, including the one resync triggers.
        v.start();
    }

    private void handleRetry() {
        long now = System.currentTimeMillis();
        // Errors count within five minutes of the first error in a window. With six errors in that
        // span, the first five seek to live and the sixth resets the count and posts
        // PlaybackFailedEvent. A seventh error still inside the window counts as 1 and retries.
        if ((now - lastErrorTime) > 5 * 60 * 1000) {
            errorCount = 1;
            lastErrorTime = now;
        } else {
            errorCount++;
        }
        if (errorCount <= 5) {
            PlaybackController.getInstance().seekToLive();
            Logger.info("VideoManager", "Restarting stream");

        } else {
            errorCount = 0;
            BusProvider.getBus().post(new PlaybackFailedEvent());
        }
    }

    public void play(final String url) {
        PlaybackController playback = PlaybackController.getInstance();
        // Nothing plays once a non-clip position reaches max watch time; WatchTimeEvent(true) is
        // posted instead.
        if (playback.isClip() || playback.getPlaybackPosition() < playback.getMaxWatchTime()) {
            v.setVideoURI(url);
            BusProvider.getBus().post(new WatchTimeEvent(false));
        } else {
            BusProvider.getBus().post(new WatchTimeEvent(true));
        }
    }

    public void pause() {
        if (v != null) {
            v.pause();
        }
    }

    public void resync() {
        // Seeking to the current position goes through onSeekComplete, which clears buffering and
        // restarts playback.
        v.seekTo(v.getCurrentPosition());
    }

    public void seekTo(int msec) {
        Logger.info("VideoPlayer", "Seek to: " + msec);
        // SeekEvent is posted before the seek starts.
        BusProvider.getBus().post(new SeekEvent(msec));
        v.seekTo(msec);

    }

    public int getPosition() {
        return v.getCurrentPosition();
    }

    public int getDuration() {
        return v.getDuration();
    }

    public void setVisible(boolean visible) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSize(float percentage) {
        Logger.verbose("VideoPlayer", "setSize: " + percentage);
        if (percentage == 1) {
            ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity = Gravity.CENTER;
        } else {
            ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity = Gravity.LEFT | Gravity.TOP;
        }

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        // Size scales the display size: 0.5 on a 1920x1080 display gives 960x540, anchored
        // top-left, while 1 fills the display and is centered.
        v.getLayoutParams().width = (int) (size.x * percentage);
        v.getLayoutParams().height = (int) (size.y * percentage);

        if (percentage == 1) {
            ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity = Gravity.CENTER;
        } else {
            ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity = Gravity.LEFT | Gravity.TOP;
        }

        // forceLayout and the parent's requestLayout make the changed layout params take effect.
        v.forceLayout();
        v.invalidate();
        v.getParent()
                .requestLayout();
    }

    public FrameLayout getMainFunction() {
        return (FrameLayout) container.findViewById(R.id.main_function1);
    }

    public void setLoadingVisible(final boolean visible) {

        // The loading view is found through the video view's parent, which still works after
        // recreateVideoView because the new view sits in the same container.
        ViewGroup parent = (ViewGroup) v.getParent();
        final View loading = parent.findViewById(R.id.loading);

        if (loading != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The loading view is shown only while AppPreferences reports a logged-in
                    // user; otherwise it is hidden even when visible is true.
                    if (visible && AppPreferences.getInstance().isLoggedIn()) {
                        loading.setVisibility(View.VISIBLE);
                    } else {
                        loading.setVisibility(View.GONE);
                    }
                }
            });
        }

    }
}
