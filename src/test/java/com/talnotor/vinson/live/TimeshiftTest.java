/*
 * Exercises the timeshift player. Pausing live and then resuming restarts the stream at the moment
 * of the pause. Seeking on the bar restarts it at that point of the 120-minute window, and seeking
 * to the end returns to live. Each action is detected by waiting for the player's address to
 * change and then preparing the new video. Start times are read from the address's starttimestamp
 * with LiveTvTest.startOf.
 */
package com.talnotor.vinson.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.function.TimeshiftView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import nl.sbs.sbs6.utopia.R;

public class TimeshiftTest extends AppTestBase {

    static TimeshiftView timeshift(VinsonActivity activity) {
        View view = activity.findViewById(R.id.timeshift_seekbar);
        // Walks up the parents from the seekbar until it reaches the enclosing TimeshiftView, so
        // the seekbar must sit inside one.
        while (!(view instanceof TimeshiftView)) {
            view = (View) view.getParent();
        }
        return (TimeshiftView) view;
    }

    static String url(VinsonActivity activity) {
        return shadowOf(AppRun.video(activity)).getVideoURIString();
    }

    /** Taps play/pause twice, the given time apart, and waits for the stream that follows. */
    static long pauseAndResume(VinsonActivity activity, long pausedMillis) throws Exception {
        String before = url(activity);
        activity.findViewById(R.id.timeshift_top_playpause).performClick();
        // Read right after the pause; the resumed stream must start no later than this second.
        long pausedAt = LiveTvTest.now();
        // Checked straight after the click, without turning the looper, so the pause takes effect
        // synchronously.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(AppRun.video(activity)).getCurrentVideoState());
        Thread.sleep(pausedMillis);
        activity.findViewById(R.id.timeshift_top_playpause).performClick();
        // Any address other than the one before the pause counts as the resumed stream.
        AppRun.waitFor("the stream after the pause", () -> !before.equals(url(activity)));
        AppRun.prepareVideo(activity);
        return pausedAt;
    }

    static void seek(VinsonActivity activity, int percent) {
        SeekBar bar = activity.findViewById(R.id.timeshift_seekbar);
        String before = url(activity);
        // Calls the view's listener callbacks directly around setProgress, the way a drag by touch
        // would.
        timeshift(activity).onStartTrackingTouch(bar);
        // Integer arithmetic, so a max of 1000 at 25 percent gives 250.
        bar.setProgress(bar.getMax() * percent / 100);
        timeshift(activity).onStopTrackingTouch(bar);
        AppRun.waitFor("the stream after the seek", () -> !before.equals(url(activity)));
        AppRun.prepareVideo(activity);
    }

    @Test
    public void pauseResumeSeekBackAndReturnToLive() throws Exception {
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.prepareVideo(activity);
        long live = LiveTvTest.startOf(url(activity));
        // Lets live move on, so the resumed start is a strictly later second than the first start.
        Thread.sleep(1500);

        long pausedAt = pauseAndResume(activity, 1500);
        long resumed = LiveTvTest.startOf(url(activity));
        // The resumed stream starts after the first live start and no later than the second of the
        // pause.
        assertTrue(url(activity), resumed > live && resumed <= pausedAt);

        // a quarter into the DVR window of 120 minutes
        long before = LiveTvTest.now();
        seek(activity, 25);
        long target = LiveTvTest.startOf(url(activity));
        // 25 percent into the 120-minute window is 30 minutes from its start, which is 90 minutes
        // before now, with one second of slack below.
        assertTrue(url(activity), target >= before - 90 * 60 - 1 && target <= LiveTvTest.now() - 90 * 60);
        // Runs about a second of app time, so the bar and labels refresh at least once.
        AppRun.runFor(1100);
        SeekBar bar = activity.findViewById(R.id.timeshift_seekbar);
        // Compares in whole percent and allows one point of rounding.
        assertTrue(Math.abs(bar.getProgress() * 100 / bar.getMax() - 25) <= 1);
        // The slider label shows the target time to the second; the lower bound allows one second
        // below the target.
        LiveTvTest.assertClock(LiveTvTest.text(activity, R.id.timeshift_slider), "kk:mm:ss", target - 1, LiveTvTest.now() - 90 * 60);
        // The left label still shows the start of the window, 120 minutes before now.
        LiveTvTest.assertClock(LiveTvTest.text(activity, R.id.timeshift_txt_prev), "kk:mm", before - 120 * 60, LiveTvTest.now() - 120 * 60);

        ViewGroup strip = activity.findViewById(R.id.timeshift_frame_image_container);
        assertTrue(strip.getChildCount() > 0);
        // Waits until the last thumbnail in the strip has its image, which shows the strip has
        // loaded.
        AppRun.waitFor("the thumbnail strip", () -> ((ImageView) strip.getChildAt(strip.getChildCount() - 1)).getDrawable() != null);

        before = LiveTvTest.now();
        seek(activity, 100);
        long back = LiveTvTest.startOf(url(activity));
        // Seeking to 100 percent starts the stream at the current second again.
        assertTrue(url(activity), back >= before - 1 && back <= LiveTvTest.now());
    }

    @Test
    public void aSecondPauseResumesLaterThanTheFirst() throws Exception {
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.prepareVideo(activity);
        Thread.sleep(1500);
        pauseAndResume(activity, 100);
        long first = LiveTvTest.startOf(url(activity));
        // Combined with second truncation, 2.5 seconds between the pauses makes the second resume
        // start at least 2 seconds after the first.
        Thread.sleep(2500);
        pauseAndResume(activity, 100);
        assertTrue(url(activity), LiveTvTest.startOf(url(activity)) >= first + 2);
    }
}
