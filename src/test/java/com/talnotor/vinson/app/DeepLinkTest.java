package com.talnotor.vinson.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.sbs.sbs6.utopia.R;

public class DeepLinkTest extends AppTestBase {

    /**
     * The scheme is read from the app's own string resource, so the links match whatever scheme
     * the build declares.
     */
    private static Intent link(String streamKey) {
        String scheme = RuntimeEnvironment.getApplication().getString(R.string.scheme);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://openVod?streamKey=" + streamKey));
    }

    private static String address(VinsonActivity activity) {
        // This stays null until the app has set an address on the video view.
        return shadowOf(AppRun.video(activity)).getVideoURIString();
    }

    @Test
    public void aLinkPlaysItsVideoAtStartAndOnResume() {
        ActivityController<VinsonActivity> app = AppRun.launch(link("clip_weather"));
        VinsonActivity activity = app.get();
        // The linked clip waits behind the welcome screen, so the test passes it first.
        AppRun.passWelcome(activity);
        AppRun.waitFor("the linked clip", () -> address(activity) != null);
        assertTrue(address(activity), address(activity).contains("/vod/clip_weather.mp4"));

        // Calling pause, newIntent and resume in that order mirrors a link arriving while the
        // activity runs, with the intent delivered between pause and resume.
        app.pause().newIntent(link("clip_music")).resume();
        AppRun.waitFor("the second linked clip", () -> address(activity).contains("/vod/clip_music.mp4"));

        app.pause().newIntent(link("clip_unknown")).resume();
        // An unknown key produces no new address, so the test waits for the dialog instead.
        AppRun.waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This video cannot be played.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failed link, the clip from the previous link is still the one set on the view.
        assertTrue(address(activity).contains("/vod/clip_music.mp4"));
    }
}
