/*
 * Plays on-demand clips and playlists in the player and counts the ad overlays it shows. It covers
 * stepping through a playlist with previous and next, moving on when each video ends, and related
 * videos after the last one. It also covers the pre-, mid- and post-roll breaks of a clip's ad
 * playlist, clips without ads, the choice between the short and long ad playlist by clip duration,
 * and playlist steps that skip videos above the user's tier. Most tests drive the UI and wait
 * through AppRun, while the last one calls VideoCategory's index methods directly.
 */
package com.talnotor.vinson.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.holders.LoadRequest;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.Availability;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.pojo.VideoCategory;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.function.EpgScreen;
import com.talnotor.vinson.ui.function.TimeshiftView;
import com.talnotor.vinson.ui.views.video.VinsonVideoView;
import com.talnotor.vinson.util.PlayerOverlay;

import org.junit.Test;

import java.util.ArrayList;

import backend.BackendServer;

import nl.sbs.sbs6.utopia.R;

public class ClipPlaybackTest extends AppTestBase {

    private static String uri(VinsonActivity activity) {
        // Reads the URI last set on the video view through its Robolectric shadow.
        return shadowOf(AppRun.video(activity)).getVideoURIString();
    }

    private static String title(TimeshiftView player) {
        return ((TextView) player.findViewById(R.id.timeshift_top_title)).getText().toString();
    }

    /** Counts the ad views the player shows. */
    private static int[] countAds(VinsonActivity activity) {
        // A one-element array lets the listener update the count and the test read it later.
        int[] shown = new int[1];
        ((ViewGroup) activity.findViewById(R.id.main_function1)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof PlayerOverlay) {
                    shown[0]++;
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return shown;
    }

    private static VinsonActivity startLoggedIn(String login, String password) {
        VinsonActivity activity = AppRun.startToPlayer();
        // The player shown before login, kept to tell it apart from the one created after.
        TimeshiftView anonymous = AppRun.page(activity, TimeshiftView.class);
        activity.onStartFunction(new LoadRequest("gigya_login"));
        ((EditText) activity.findViewById(R.id.gigyalogin_username)).setText(login);
        ((EditText) activity.findViewById(R.id.gigyalogin_password)).setText(password);
        activity.findViewById(R.id.gigyalogin_login).performClick();
        // Logging in rebuilds the player, so the wait needs a logged-in user, a new TimeshiftView
        // and the first channel's title on it.
        AppRun.waitFor("the restart as " + login, () -> {
            TimeshiftView player = AppRun.page(activity, TimeshiftView.class);
            return UserManager.getInstance().isLoggedIn() && player != null && player != anonymous && title(player).equals("Vinson One");
        });
        return activity;
    }

    @Test
    public void playlistPlaysWithTokensStepsBackAndOnAndShowsRelatedVideosAtItsEnd() {
        VinsonActivity activity = startLoggedIn("premium@vinson.test", "premium123");
        // Counting starts after login, so only overlays from the playlist onwards are seen.
        int[] ads = countAds(activity);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        EpgScreen guide = AppRun.page(activity, EpgScreen.class);
        ViewPager pages = guide.findViewById(R.id.epg_pager);
        AppRun.waitFor("this week", () -> pages.getAdapter() != null);
        Object weekAdapter = pages.getAdapter();
        // Switching to playlists replaces the week adapter, which is why the old one is kept for
        // the wait.
        guide.findViewById(R.id.epg_playlists).performClick();
        AppRun.waitFor("all categories", () -> pages.getAdapter() != null && pages.getAdapter() != weekAdapter);
        ListView rest = GuideTest.dayPage(activity, pages, 3, "Best of the week - 3 items").findViewById(R.id.vod_week_videos);
        // The list holds the playlist's videos after its first, so position 1 is the third video,
        // drama.
        rest.performItemClick(null, 1, 1);

        TimeshiftView player = AppRun.page(activity, TimeshiftView.class);
        View next = player.findViewById(R.id.timeshift_skip_next);
        View previous = player.findViewById(R.id.timeshift_skip_previous);
        AppRun.waitFor("the last video", () -> title(player).equals("Best of the week: drama"));
        // The stream is fetched from the local server with a token query parameter.
        assertTrue(uri(activity).matches("http://127\\.0\\.0\\.1:\\d+/vod/pl_best_3\\.mp4\\?token=[\\w-]+"));
        // On the last video there is no next, only previous.
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, previous.getVisibility());

        previous.performClick();
        AppRun.waitFor("the middle video", () -> title(player).equals("Best of the week: talk"));
        assertTrue(uri(activity).contains("/vod/pl_best_2.mp4?token="));
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, previous.getVisibility());

        // Signalling completion through the shadow's listener plays the next video, which is the
        // third again.
        shadowOf(AppRun.video(activity)).getOnCompletionListener().onCompletion(null);
        AppRun.waitFor("the next video", () -> uri(activity) != null && uri(activity).contains("/vod/pl_best_3.mp4?token="));
        // Completing the last video shows related content instead of a next video.
        shadowOf(AppRun.video(activity)).getOnCompletionListener().onCompletion(null);
        ViewGroup related = player.findViewById(R.id.timeshift_related_content_line1);
        AppRun.waitFor("related videos", () -> related.getChildCount() > 0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.timeshift_related_content).getVisibility());
        assertEquals("The evening news", AppRun.visibleTexts(related.getChildAt(0)).get(0));
        // Premium users see no overlays at all through the whole playlist.
        assertEquals("premium viewers see no ads", 0, ads[0]);

        related.getChildAt(0).performClick();
        AppRun.waitFor("the related video", () -> uri(activity) != null && uri(activity).contains("/vod/clip_news_today.mp4?token="));
    }

    @Test
    public void vodAdsFollowTheBreaksOfTheClipsPlaylist() {
        // Opens the clip through a deep link, and the ad counter is installed before the welcome
        // screen is passed so the pre-roll is counted.
        VinsonActivity activity = AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("vinson://openVod?streamKey=clip_news_today"))).get();
        int[] ads = countAds(activity);
        AppRun.passWelcome(activity);
        AppRun.waitFor("the clip", () -> uri(activity) != null && uri(activity).contains("/vod/clip_news_today.mp4?token="));
        assertEquals("pre-roll", 1, ads[0]);

        // Prepares the video and sets a 1500 s duration, then seeks by hand to cross the mid-roll
        // points.
        AppRun.prepareVideo(activity);
        VinsonVideoView video = AppRun.video(activity);
        shadowOf(video).setDuration(1500 * 1000);
        // At 590 s no break has been reached yet, so the count stays at the pre-roll.
        video.seekTo(590 * 1000);
        AppRun.runFor(1500);
        assertEquals(1, ads[0]);
        // Seeking to 605 s passes the first mid-roll, which shows one overlay even after 2.5 s,
        // and playback stays where the seek left it.
        video.seekTo(605 * 1000);
        AppRun.runFor(2500);
        assertEquals("the first mid-roll plays once", 2, ads[0]);
        assertEquals(605 * 1000, video.getCurrentPosition());
        // 1210 s passes the second break.
        video.seekTo(1210 * 1000);
        AppRun.runFor(1500);
        assertEquals("the second mid-roll", 3, ads[0]);

        // Completion brings the post-roll, the fourth overlay, and then related videos.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        AppRun.waitFor("the post-roll", () -> ads[0] == 4);
        AppRun.waitFor("related videos", () -> ((ViewGroup) activity.findViewById(R.id.timeshift_related_content_line1)).getChildCount() > 0);
    }

    @Test
    public void clipsMarkedWithoutAdsPlayWithoutBreaks() {
        VinsonActivity activity = AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("vinson://openVod?streamKey=clip_weather"))).get();
        int[] ads = countAds(activity);
        AppRun.passWelcome(activity);
        AppRun.waitFor("the clip", () -> uri(activity) != null && uri(activity).contains("/vod/clip_weather.mp4?token="));
        // Even completion adds no post-roll for this clip.
        shadowOf(AppRun.video(activity)).getOnCompletionListener().onCompletion(null);
        AppRun.waitFor("related videos", () -> ((ViewGroup) activity.findViewById(R.id.timeshift_related_content_line1)).getChildCount() > 0);
        assertEquals(0, ads[0]);
    }

    @Test
    public void clipsOfTheLongPlaylistLengthGetItsBreaksAndAFailedPlaylistStillPlaysTheClip() {
        // The short ad playlist URL points at a path that gives no playlist, so a clip on that
        // playlist must still play, without ads.
        BackendServer.data().getAsJsonObject("configvalues").getAsJsonObject("general_misc").addProperty("VODAdPlaylistURLShort", "http://{host}/ads/none");
        for (JsonElement clip : BackendServer.data().getAsJsonArray("videos")) {
            String key = clip.getAsJsonObject().get("StreamKey").getAsString();
            if (key.equals("clip_news_today") || key.equals("clip_sports")) {
                // 1199 s keeps clip_sports on the short playlist, and 1200 s puts clip_news_today
                // on the long one.
                clip.getAsJsonObject().addProperty("Duration", key.equals("clip_sports") ? 1199 : 1200);
            }
        }
        VinsonActivity activity = AppRun.startToPlayer();
        int[] ads = countAds(activity);
        String[] clips = {"clip_sports", "clip_news_today"};
        // Grid positions of the two clips in the News category.
        int[] positions = {2, 0};
        for (int i = 0; i < 2; i++) {
            VodTileTest.tile(VodTileTest.openTiles(activity), "News").performClick();
            AppRun.waitFor("the grid's videos", () -> VodTileTest.grid(activity) != null
                    && ((GridView) VodTileTest.grid(activity).findViewById(R.id.vodcategory_grid)).getAdapter() != null);
            ((GridView) VodTileTest.grid(activity).findViewById(R.id.vodcategory_grid)).performItemClick(null, positions[i], positions[i]);
            String clip = clips[i];
            AppRun.waitFor(clip, () -> uri(activity).contains("/vod/" + clip + ".mp4?token="));
            // The count is cumulative: 0 after the sports clip, whose playlist failed, and 1 after
            // the news clip, whose long playlist brings one break.
            AppRun.runFor(400);
            assertEquals(clip, i, ads[0]);
        }
    }

    /**
     * Every test video is open to premium users, and the anonymous and free flags decide the lower
     * tiers.
     */
    private static Video video(boolean anonymous, boolean free) {
        Video video = new Video();
        video.Availability = new Availability();
        video.Availability.anonymous = anonymous;
        video.Availability.free = free;
        video.Availability.premium = true;
        return video;
    }

    @Test
    public void playlistStepsSkipTheVideosOfHigherTiers() {
        // Started without logging in, so the user is anonymous at first.
        AppRun.startToPlayer();
        VideoCategory playlist = new VideoCategory();
        playlist.Videos = new ArrayList<>();
        playlist.Videos.add(video(true, true));
        playlist.Videos.add(video(false, true));
        playlist.Videos.add(video(false, false));
        playlist.Videos.add(video(true, true));
        playlist.Videos.add(video(false, true));

        // As anonymous, only videos 0 and 3 are playable: from 0 the next is 3, after 3 there is
        // none (-1), and before 3 is 0.
        assertEquals(3, playlist.getNextIndex(0));
        assertFalse(playlist.hasNext(3));
        assertEquals(-1, playlist.getNextIndex(3));
        assertEquals(0, playlist.getPreviousIndex(3));
        assertFalse(playlist.hasPrevious(0));
        // From 4 there is a previous video, 3, even though 4 itself is not open to anonymous
        // users.
        assertTrue(playlist.hasPrevious(4));

        // The tier is changed on the user directly; for free users videos 0, 1, 3 and 4 are
        // playable and 2 is skipped.
        UserManager.getInstance().getUser().availability = Availability.MyAvailability.free;
        assertEquals(1, playlist.getNextIndex(0));
        assertEquals(3, playlist.getNextIndex(1));
        assertEquals(4, playlist.getNextIndex(3));
        assertEquals(1, playlist.getPreviousIndex(3));
        // Premium users reach every video, so the steps around 2 land on it.
        UserManager.getInstance().getUser().availability = Availability.MyAvailability.premium;
        assertEquals(2, playlist.getNextIndex(1));
        assertEquals(2, playlist.getPreviousIndex(3));
    }
}
