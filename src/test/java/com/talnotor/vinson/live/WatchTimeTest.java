/*
 * Checks the 30-minute daily limit on anonymous watching, whose running total is kept through
 * AppPreferences' vod offset. When the limit is reached, playback pauses and an upsell dialog
 * appears. The saved total carries over AppRun.close and freshInstall into the next launch. A
 * signed-in viewer is not stopped. nextDialog waits until a dialog other than the given one
 * becomes the latest.
 */
package com.talnotor.vinson.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

public class WatchTimeTest extends AppTestBase {

    private static final String UPSELL = "This content is only available for registered users and premium subscribers.";

    static AlertDialog nextDialog(AlertDialog previous) {
        // Polls at most 200 times with 100 ms of app time, about 20 seconds, comparing dialogs by
        // identity.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == previous; i++) {
            AppRun.runFor(100);
        }
        assertNotSame(previous, ShadowAlertDialog.getLatestAlertDialog());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anonymousViewerIsStoppedAfterThirtyMinutesForTheRestOfTheDay() {
        // 29 minutes and 57 seconds were watched earlier today
        AppPreferences.getInstance().saveVodOffset(30 * 60 - 3);
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.prepareVideo(activity);

        // With null as the previous dialog, any dialog counts.
        AlertDialog upsell = nextDialog(null);
        assertEquals(UPSELL, shadowOf(upsell).getMessage().toString());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(AppRun.video(activity)).getCurrentVideoState());
        // The total saved when the upsell appears has reached the 1800-second limit.
        assertTrue(AppPreferences.getInstance().getSavedVodOffset() >= 30 * 60);

        AppRun.close();
        AppRun.freshInstall();
        VinsonActivity again = AppRun.launch();
        // Passing the first dialog forces the wait to find a new one from the new launch.
        assertEquals(UPSELL, shadowOf(nextDialog(upsell)).getMessage().toString());
        // The relaunch shows the upsell at once and never sets a stream.
        assertNull(shadowOf(AppRun.video(again)).getVideoURIString());
    }

    @Test
    public void timeWatchedIsKeptWhenTheAppIsClosed() {
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.prepareVideo(activity);
        // 2.5 seconds of app time should save at least 2 whole seconds.
        AppRun.runFor(2500);
        AppRun.close();
        assertTrue(AppPreferences.getInstance().getSavedVodOffset() >= 2);

        AppRun.freshInstall();
        VinsonActivity again = AppRun.launch();
        AppRun.waitFor("the first channel", () -> shadowOf(AppRun.video(again)).getVideoURIString() != null);
        // The restored position is in milliseconds, so 2000 matches the 2 seconds saved.
        assertTrue(PlaybackController.getInstance().getPlaybackPosition() >= 2000);
    }

    @Test
    public void registeredViewerMayWatchPastTheAnonymousLimit() throws Exception {
        LogonTest.signIn("free@vinson.test", "free123");
        // 31 minutes is already past the 30-minute anonymous limit.
        AppPreferences.getInstance().saveVodOffset(31 * 60);
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.prepareVideo(activity);
        AppRun.runFor(2500);

        assertTrue(shadowOf(AppRun.video(activity)).getVideoURIString().contains("live_one"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
