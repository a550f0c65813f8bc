/*
 * Checks the channel grid when opened from the player's timeshift menu and from the left drawer.
 * gridShows reports whether the grid function is the last child of main_function1. grid waits for
 * the grid to open and then runs the looper in 100 ms steps, up to 200 times, until items are laid
 * out. tap clicks a laid-out item. Tapping a playable channel closes the grid and switches the
 * stream; tapping a locked one shows the upsell dialog, and the grid and stream stay as they were.
 */
package com.talnotor.vinson.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.function.ChannelsFunction;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.sbs.sbs6.utopia.R;

public class ChannelGridTest extends AppTestBase {

    static boolean gridShows(VinsonActivity activity) {
        ViewGroup functions = activity.findViewById(R.id.main_function1);
        // Only the last child counts, so a grid covered by another function does not count as
        // showing.
        return functions.getChildCount() > 0 && functions.getChildAt(functions.getChildCount() - 1) instanceof ChannelsFunction;
    }

    /** The grid gets its items half a second after it opens, then lays them out. */
    static GridView grid(VinsonActivity activity) {
        AppRun.waitFor("the channel grid", () -> gridShows(activity));
        GridView grid = activity.findViewById(R.id.channels_grid);
        // The loop stops as soon as the grid has a child, and gives up after 200 steps of 100 ms,
        // or 20 seconds.
        for (int i = 0; i < 200 && grid.getChildCount() == 0; i++) {
            AppRun.runFor(100);
        }
        return grid;
    }

    static void tap(GridView grid, int position) {
        // getChildAt(position) matches the adapter position only while the grid is scrolled to its
        // top, as it is right after opening.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    @Test
    public void gridFromThePlayerMenuPlaysAChannelAndFromTheDrawerOffersTheUpsell() {
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.prepareVideo(activity);

        // The first item of the timeshift menu opens the grid.
        activity.findViewById(R.id.timeshift_menu_button).performClick();
        ((ViewGroup) activity.findViewById(R.id.timeshift_menu)).getChildAt(0).performClick();
        GridView grid = grid(activity);
        assertEquals("Channels", LiveTvTest.text(activity, R.id.channels_title));
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("[Vinson One]", AppRun.visibleTexts(grid.getChildAt(0)).toString());
        // The playing channel's item is activated and the others are not.
        assertTrue(grid.getChildAt(0).isActivated());
        assertFalse(grid.getChildAt(1).isActivated());
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.channels_item_image);
        AppRun.waitFor("the live thumbnail", () -> thumbnail.getDrawable() != null);

        // Position 3 is the fourth channel, Vinson Events, which the viewer can play.
        tap(grid, 3);
        assertFalse(gridShows(activity));
        AppRun.waitFor("Vinson Events", () -> shadowOf(AppRun.video(activity)).getVideoURIString().contains("live_events"));
        // an external stream has no start time and no DVR window to seek in
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/live/live_events.m3u8?channel=4", shadowOf(AppRun.video(activity)).getVideoURIString());
        // The top title is expected to show the new channel once the video is prepared and a
        // little over a second has run.
        AppRun.prepareVideo(activity);
        AppRun.runFor(1100);
        assertEquals("Vinson Events", LiveTvTest.text(activity, R.id.timeshift_top_title));
        // The seekbar is disabled because this stream has no window to seek in.
        assertFalse(activity.findViewById(R.id.timeshift_seekbar).isEnabled());

        ListView drawer = activity.findViewById(R.id.left_drawer);
        AppRun.waitFor("the drawer menu", () -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 1);
        // getView builds a row view for the click. Drawer row 1 opens the grid again.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        grid = grid(activity);
        // Position 1, the second channel, is locked for this anonymous viewer.
        tap(grid, 1);
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This content is only available for registered users and premium subscribers.",
                shadowOf(upsell).getMessage().toString());
        assertTrue(gridShows(activity));
        // The refused channel leaves the grid open and Vinson Events playing.
        assertTrue(shadowOf(AppRun.video(activity)).getVideoURIString().contains("live_events"));

        // back closes the grid, which stops refreshing its thumbnails
        activity.onBackPressed();
        // After back, the grid function is no longer the last child.
        assertFalse(gridShows(activity));
    }
}
