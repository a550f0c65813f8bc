/*
 * Checks the drawer menu on the tile page: the order of its labels and what each entry opens. An
 * entry may push a function view onto main_function1, switch the pager's page and tab, play a
 * clip, load a web page, or send an intent after confirmation. An entry above the anonymous
 * viewer's tier shows an upsell. WebPageTest reuses tap and PAGES.
 */
package com.talnotor.vinson.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.function.ChannelsFunction;
import com.talnotor.vinson.ui.function.EpgScreen;
import com.talnotor.vinson.ui.function.GigyaLoginScreen;
import com.talnotor.vinson.ui.function.VodTileScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import nl.sbs.sbs6.utopia.R;

public class DrawerMenuTest extends AppTestBase {

    /**
     * Base address of the pages served by the local backend on AppRun.PORT.
     */
    static final String PAGES = "http://127.0.0.1:" + AppRun.PORT + "/pages/";

    static ListView drawer(VinsonActivity activity) {
        // Waits for both the tile page and the drawer's adapter, since the entries arrive after
        // startup.
        AppRun.waitFor("the menu", () -> AppRun.page(activity, VodTileScreen.class) != null
                && ((ListView) AppRun.page(activity, VodTileScreen.class).findViewById(R.id.left_drawer)).getAdapter() != null);
        return AppRun.page(activity, VodTileScreen.class).findViewById(R.id.left_drawer);
    }

    static List<String> labels(ListView drawer) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Builds each row with getView and takes its first visible text as the label.
            labels.add(AppRun.visibleTexts(drawer.getAdapter().getView(i, null, drawer)).get(0));
        }
        return labels;
    }

    /**
     * Swipes to the tile page, opens the drawer and taps the entry with this label.
     */
    static void tap(VinsonActivity activity, String label) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        ListView drawer = drawer(activity);
        // Opens the drawer, then gives it 400 ms of app time.
        AppRun.page(activity, VodTileScreen.class).findViewById(R.id.top_menu).performClick();
        AppRun.runFor(400);
        // The label must be present; a missing one gives -1 and an invalid row.
        int position = labels(drawer).indexOf(label);
        // Passes the position as both position and id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        AppRun.runFor(50);
    }

    private static View function(VinsonActivity activity) {
        ViewGroup functions = activity.findViewById(R.id.main_function1);
        // The topmost function is the last child; null when none is open.
        return functions.getChildCount() == 0 ? null : functions.getChildAt(functions.getChildCount() - 1);
    }

    @Test
    public void drawerItemsOpenWhatTheyName() {
        VinsonActivity activity = AppRun.startToPlayer();
        ListView drawer = drawer(activity);
        assertEquals(List.of("Log in", "Live TV", "Clips", "Playlists", "Evening News", "Info", "My account", "Website"), labels(drawer));
        ViewPager pager = activity.findViewById(R.id.pager);

        tap(activity, "Live TV");
        assertTrue(function(activity) instanceof ChannelsFunction);
        // Back closes the pushed ChannelsFunction before the next tap.
        activity.onBackPressed();

        tap(activity, "Playlists");
        // Playlists switches the pager to page 2 and selects its tab there.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(AppRun.page(activity, EpgScreen.class).findViewById(R.id.epg_playlists).isSelected());
        tap(activity, "Clips");
        assertTrue(AppRun.page(activity, EpgScreen.class).findViewById(R.id.epg_vod).isSelected());

        tap(activity, "Evening News");
        AppRun.waitFor("the clip", () -> shadowOf(AppRun.video(activity)).getVideoURIString().contains("clip_news_today"));
        // Playing a clip moves the pager to the player page, 1.
        assertEquals(1, pager.getCurrentItem());

        tap(activity, "Info");
        WebView web = function(activity).findViewById(R.id.webview_webview);
        assertEquals(PAGES + "info", shadowOf(web).getLastLoadedUrl());
        activity.onBackPressed();

        tap(activity, "Website");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This link opens outside the app. Do you want to continue?", shadowOf(confirm).getMessage().toString());
        // Accepting the confirmation starts an ACTION_VIEW intent for the page's address.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.runFor(50);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGES + "website", browser.getDataString());

        tap(activity, "Log in");
        assertTrue(function(activity) instanceof GigyaLoginScreen);
    }

    @Test
    public void entryAboveTheUsersTierShowsTheUpsell() {
        VinsonActivity activity = AppRun.startToPlayer();
        tap(activity, "My account");
        // No function opens for an entry above the viewer's tier; a dialog appears instead.
        assertNull(function(activity));
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This content is only available for registered users and premium subscribers.", shadowOf(upsell).getMessage().toString());
        upsell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.runFor(50);
        // The dialog's positive button opens the upsell page outside the app.
        assertEquals(PAGES + "upsell", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
