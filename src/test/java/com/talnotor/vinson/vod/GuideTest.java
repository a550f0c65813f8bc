/*
 * Drives the programme guide on phone and tablet layouts. The phone guide pages through the days
 * of a chosen week, keeps a day's page when it is swiped away and back, plays a tapped clip and
 * turns to the player, and shows a dialog for videos above the user's tier. Choosing a week
 * rebuilds the day pager, and a week that fails to load must still leave the pager in place. The
 * tablet guide adds a channel grid and a playlists view. dayPage and uri are shared with
 * ClipPlaybackTest.
 */
package com.talnotor.vinson.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.function.EpgScreen;
import com.talnotor.vinson.ui.function.GuideScreen;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import backend.BackendServer;
import nl.sbs.sbs6.utopia.R;

public class GuideTest extends AppTestBase {

    /** The page of the guide's pager that shows the given text, once it is there. */
    static View dayPage(VinsonActivity activity, ViewPager days, int index, String text) {
        // Jumps without animation, then polls the fragments whose views sit directly in this
        // pager, since a page's content arrives later.
        days.setCurrentItem(index, false);
        View[] found = new View[1];
        AppRun.waitFor(text, () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment.getView() != null && fragment.getView().getParent() == days
                        && AppRun.visibleTexts(fragment.getView()).contains(text)) {
                    // The array carries the found view out of the lambda.
                    found[0] = fragment.getView();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Maps a page view back to its fragment, or null when no fragment owns it.
     */
    private static Fragment shownFragment(VinsonActivity activity, View page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() == page) {
                return fragment;
            }
        }
        return null;
    }

    static String uri(VinsonActivity activity) {
        return shadowOf(AppRun.video(activity)).getVideoURIString();
    }

    /** The guide page of a phone, once this week's days are there. */
    private static EpgScreen phoneGuide(VinsonActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        EpgScreen guide = AppRun.page(activity, EpgScreen.class);
        AppRun.waitFor("this week", () -> ((ViewPager) guide.findViewById(R.id.epg_pager)).getAdapter() != null);
        return guide;
    }

    private static int today() {
        // Calendar counts Sunday as 1 up to Saturday as 7; adding 5 modulo 7 gives Monday 0 up to
        // Sunday 6, so Wednesday, 4, gives 9 % 7 = 2.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    @Test
    public void phoneGuideListsTheDaysOfTheChosenWeekAndPlaysATappedVideo() {
        VinsonActivity activity = AppRun.startToPlayer();
        EpgScreen guide = phoneGuide(activity);
        ViewPager days = guide.findViewById(R.id.epg_pager);
        // A week has seven day pages.
        assertEquals(7, days.getAdapter().getCount());
        assertEquals("This week", ((TextView) guide.findViewById(R.id.epg_title)).getText().toString());

        // a day swiped away and back keeps its page
        Fragment shown = shownFragment(activity, dayPage(activity, days, today(), "The evening news"));
        // Jumps at least three pages away, to the far end of the week, before coming back.
        days.setCurrentItem(today() < 3 ? 6 : 0, false);
        AppRun.runFor(200);
        // The same fragment instance after returning shows the day's page was kept rather than
        // rebuilt.
        assertSame(shown, shownFragment(activity, dayPage(activity, days, today(), "The evening news")));

        dayPage(activity, days, today(), "The evening news").findViewById(R.id.vod_week_thumb).performClick();
        AppRun.waitFor("the tapped clip", () -> uri(activity).contains("/vod/clip_news_today.mp4?token="));
        // Tapping a clip turns the main pager to the player on page 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        guide.findViewById(R.id.epg_week).performClick();
        AppRun.runFor(500);
        ViewGroup weeks = guide.findViewById(R.id.epg_weekselector);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.epg_weekcontainer).getVisibility());
        assertEquals("This week", ((TextView) weeks.getChildAt(0)).getText().toString());
        assertTrue(weeks.getChildCount() >= 4);
        for (int i = 1; i < weeks.getChildCount(); i++) {
            // The rows below the first count down to zero: with five rows, rows 1 to 4 read Week
            // 3, Week 2, Week 1 and Week 0.
            assertEquals("Week " + (weeks.getChildCount() - 1 - i), ((TextView) weeks.getChildAt(i)).getText().toString());
        }

        TextView lastWeek = (TextView) weeks.getChildAt(2);
        // The old adapter is kept so the wait can see it replaced.
        Object before = days.getAdapter();
        lastWeek.performClick();
        AppRun.waitFor("last week", () -> days.getAdapter() != before);
        AppRun.runFor(500);
        // The guide title takes the chosen week's label, and the selector closes.
        assertEquals(lastWeek.getText().toString(), ((TextView) guide.findViewById(R.id.epg_title)).getText().toString());
        assertEquals(View.GONE, guide.findViewById(R.id.epg_weekcontainer).getVisibility());
        View day = dayPage(activity, days, today(), "Harbour Lights, episode 2");
        day.findViewById(R.id.vod_week_thumb).performClick();
        // With no one logged in, tapping a premium episode shows a dialog instead of playing.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("premium subscribers"));
    }

    @Test
    public void aWeekThatFailsToLoadBringsThePagerBack() {
        VinsonActivity activity = AppRun.startToPlayer();
        EpgScreen guide = phoneGuide(activity);
        ViewPager days = guide.findViewById(R.id.epg_pager);
        guide.findViewById(R.id.epg_week).performClick();
        AppRun.runFor(500);

        // Removing the videos from the backend makes loading the chosen week fail.
        BackendServer.data().remove("videos");
        ((ViewGroup) guide.findViewById(R.id.epg_weekselector)).getChildAt(2).performClick();
        AppRun.runFor(1500);
        // After the failed load, the day pager is back at x 0.
        assertEquals(0f, days.getX(), 0f);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void tabletGuideListsAllPlaylistsPlaysOneAndPlaysAChannelOfItsGrid() {
        VinsonActivity activity = AppRun.startToPlayer();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        GuideScreen guide = AppRun.page(activity, GuideScreen.class);
        GridView channels = guide.findViewById(R.id.epg_channels_grid);
        AppRun.waitFor("the channel grid", () -> channels.getAdapter() != null);
        // The grid has one cell per channel in the channel store.
        assertEquals(PlaybackController.getInstance().getChannelStore().getChannels().size(), channels.getAdapter().getCount());

        ViewPager pages = guide.findViewById(R.id.epg_pager);
        AppRun.waitFor("this week", () -> pages.getAdapter() != null);
        Object weekAdapter = pages.getAdapter();
        guide.findViewById(R.id.epg_playlists).performClick();
        AppRun.waitFor("all categories", () -> pages.getAdapter() != null && pages.getAdapter() != weekAdapter);
        // The playlists view has four pages.
        assertEquals(4, pages.getAdapter().getCount());

        View playlist = dayPage(activity, pages, 3, "Best of the week - 3 items");
        ListView rest = playlist.findViewById(R.id.vod_week_videos);
        // The list starts at the playlist's second video; the first one is reached through the
        // thumbnail.
        assertEquals("Best of: Talk", ((TextView) rest.getAdapter().getView(0, null, rest).findViewById(R.id.vod_listitem_name)).getText().toString());
        rest.performItemClick(null, 0, 0);
        // With no one logged in, a video for registered users shows a dialog instead.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("registered users"));
        playlist.findViewById(R.id.vod_week_thumb).performClick();
        AppRun.waitFor("the playlist's first video", () -> uri(activity).contains("/vod/pl_best_1.mp4?token="));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The first channel cell plays live_one's stream with channel 1 and a start timestamp, and
        // the main pager turns to the player.
        channels.performItemClick(null, 0, 0);
        AppRun.waitFor("the channel", () -> uri(activity).contains("/live/live_one.m3u8?channel=1&starttimestamp="));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
