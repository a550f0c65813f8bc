/*
 * Checks analytics events by reading the lines that Robolectric's ShadowLog holds under the
 * "Tealium" tag. It expects one appstart with an anonymous, logged-out status and one videostart
 * per stream start. It also expects one videoend whose watched seconds add up the playing before
 * and after a pause. tracked picks the lines out by page name.
 */
package com.talnotor.vinson.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.sbs.sbs6.utopia.R;

public class AnalyticsTest extends AppTestBase {

    /** The events sent to Tealium under the given page name. */
    private static List<String> tracked(String page) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tealium")) {
            // The name must be followed by "," or "}", so "videostart" matches only that exact
            // name and never a longer one that begins the same way.
            if (item.msg.contains("name=mediaapp." + page + ",") || item.msg.contains("name=mediaapp." + page + "}")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    @Test
    public void appStartVideoStartAndEndAreTrackedWithPageAndUserStatus() {
        VinsonActivity activity = AppRun.startToPlayer();
        // Idles the main looper for 500 ms, so the appstart event is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, tracked("appstart").size());
        String start = tracked("appstart").get(0);
        assertTrue(start, start.contains("page.name=mediaapp/appstart") && start.contains("member.status=anonymous")
                && start.contains("loginstatus=logged out"));

        AppRun.waitFor("the video start", () -> tracked("videostart").size() == 1);
        String video = tracked("videostart").get(0);
        assertTrue(video, video.contains("video.name=Vinson One") && video.contains("streamkey=live_one")
                && video.contains("content.type=live") && video.contains("page.name=mediaapp/videostart"));

        // watched seconds before a pause count with those after it, in one end event
        AppRun.runFor(1100);
        // Two taps pause and resume, which sets a new stream and logs a second videostart, but no
        // videoend.
        activity.findViewById(R.id.timeshift_top_playpause).performClick();
        activity.findViewById(R.id.timeshift_top_playpause).performClick();
        AppRun.waitFor("the video start after the pause", () -> tracked("videostart").size() == 2);
        assertEquals(0, tracked("videoend").size());
        AppRun.runFor(1100);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.timeshift_seekbar);
        // Sets the bar to half and calls the listener's stop callback directly, as a finished drag
        // would; this seek ends the video.
        seekBar.setProgress(seekBar.getMax() / 2);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

        AppRun.waitFor("the video end", () -> tracked("videoend").size() == 1);
        String end = tracked("videoend").get(0);
        Matcher seconds = Pattern.compile("watchedseconds=(\\d+)").matcher(end);
        // About 1.1 seconds before the pause plus 1.1 after it should give at least 2 watched
        // seconds in the single end event.
        assertTrue(end, seconds.find() && Integer.parseInt(seconds.group(1)) >= 2);
        assertTrue(end, end.contains("video.name=Vinson One") && end.contains("page.name=mediaapp/videoend")
                && end.contains("member.status=anonymous"));
    }
}
