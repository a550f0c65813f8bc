/*
 * Tests of the video-on-demand tile page of VinsonActivity, run against the local BackendServer.
 * Each test starts the activity at the player, sets the ViewPager to item 0 and waits for the tile
 * rows to fill. It then clicks tiles by their visible text and checks the pager index, the opened
 * category grid, or the URI handed to the player. The static helpers find a tile across the three
 * rows, find an open VodCategoryScreen among the main_function1 children, and read the player's
 * video URI. One test edits the server's shared data so that the category list request fails.
 */
package com.talnotor.vinson.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.function.VodCategoryScreen;
import com.talnotor.vinson.ui.function.VodTileScreen;
import com.talnotor.vinson.ui.views.tiles.CategoryTile;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import nl.sbs.sbs6.utopia.R;

public class VodTileTest extends AppTestBase {

    /** The user swipes to the tile page for the first time. */
    private static VodTileScreen visitTiles(VinsonActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        return AppRun.page(activity, VodTileScreen.class);
    }

    /**
     * Unlike visitTiles, this returns only once vod_tile_view is VISIBLE and vod_line2 has
     * children, so callers can look up and click menu tiles straight away.
     */
    static VodTileScreen openTiles(VinsonActivity activity) {
        VodTileScreen tiles = visitTiles(activity);
        AppRun.waitFor("the tiles", () -> tiles.findViewById(R.id.vod_tile_view).getVisibility() == View.VISIBLE
                && ((ViewGroup) tiles.findViewById(R.id.vod_line2)).getChildCount() > 0);
        return tiles;
    }

    static CategoryTile tile(View tiles, String title) {
        // Rows are searched in the order line1, line2, line3, and each row from its first child,
        // so the first tile whose visible texts include the title is returned; a menu title is
        // therefore matched before any category row is looked at.
        for (int line : new int[]{R.id.vod_line1, R.id.vod_line2, R.id.vod_line3}) {
            ViewGroup row = tiles.findViewById(line);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (AppRun.visibleTexts(row.getChildAt(i)).contains(title)) {
                    // The matching child is assumed to be a CategoryTile; any other view type
                    // would throw ClassCastException here.
                    return (CategoryTile) row.getChildAt(i);
                }
            }
        }
        // A missing title fails the test here instead of returning null.
        throw new AssertionError("no tile " + title);
    }

    /**
     * Returns null while no VodCategoryScreen is attached, which lets tests both wait for a grid
     * to open and assert that it has closed. It searches again on each call because the screen is
     * added and removed.
     */
    static VodCategoryScreen grid(VinsonActivity activity) {
        ViewGroup functions = activity.findViewById(R.id.main_function1);
        for (int i = 0; i < functions.getChildCount(); i++) {
            if (functions.getChildAt(i) instanceof VodCategoryScreen) {
                return (VodCategoryScreen) functions.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The URI last set on the player's video view, read through its Robolectric shadow.
     */
    private static String uri(VinsonActivity activity) {
        return shadowOf(AppRun.video(activity)).getVideoURIString();
    }

    @Test
    public void tilePageShowsThreeCategoriesAndSixMenuItemsThatOpenWhatTheyName() {
        VinsonActivity activity = AppRun.startToPlayer();
        VodTileScreen tiles = openTiles(activity);

        // Row three holds the three categories in order. Rows one and two together hold the six
        // menu items, the first being the served "login" text.
        assertEquals(Arrays.asList("News", "Entertainment", "Harbour Lights"), AppRun.visibleTexts(tiles.findViewById(R.id.vod_line3)));
        List<String> menu = new ArrayList<>(AppRun.visibleTexts(tiles.findViewById(R.id.vod_line1)));
        menu.addAll(AppRun.visibleTexts(tiles.findViewById(R.id.vod_line2)));
        assertEquals(Arrays.asList(AppRun.servedText("login"), "Live TV", "Clips", "Playlists", "Evening News", "Info"), menu);

        tile(tiles, "Harbour Lights").performClick();
        AppRun.waitFor("the category grid", () -> grid(activity) != null);
        assertEquals("Harbour Lights", ((TextView) grid(activity).findViewById(R.id.vodcategory_title)).getText().toString());
        // Back removes the grid at once; no wait is needed before the null check.
        grid(activity).findViewById(R.id.topbar_back).performClick();
        assertNull(grid(activity));

        // A Playlists tile moves the pager to item 2 instead of opening a grid.
        tile(tiles, "Playlists").performClick();
        AppRun.runFor(100);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // After back, the pager is put on item 0 directly, without smooth scrolling, before the
        // next tile is clicked.
        activity.onBackPressed();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        tile(tiles, "Evening News").performClick();
        // The expected part matches the clip URL that Auth.token builds,
        // /vod/<key>.mp4?token=<token>, so a match shows that the menu item's clip was granted a
        // stream token.
        AppRun.waitFor("the clip of the menu item", () -> uri(activity).contains("/vod/clip_news_today.mp4?token="));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void tilesStayHiddenUntilBothListsArriveAndReloadOnTheNextVisit() {
        VinsonActivity activity = AppRun.startToPlayer();
        // data() hands out the live shared object, so removing "categories" affects the very next
        // request and lasts until the entry is added back.
        JsonElement categories = BackendServer.data().remove("categories");
        VodTileScreen tiles = visitTiles(activity);
        assertEquals(View.VISIBLE, tiles.findViewById(R.id.loading).getVisibility());
        assertFalse("a swipe is held while loading", tiles.canGoBack(10, 10));
        // Without the entry, BackendServer.category gets null and the route answers 500. The page
        // then stops loading without tiles: the spinner goes GONE, vod_tile_view stays INVISIBLE
        // rather than GONE, and swiping is allowed again.
        AppRun.waitFor("the failed list", () -> tiles.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(View.INVISIBLE, tiles.findViewById(R.id.vod_tile_view).getVisibility());
        assertTrue(tiles.canGoBack(10, 10));

        // With the entry restored, leaving for item 1 and returning makes the same page load
        // again, and it now shows three category tiles.
        BackendServer.data().add("categories", categories);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        AppRun.runFor(100);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        AppRun.waitFor("the tiles", () -> tiles.findViewById(R.id.vod_tile_view).getVisibility() == View.VISIBLE);
        assertEquals(3, ((ViewGroup) tiles.findViewById(R.id.vod_line3)).getChildCount());
        assertEquals(View.GONE, tiles.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void categoryGridPlaysAWatchableVideoAndClosesAndOffersTheTiersOfAnother() {
        VinsonActivity activity = AppRun.startToPlayer();
        tile(openTiles(activity), "Entertainment").performClick();
        AppRun.waitFor("the grid's videos", () -> grid(activity) != null
                && ((GridView) grid(activity).findViewById(R.id.vodcategory_grid)).getAdapter() != null);
        GridView videos = grid(activity).findViewById(R.id.vodcategory_grid);
        assertEquals(4, videos.getAdapter().getCount());
        // Deactivating and reactivating the grid at index 1 must leave four items, not add the
        // videos a second time.
        grid(activity).onDeactivate(1);
        grid(activity).onActivate(1);
        assertEquals(4, videos.getAdapter().getCount());

        // Item 0 is not watchable. The expected message is the utopia_nofree_content format filled
        // with the registered text, "and" and the premium text joined by spaces, so both tiers are
        // named.
        videos.performItemClick(null, 0, 0);
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(AppRun.servedText("utopia_nofree_content"), AppRun.servedText("utopia_nofree_content_registered") + " "
                + AppRun.servedText("utopia_nofree_content_and") + " " + AppRun.servedText("utopia_nofree_content_premium")), shadowOf(upsell).getMessage().toString());
        upsell.dismiss();
        // Dismissing the offer leaves the stream that was already playing in place.
        assertTrue(uri(activity).contains("live_one"));

        videos.performItemClick(null, 2, 2);
        AppRun.waitFor("the free clip", () -> uri(activity).contains("/vod/clip_music.mp4?token="));
        // After the free clip starts, the grid closes itself within 400 ms and the pager is on
        // item 1.
        AppRun.runFor(400);
        assertNull(grid(activity));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
