/*
 * Checks how the app restores a sign-in that the Gigya SDK kept from an earlier start. A session
 * made before launch must be picked up before the channels load, so the premium channel becomes
 * playable. A session ended at the service in the meantime must leave the viewer anonymous. signIn
 * talks to the local backend's /gigya endpoint directly and polls the SDK for a session.
 * logonShows looks for a LogonScreen among the root's direct children.
 */
package com.talnotor.vinson.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;
import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.init.LogonScreen;
import com.talnotor.vinson.util.ChannelStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.sbs.sbs6.utopia.R;

public class LogonTest extends AppTestBase {

    /**
     * Signs in with the sign-in service before the app starts, as on an earlier start; the sign-in
     * SDK keeps the sign-in for the logon to restore. The main looper is not turned, as no app runs
     * yet to take what it holds.
     */
    static void signIn(String loginId, String password) throws InterruptedException {
        // Points the SDK at the local backend on AppRun.PORT, so the sign-in requests go to the
        // test server.
        GSAPI.getInstance().initialize(RuntimeEnvironment.getApplication(), "3_vinson_local_api_key", "127.0.0.1:" + AppRun.PORT + "/gigya");
        GSObject params = new GSObject();
        params.put("loginID", loginId);
        params.put("password", password);
        // Passes no listener; the SDK stores the session by itself, which the loop below then
        // polls for.
        GSAPI.getInstance().sendRequest("accounts.login", params, true, null, null);
        // Polls at most 2000 times at 10 ms, about 20 seconds, sleeping on the test thread. This
        // relies on the request finishing without the main looper being turned.
        for (int i = 0; i < 2000 && GSAPI.getInstance().getSession() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull("No sign-in of " + loginId, GSAPI.getInstance().getSession());
    }

    static boolean logonShows(VinsonActivity activity) {
        ViewGroup root = activity.findViewById(R.id.root);
        // Scans only the root's direct children, not deeper descendants.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LogonScreen) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signedInUserIsRestoredBeforeTheChannelsLoad() throws Exception {
        signIn("premium@vinson.test", "premium123");
        VinsonActivity activity = AppRun.startToPlayer();

        assertFalse(logonShows(activity));
        ChannelStore store = PlaybackController.getInstance().getChannelStore();
        // A premium sign-in sees the same six channels as an anonymous viewer; what changes is
        // whether they are playable.
        assertEquals(6, store.getChannels().size());
        assertTrue(store.getChannel(3).isPlayable());
        assertEquals("Paula", LiveTvTest.text(activity, R.id.loginblock_user_name));
        assertEquals("Log out", LiveTvTest.text(activity, R.id.loginblock_user_welcome));

        // the long-lived token carries the subscription: the premium channel gets its stream token
        PlaybackController.getInstance().playChannel(3, null);
        AppRun.waitFor("the premium channel", () -> shadowOf(AppRun.video(activity)).getVideoURIString().contains("live_premium"));
        // No dialog means no upsell or error was raised for the premium channel.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signInEndedAtTheServiceLeavesAnAnonymousViewer() throws Exception {
        signIn("premium@vinson.test", "premium123");
        VinsonActivity activity = AppRun.launch();
        // Waits for the welcome screen, so the sign-out below happens after launch but before the
        // viewer moves on.
        AppRun.waitFor("the welcome screen", () -> activity.findViewById(R.id.init_welcome_next) != null);
        // signed out at the service meanwhile, as from another device
        boolean[] done = new boolean[1];
        GSAPI.getInstance().sendRequest("accounts.logout", new GSObject(), true, (method, response, context) -> done[0] = true, null);
        AppRun.waitFor("the sign-out", () -> done[0]);
        // Taps next only once the sign-out has completed at the service.
        activity.findViewById(R.id.init_welcome_next).performClick();
        AppRun.waitFor("the first channel", () -> shadowOf(AppRun.video(activity)).getVideoURIString() != null);

        assertFalse(logonShows(activity));
        assertTrue(shadowOf(AppRun.video(activity)).getVideoURIString().contains("live_one"));
        // The login block shows this label for a viewer who is not signed in.
        assertEquals("Passport", LiveTvTest.text(activity, R.id.loginblock_user_name));
        assertNull(GSAPI.getInstance().getSession());
        assertFalse(PlaybackController.getInstance().getChannelStore().getChannel(3).isPlayable());
    }
}
