/*
 * Checks PlaybackController's background update pass. A pass reloads the channels from the
 * backend, renews the user's token once refreshTokenWhen is due, and checks the stream token. For
 * a signed-in viewer, it also renews the account before the channel reload. Before each test,
 * channelrefreshinterval is set to 0, so every pass refreshes. passUntil wakes the update thread
 * through its private lock and runs the looper between wakes until the expected change shows.
 */
package com.talnotor.vinson.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.managers.StreamSession;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.Availability;
import com.talnotor.vinson.pojo.Channel;
import com.talnotor.vinson.pojo.utopia.GigyaUser;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

public class BackgroundRefreshTest extends AppTestBase {

    @Before
    public void refreshOnEveryPass() {
        // every pass of the update thread is due to refresh the channels
        BackendServer.data().getAsJsonObject("config").addProperty("channelrefreshinterval", "0");
    }

    /**
     * Wakes the update thread for a pass, as its three-minute wait ending would, until the
     * condition holds.
     */
    static void passUntil(String what, BooleanSupplier condition) throws Exception {
        // The thread waits on this private lock, so the wake must notify that very object.
        Field lock = PlaybackController.class.getDeclaredField("lock");
        lock.setAccessible(true);
        Object monitor = lock.get(PlaybackController.getInstance());
        // The condition is checked before each wake, so no wake happens once it holds. With 40
        // rounds of 500 ms, the wait is bounded at about 20 seconds of looper time.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            // notifyAll may be called only while holding the monitor; without the synchronized
            // block it throws IllegalMonitorStateException.
            synchronized (monitor) {
                monitor.notifyAll();
            }
            AppRun.runFor(500);
        }
        assertTrue("No pass brought " + what, condition.getAsBoolean());
    }

    static JsonArray servedChannels() {
        // The live array from the backend data is returned, so edits to it change what the next
        // refresh serves.
        return BackendServer.data().getAsJsonArray("channels");
    }

    @Test
    public void passRefreshesChannelsRenewsTheDueTokenAndChecksTheStreamToken() throws Exception {
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.prepareVideo(activity);
        Channel two = PlaybackController.getInstance().getChannelStore().getChannel(2);
        // Channel 2 starts out not playable for the anonymous viewer.
        assertFalse(two.isPlayable());

        // The second served entry, which is channel 2, gets its first stream marked available to
        // anonymous viewers. After a refresh, channel 2 should become playable.
        servedChannels().get(1).getAsJsonObject().getAsJsonArray("Streams").get(0).getAsJsonObject()
                .getAsJsonObject("ConfigValue").getAsJsonObject("availability").addProperty("anonymous", true);
        GigyaUser user = UserManager.getInstance().getUser();
        String token = user.longLivedAuthToken;
        // A refresh time of 0 makes the token renewal due on the very next pass.
        user.refreshTokenWhen = 0;
        // Both changes are awaited together, since a single pass both refreshes the channels and
        // renews the due token.
        passUntil("the refreshed channels and token", () -> two.isPlayable() && !token.equals(user.longLivedAuthToken));
        // After renewal, the next refresh time lies in the future, so the following passes do not
        // renew again.
        assertTrue(user.refreshTokenWhen > LiveTvTest.now());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A token the backend does not accept makes the next pass's token check fail and show its
        // dialog.
        StreamSession.getInstance().setToken("revoked");
        passUntil("the token check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your viewing token is no longer valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void signedInViewerIsRenewedBeforeTheChannelsReload() throws Exception {
        LogonTest.signIn("premium@vinson.test", "premium123");
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.prepareVideo(activity);
        // With the premium sign-in, channel 3 is playable before anything changes.
        assertTrue(PlaybackController.getInstance().getChannelStore().getChannel(3).isPlayable());

        // the subscription ended and a channel was added since the start
        JsonObject account = BackendServer.data().getAsJsonObject("accounts").getAsJsonArray("accounts").get(0).getAsJsonObject();
        // The subscription end is set to 60 before LiveTvTest.now(), so the account is no longer
        // premium on the next pass.
        account.getAsJsonObject("data").addProperty("subscriptionEnd", LiveTvTest.now() - 60);
        // The copy keeps the new entry from sharing JSON objects with channel one, so setting its
        // ID, name and position leaves channel one unchanged.
        JsonObject five = servedChannels().get(0).getAsJsonObject().deepCopy();
        five.addProperty("ID", 5);
        five.addProperty("Name", "Vinson Five");
        five.addProperty("Position", 5);
        servedChannels().add(five);

        // Channel 5 appearing shows a reload has run. The checks that follow show the account was
        // renewed in that same pass, since the free status already applies to channel 3.
        passUntil("the new channel", () -> PlaybackController.getInstance().getChannelStore().getChannel(5) != null);
        assertEquals(Availability.MyAvailability.free, UserManager.getInstance().getUser().availability);
        assertFalse(PlaybackController.getInstance().getChannelStore().getChannel(3).isPlayable());
        // Vinson Five, at position 5, is listed among the others in position order rather than
        // appended at the end.
        assertEquals("[Vinson One, Vinson Two, Vinson Premium, Vinson Events, Vinson Five, Vinson 360 Stage, Vinson 360 Backstage]",
                LiveTvTest.channelNames());
    }
}
