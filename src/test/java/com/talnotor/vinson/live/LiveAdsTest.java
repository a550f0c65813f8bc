/*
 * Checks live ads: a pre-roll before the first channel, and a mid-roll that pauses live playback,
 * which then continues from a later start time. stepUntil runs the main looper one task at a time,
 * so a brief ad is seen while it shows. adShows looks for a PlayerOverlay among main_function1's
 * children. adAddress calls the private buildAdUrl by reflection with a config key and 0. The
 * pre-roll test also works through the mid-roll timing rule with numbers.
 */
package com.talnotor.vinson.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.managers.AdvertisementManager;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.util.PlayerOverlay;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import nl.sbs.sbs6.utopia.R;

public class LiveAdsTest extends AppTestBase {

    /**
     * Runs the main looper one task at a time, so an ad break that starts and ends within one
     * turn of the looper is seen while it shows.
     */
    static void stepUntil(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline uses the wall clock, because the ad and network work run on other threads
        // in real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            // When the looper is idle, a short sleep lets other threads post work instead of
            // spinning.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    static boolean adShows(VinsonActivity activity) {
        ViewGroup container = activity.findViewById(R.id.main_function1);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof PlayerOverlay) {
                return true;
            }
        }
        return false;
    }

    static String url(VinsonActivity activity) {
        return shadowOf(AppRun.video(activity)).getVideoURIString();
    }

    /** The ad address the app builds for a live break; the ad request itself goes to the ad SDK. */
    static String adAddress(String key) throws Exception {
        Method build = AdvertisementManager.class.getDeclaredMethod("buildAdUrl", String.class, int.class);
        build.setAccessible(true);
        // The second argument is passed as 0.
        return (String) build.invoke(AdvertisementManager.getInstance(), key, 0);
    }

    @Test
    public void preRollPlaysBeforeTheFirstChannel() throws Exception {
        VinsonActivity activity = AppRun.launch();
        AppRun.passWelcome(activity);

        stepUntil("the pre-roll", () -> adShows(activity));
        // While the pre-roll shows, no stream address is set and the video view is hidden.
        assertNull(url(activity));
        assertEquals(View.GONE, AppRun.video(activity).getVisibility());
        // back leaves the ad to end by itself
        activity.onBackPressed();
        // The ad still shows and the activity is not finishing, so back neither skips the ad nor
        // leaves the app.
        assertTrue(adShows(activity));
        assertFalse(activity.isFinishing());

        AppRun.waitFor("the channel", () -> url(activity) != null);
        assertFalse(adShows(activity));
        assertEquals(View.VISIBLE, AppRun.video(activity).getVisibility());
        // rnd changes between builds, so it is matched as any run of digits. The other parameters,
        // including uid=unkown, are matched literally.
        assertTrue(adAddress("LiveAdVastURLPreRoll"), adAddress("LiveAdVastURLPreRoll").matches(
                "http://127\\.0\\.0\\.1:" + AppRun.PORT + "/ads/vast\\?slot=pre&stream=live_one&uid=unkown&platform=android&rnd=\\d+"));

        // LiveAdFrequencyMinutes is 15: a mid-roll is due once more than 15 minutes were played since the last
        assertTrue(AdvertisementManager.getInstance().shouldPlayMidRoll(15 * 60000 + 1, 0));
        // 15 × 60000 + 1 = 900001 ms is over the 900000 ms limit, so the call above returns true.
        // Exactly 900000 ms is not over it, so this call returns false.
        assertFalse(AdvertisementManager.getInstance().shouldPlayMidRoll(15 * 60000, 0));
        // Here 20 − 6 = 14 minutes is not over 15, so the result is false, as in the comment
        // above.
        assertFalse(AdvertisementManager.getInstance().shouldPlayMidRoll(20 * 60000, 6 * 60000));
    }

    @Test
    public void midRollInterruptsLivePlaybackWhichThenContinues() throws Exception {
        // a mid-roll is due as soon as any time was played
        BackendServer.data().getAsJsonObject("configvalues").getAsJsonObject("general_misc").addProperty("LiveAdFrequencyMinutes", "0");
        // This launch reads the lowered frequency from the backend's data.
        VinsonActivity activity = AppRun.launch();
        AppRun.passWelcome(activity);
        // Only the channel is awaited here, with no ad showing.
        stepUntil("the channel", () -> url(activity) != null && !adShows(activity));
        String live = url(activity);
        // Real time passes so that some playing time is recorded, which at frequency 0 makes a
        // mid-roll due.
        Thread.sleep(1500);

        stepUntil("the mid-roll", () -> adShows(activity));
        // During the mid-roll, the live address is kept and the video view is paused rather than
        // replaced.
        assertEquals(live, url(activity));
        assertEquals(ShadowVideoView.PAUSE, shadowOf(AppRun.video(activity)).getCurrentVideoState());
        // The mid-roll address carries count=1, which the pre-roll address does not have.
        assertTrue(adAddress("LiveAdVastURLMidRoll"), adAddress("LiveAdVastURLMidRoll").matches(
                "http://127\\.0\\.0\\.1:" + AppRun.PORT + "/ads/vast\\?slot=mid&count=1&stream=live_one&uid=unkown&platform=android&rnd=\\d+"));

        stepUntil("playback after the mid-roll", () -> !live.equals(url(activity)));
        // After the break, playback resumes at a start time later than the original and not later
        // than now, which is nearer to live.
        long start = LiveTvTest.startOf(url(activity));
        assertTrue(start > LiveTvTest.startOf(live) && start <= LiveTvTest.now());
        assertFalse(adShows(activity));
    }
}
