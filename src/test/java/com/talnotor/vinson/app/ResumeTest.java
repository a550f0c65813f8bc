/*
 * Checks what a return from the background does. Within half an hour, the channel starts again at
 * a new address and no second app start is tracked. After ConfigManager's lastInitTime is moved
 * back 31 minutes, the return counts as a new app start. tracked counts Tealium log lines
 * containing name=mediaapp. followed by the page name and a comma.
 */
package com.talnotor.vinson.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

public class ResumeTest extends AppTestBase {

    private static int tracked(String page) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tealium")) {
            // The trailing comma keeps one event name from matching a longer one that begins with
            // it.
            count += item.msg.contains("name=mediaapp." + page + ",") ? 1 : 0;
        }
        return count;
    }

    private static String address(VinsonActivity activity) {
        return shadowOf(AppRun.video(activity)).getVideoURIString();
    }

    @Test
    public void backWithinHalfAnHourContinuesAndLaterStartsOver() throws Exception {
        // The cast selects the launch overload that takes an intent, here with no deep link.
        ActivityController<VinsonActivity> app = AppRun.launch((Intent) null);
        VinsonActivity activity = app.get();
        AppRun.passWelcome(activity);
        AppRun.waitFor("the first channel", () -> tracked("videostart") == 1);
        String playing = address(activity);
        // The channel plays for 1.1 seconds of looper time before the app goes to the background.
        // The address after resume must differ from this one.
        AppRun.runFor(1100);

        app.pause().stop();
        app.restart().resume();
        AppRun.waitFor("the channel again", () -> tracked("videostart") == 2);
        // The address after resume differs from the first one, yet stays on the same channel.
        assertNotEquals(playing, address(activity));
        assertTrue(address(activity).contains("live_one"));
        // Idling for half a second gives any delayed appstart event time to be logged before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, tracked("appstart"));

        Field lastInit = ConfigManager.class.getDeclaredField("lastInitTime");
        lastInit.setAccessible(true);
        // The last init time is moved 31 minutes into the past instead of waiting. That makes it
        // older than half an hour, so the next resume counts as a new start.
        lastInit.set(ConfigManager.getInstance(), (Long) lastInit.get(ConfigManager.getInstance()) - Duration.ofMinutes(31).toMillis());
        app.pause().stop();
        app.restart().resume();
        AppRun.waitFor("the first channel again", () -> tracked("videostart") == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A second appstart is logged only after the moved init time, and the first channel plays
        // again.
        assertEquals(2, tracked("appstart"));
        assertTrue(address(activity).contains("live_one"));
    }
}
