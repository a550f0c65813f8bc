/*
 * Checks what live playback looks like right after start: the stream address handed to the player,
 * the channel list loaded from the local backend, and the player's labels. It also checks what
 * happens when channels are closed to an anonymous viewer. Some tests edit the backend's JSON data
 * before launch, which changes what the app loads. Times are compared in whole seconds against a
 * window taken before and after the action, because the app reads its clock somewhere in between.
 * The other tests in this package reuse startOf, now, assertClock and text.
 */
package com.talnotor.vinson.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.managers.StreamSession;
import com.talnotor.vinson.pojo.Channel;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import backend.BackendServer;
import nl.sbs.sbs6.utopia.R;

public class LiveTvTest extends AppTestBase {

    /** Server seconds of the starttimestamp the app put in a stream address (UTC, yyyyMMddHHmmss000). */
    static long startOf(String url) throws Exception {
        // Takes everything after the first "&starttimestamp=", so the address must carry that
        // parameter; anything that follows it is cut off by the 14-character substring below.
        String value = url.substring(url.indexOf("&starttimestamp=") + "&starttimestamp=".length());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parses only the first 14 digits, which drops the trailing "000" milliseconds, in UTC;
        // getTime gives epoch milliseconds, which are divided down to seconds to match now().
        return format.parse(value.substring(0, 14)).getTime() / 1000;
    }

    static long now() {
        // Truncates to whole seconds, the same resolution that startOf returns, so the two can be
        // compared directly.
        return System.currentTimeMillis() / 1000;
    }

    /** The shown time is the given pattern of a server second from..to. */
    static void assertClock(String shown, String pattern, long from, long to) {
        // Tries every second from..to inclusive and passes on the first one that formats to the
        // shown text in the device's default time zone; with "kk:mm", any second inside the
        // matching minute passes.
        for (long second = from; second <= to; second++) {
            if (DateFormat.format(pattern, second * 1000).toString().equals(shown)) {
                return;
            }
        }
        // The message shows both ends of the window in the same pattern, which makes a mismatch
        // easy to read.
        fail(shown + " is not a time from " + DateFormat.format(pattern, from * 1000) + " to " + DateFormat.format(pattern, to * 1000));
    }

    static String channelNames() {
        List<String> names = new ArrayList<>();
        // Reads the app's singleton channel store, so the result shows what the app loaded, in
        // store order, playable or not.
        for (Channel channel : PlaybackController.getInstance().getChannelStore().getChannels()) {
            names.add(channel.Name);
        }
        return names.toString();
    }

    static String text(VinsonActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstPlayableChannelPlaysFromTheServerTime() throws Exception {
        // The stream's start second must fall between this reading and the one taken after
        // startup.
        long before = now();
        VinsonActivity activity = AppRun.startToPlayer();
        long started = now();

        String url = shadowOf(AppRun.video(activity)).getVideoURIString();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + AppRun.PORT + "/live/live_one.m3u8?channel=1&starttimestamp="));
        // Allows one second of slack below the reading taken before startup.
        assertTrue(url, startOf(url) >= before - 1 && startOf(url) <= started);
        assertNotNull(StreamSession.getInstance().getToken());

        assertEquals("[Vinson One, Vinson Two, Vinson Premium, Vinson Events, Vinson 360 Stage, Vinson 360 Backstage]", channelNames());

        AppRun.prepareVideo(activity);
        // Gives the player UI 200 ms of app time to fill in its title and labels.
        AppRun.runFor(200);
        assertEquals("Vinson One", text(activity, R.id.timeshift_top_title));
        assertEquals("Live", text(activity, R.id.timeshift_txt_next));
        // the DVR window of 120 minutes up to now
        assertClock(text(activity, R.id.timeshift_txt_prev), "kk:mm", startOf(url) - 120 * 60, now() - 120 * 60);
    }

    @Test
    public void channelsTheViewerMayNotWatchAreSkipped() {
        // Marks the first stream of the first channel as not open to anonymous viewers before the
        // app starts, so startup has to pass over it.
        BackendServer.data().getAsJsonArray("channels").get(0).getAsJsonObject().getAsJsonArray("Streams").get(0).getAsJsonObject()
                .getAsJsonObject("ConfigValue").getAsJsonObject("availability").addProperty("anonymous", false);
        VinsonActivity activity = AppRun.startToPlayer();

        // The expected address is channel 4's events stream, and it has no starttimestamp
        // parameter, unlike the first channel's address.
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/live/live_events.m3u8?channel=4", shadowOf(AppRun.video(activity)).getVideoURIString());
        assertEquals("Vinson Events", text(activity, R.id.timeshift_top_title));
    }

    @Test
    public void noChannelOpenToTheViewerShowsTheNoStreamsMessage() {
        for (JsonElement channel : BackendServer.data().getAsJsonArray("channels")) {
            // Closes the first stream of every channel, which leaves nothing that an anonymous
            // viewer may play.
            channel.getAsJsonObject().getAsJsonArray("Streams").get(0).getAsJsonObject()
                    .getAsJsonObject("ConfigValue").getAsJsonObject("availability").addProperty("anonymous", false);
        }
        // Uses launch and passWelcome instead of startToPlayer, because no video will ever start
        // here.
        VinsonActivity activity = AppRun.launch();
        AppRun.passWelcome(activity);

        // Checks for null first, because the no-streams view may not be inflated yet while waitFor
        // polls.
        AppRun.waitFor("the no-streams message", () -> activity.findViewById(R.id.timeshift_nostreams_content) != null
                && activity.findViewById(R.id.timeshift_nostreams_content).isShown());
        assertEquals(AppRun.servedText("utopia_final"), text(activity, R.id.timeshift_nostreams_text));
        // The player must never have been given an address.
        assertNull(shadowOf(AppRun.video(activity)).getVideoURIString());
    }
}
