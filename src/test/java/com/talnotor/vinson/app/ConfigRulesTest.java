/*
 * Checks that the app saves its image set at the size for the screen density, and that a later
 * start downloads the set again only when the served UpdatedTime differs from the one it already
 * has. startAgain closes the running app, sets UpdatedTime in the backend's config data, launches
 * again and waits for playback. The test deletes one image and restarts with the unchanged time,
 * so the file stays gone. It then restarts with a later time, and the file comes back.
 */
package com.talnotor.vinson.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

import javax.imageio.ImageIO;

import backend.BackendServer;

public class ConfigRulesTest extends AppTestBase {

    /** Starts the app in a new process: the singletons go, the app's files and preferences stay. */
    private static void startAgain(String updatedTime) {
        AppRun.close();
        AppRun.freshInstall();
        // The value is set before launch so that the new run reads it in its config fetch.
        BackendServer.data().getAsJsonObject("configvalues").addProperty("UpdatedTime", updatedTime);
        VinsonActivity activity = AppRun.launch();
        // A video address appears only once startup has got past the config and image steps, so
        // this wait covers them.
        AppRun.waitFor("the player", () -> shadowOf(AppRun.video(activity)).getVideoURIString() != null);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theImageSetFitsTheDensityAndIsFetchedAgainOnlyWhenItChanges() throws Exception {
        VinsonActivity activity = AppRun.startToPlayer();
        File image = new File(activity.getFilesDir(), "top_play_norm");
        // the stand-in draws xxhdpi icons 144 pixels wide
        assertEquals(144, ImageIO.read(image).getWidth());

        // The time the app has just stored is read back, so the first restart serves exactly that
        // value.
        String updatedTime = BackendServer.data().getAsJsonObject("configvalues").get("UpdatedTime").getAsString();
        assertTrue(image.delete());
        startAgain(updatedTime);
        // The deleted file staying absent shows that an unchanged UpdatedTime causes no new
        // download.
        assertFalse(image.exists());

        // A time that differs from the stored one makes the app fetch the set again, recreating
        // the file at the 144-pixel xxhdpi width.
        startAgain("2030-01-01T00:00:00.000");
        assertEquals(144, ImageIO.read(image).getWidth());
    }
}
