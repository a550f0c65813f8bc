/*
 * Checks the first start and later starts. On the first start, the welcome screen's texts and
 * background colour match the backend data, the images are written to the files directory, and
 * repeated reads of the cached language values do not pile up open files. After a restart, the
 * welcome screen is skipped. welcome climbs from the welcome title view up to its WelcomeScreen
 * ancestor and returns null when no title view is found.
 */
package com.talnotor.vinson.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.app.common.base.storage.DataStore;
import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.pojo.LanguageValueList;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.init.WelcomeScreen;

import org.junit.Test;

import java.io.File;

import backend.BackendServer;
import nl.sbs.sbs6.utopia.R;

public class StartupTest extends AppTestBase {

    private static int servedColor(String key) {
        // The served colour string is parsed to an int so it can be compared with the
        // ColorDrawable's colour.
        return Color.parseColor(BackendServer.data().getAsJsonObject("configvalues").getAsJsonObject("android_colors").get(key).getAsString());
    }

    private static View welcome(VinsonActivity activity) {
        View title = activity.findViewById(R.id.init_welcome_title);
        // The walk ends at the first WelcomeScreen, or at null once it runs past the top of the
        // tree.
        while (title != null && !(title instanceof WelcomeScreen)) {
            title = (View) title.getParent();
        }
        return title;
    }

    @Test
    public void firstStartShowsTheWelcomeScreenFromTheServedData() {
        VinsonActivity activity = AppRun.launch();
        AppRun.waitFor("the welcome screen", () -> welcome(activity) != null);

        assertEquals(AppRun.servedText("welcome_title"), ((TextView) activity.findViewById(R.id.init_welcome_title)).getText().toString());
        assertEquals(AppRun.servedText("welcome_next"), ((TextView) activity.findViewById(R.id.init_welcome_next)).getText().toString());
        assertEquals(servedColor("welcome_background"), ((ColorDrawable) welcome(activity).getBackground()).getColor());
        // File.length gives 0 for a missing file, so a positive length shows each image was
        // written and is not empty.
        assertTrue(new File(activity.getFilesDir(), "top_play_norm").length() > 0);
        assertTrue(new File(activity.getFilesDir(), "welcome_logo").length() > 0);

        // reading the cached texts leaves no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            assertNotNull(DataStore.load(activity, LanguageValueList.class, "lang"));
        }
        // A margin of 25 allows for files other threads open meanwhile. Fifty loads that each left
        // one file open would exceed it.
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
    }

    @Test
    public void nextLeadsToTheLogonAndLaterStartsSkipTheWelcome() {
        VinsonActivity activity = AppRun.startToPlayer();
        assertNull(welcome(activity));
        assertTrue(shadowOf(AppRun.video(activity)).getVideoURIString().contains("live_one"));

        AppRun.close();
        AppRun.freshInstall();
        // This launch starts from the same stored state, and the player is reached without passing
        // any welcome screen.
        VinsonActivity again = AppRun.launch();
        AppRun.waitFor("the player", () -> shadowOf(AppRun.video(again)).getVideoURIString() != null);
        assertNull(welcome(again));
    }
}
