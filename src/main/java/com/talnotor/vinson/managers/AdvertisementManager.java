/*
 * Runs ad breaks over the main video through the FreeWheel ad SDK. It shows a black overlay in
 * VideoPlayer's container, submits one ad request, plays the returned slots in turn, and then
 * restores the player. VOD breaks come from a VMAP playlist that is fetched on a background thread
 * and split into a pre-roll flag, a post-roll flag and time-ordered mid-roll records. attach must
 * run before any ad plays, because it supplies the activity and the ad manager. The playing flag
 * blocks overlapping breaks. On the shown paths, completion, failure and rejection all end in
 * resumeMainContent, which posts an AdsFinishedEvent carrying rollType.
 */
package com.talnotor.vinson.managers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.common.base.util.RandomUtils;
import com.tealium.library.TealiumEx;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.AdsFinishedEvent;
import com.talnotor.vinson.holders.AdPlaylistLoadedEvent;
import com.talnotor.vinson.vmap.VmapParser;
import com.talnotor.vinson.pojo.AdPlaylistRecord;
import com.talnotor.vinson.pojo.AdType;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.pojo.utopia.GigyaUser;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.util.PlayerOverlay;
import com.talnotor.vinson.util.WebServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;
import tv.freewheel.ad.request.config.SiteSectionConfiguration;
import tv.freewheel.ad.request.config.TemporalSlotConfiguration;
import tv.freewheel.ad.request.config.VideoAssetConfiguration;
import tv.freewheel.ad.request.config.utils.Size;

// this class is managing information about periodic spots
// and the schedule for the VOD
// and does the playback through VAST
public class AdvertisementManager {

    /**
     * Created eagerly in the static block, so getInstance never returns null; attach must still
     * run before ads are played.
     */
    private static AdvertisementManager instance = null;

    public static AdvertisementManager getInstance() {
        return instance;
    }

    static {
        instance = new AdvertisementManager();
    }

    /**
     * Set by loadPlaylist when the playlist has a break at 0 s or at Integer.MAX_VALUE; cleared by
     * reset.
     */
    private boolean preRollAvailable;
    private boolean postRollAvailable;

    /**
     * Mid-roll records in the order the parser returned them; findPlaylistRecord assumes ascending
     * start times.
     */
    private List<AdPlaylistRecord> playlist;

    private VinsonActivity activity;
    private PlayerOverlay adView;

    // --

    private IAdManager adManager = null;
    private IAdContext adContext = null;
    private IConstants constants = null;

    /**
     * Slots still to play in the current break; playNextSlot takes them from the front.
     */
    private List<ISlot> slots;

    /**
     * True from the start of playAdRequest until resumeMainContent runs.
     */
    private boolean playing;

    /**
     * Counts live mid-rolls since the last setStreamIndex call and fills the midroll-count
     * placeholder in ad URLs.
     */
    private int midRollCount = 0;

    /**
     * Set to 1 for pre-roll, 2 for mid-roll and 3 for post-roll by the play methods, then reported
     * in AdsFinishedEvent.
     */
    private int rollType;

    private int streamIndex;

    /**
     * Also clears adView and playing, so a newly attached activity starts with no break in
     * progress.
     */
    public void attach(VinsonActivity activity) {
        this.activity = activity;
        adView = null;
        playing = false;

        adManager = AdManager.getInstance(activity.getApplicationContext());
        adManager.setNetwork(506166);
    }

    // ------------------------------------------

    private AdvertisementManager() {
        reset();
    }

    /**
     * Clears only the VOD playlist state; slots, rollType and midRollCount keep their values.
     */
    public void reset() {
        preRollAvailable = false;
        playlist = new ArrayList<>();
        postRollAvailable = false;
    }

    /**
     * Starts the mid-roll count over for a new stream and clears the playing flag.
     */
    public void setStreamIndex(int streamIndex) {
        midRollCount = 0;
        playing = false;
        this.streamIndex = streamIndex;
    }

    /**
     * The url argument is only logged; the request itself is built from fixed server, profile and
     * site-section values. A call made while a break is active builds no request and goes straight
     * to resumeMainContent, which also removes the active overlay.
     */
    public void playAdRequest(String url, boolean live, final AdType type) {
        if (!playing) {
            playing = true;

            Logger.info("AdvertisementManager", "Starting playing ads from " + url);

            // init the overlay to hold ad playback view
            VideoPlayer player = VideoPlayer.getInstance();
            FrameLayout videoContainer = player.getMainFunction();
            Context videoContext = videoContainer.getContext();
            // The overlay is built from the container's context, and its UI container becomes the
            // display base the SDK renders ad video into.
            adView = new PlayerOverlay(videoContext);
            adView.setBackgroundColor(Color.BLACK);
            adView.setLoaderVisible(true);

            // Each break gets a fresh context, so listeners added for earlier breaks stay on their
            // old contexts.
            adContext = adManager.newContext();

            // set the Activity instance on the adContext
            adContext.setActivity(activity);

            // register VideoDisplayBase
            adContext.registerVideoDisplayBase(adView.getUiContainer());

            // get constants from adContext instance
            constants = adContext.getConstants();

            // construct request config object
            AdRequestConfiguration requestConf = new AdRequestConfiguration(
                    // call config
                    "https://7b935.v.fwmrm.net/ad/p/1?",

                    // network id and profile id
                    "YOUR_FREEWHEEL_PROFILE",

                    // video play size
                    new Size(300, 300)
            );

            // site section
            SiteSectionConfiguration siteSection = new SiteSectionConfiguration(
                    // site section custom id
                    "YOUR_SITE_SECTION_ID",
                    // site section id type
                    IConstants.IdType.CUSTOM
            );
            requestConf.setSiteSectionConfiguration(siteSection);

            // video asset info
            VideoAssetConfiguration videoAsset = new VideoAssetConfiguration(
                    // video asset custom id
                    live ? getLiveStreamName() : "utopia_clip",
                    // video asset id type
                    IConstants.IdType.CUSTOM,
                    // duration
                    0,
                    // duration type
                    IConstants.VideoAssetDurationType.VARIABLE,
                    // if video is allowed autoplay or not
                    IConstants.VideoAssetAutoPlayType.ATTENDED);
            requestConf.setVideoAssetConfiguration(videoAsset);

            // temporal slot config for the requested roll type
            switch (type) {
                case PRE_ROLL:
                    requestConf.addSlotConfiguration(new TemporalSlotConfiguration(
                            "pre_slot",
                            constants.ADUNIT_PREROLL(),
                            0   // temporal position
                    ));
                    break;
                case MID_ROLL:
                    requestConf.addSlotConfiguration(new TemporalSlotConfiguration(
                            "mid_slot",
                            constants.ADUNIT_MIDROLL(),
                            5 // temporal position
                    ));
                    break;
                case POST_ROLL:
                    requestConf.addSlotConfiguration(new TemporalSlotConfiguration(
                            "post_slot",
                            constants.ADUNIT_POSTROLL(),
                            60 // temporal position
                    ));
                    break;
            }

            // show the overlay, listen for the response and submit the request
            showAdView();
            registerRequestListener();
            adContext.submitRequestWithConfiguration(requestConf, 5.0); // timeout
        } else {
            Logger.warn("AdvertisementManager", "Trying to play ad when ad video player was already active...");
            resumeMainContent();
        }
    }

    private String getLiveStreamName() {
        // For example, streamIndex 3 gives "stream_live_3", while 0 or 7 fall back to
        // "stream_live_1".
        switch (streamIndex) {
            case 1:
                return "stream_live_1";
            case 2:
                return "stream_live_2";
            case 3:
                return "stream_live_3";
            case 4:
                return "stream_live_4";
        }
        return "stream_live_1";
    }

    private void registerRequestListener() {
        adContext.addEventListener(constants.EVENT_REQUEST_COMPLETE(), new IEventListener() {
            @Override
            public void run(IEvent event) {
                String eventType = event.getType();
                // The success value is read as a string from the event data; Boolean.valueOf
                // treats "true" in any letter case as true and anything else as false.
                Boolean success = Boolean.valueOf(event.getData().get(constants.INFO_KEY_SUCCESS()).toString());
                if (constants != null) {
                    // Slots start only after a successful completion; any other outcome removes
                    // the overlay and ends the break.
                    if (constants.EVENT_REQUEST_COMPLETE().equals(eventType) && success) {
                        Logger.verbose("AdvertisementManager", "Request completed successfully");
                        playSlots();
                    }
                    else {
                        Logger.verbose("AdvertisementManager", "Request failed. Playing main content.");
                        resumeMainContent();
                    }
                }
            }
        });
    }

    /**
     * The overlay is detached from any earlier parent first, because addView throws when a view
     * already has a parent.
     */
    private void showAdView() {
        VideoPlayer.getInstance().setVisible(false);

        detachAdView();

        final FrameLayout videoContainer = VideoPlayer.getInstance().getMainFunction();
        videoContainer.addView(adView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoContainer.setVisibility(View.VISIBLE);
    }

    private void playSlots() {
        Logger.verbose("AdvertisementManager", "Playing preroll slots");

        // collect the available slots of all time position classes
        slots = new ArrayList<>();
        // Slots are queued as pre-roll, then mid-roll, then post-roll, so they play in that order.
        slots.addAll(adContext.getSlotsByTimePositionClass(IConstants.TimePositionClass.PREROLL));
        slots.addAll(adContext.getSlotsByTimePositionClass(IConstants.TimePositionClass.MIDROLL));
        slots.addAll(adContext.getSlotsByTimePositionClass(IConstants.TimePositionClass.POSTROLL));

        adContext.addEventListener(constants.EVENT_SLOT_STARTED(), new IEventListener() {
            @Override
            public void run(IEvent event) {
                final String slotCustomId = (String) event.getData().get(constants.INFO_KEY_SLOT_CUSTOM_ID());
                Logger.verbose("AdvertisementManager", "Started playing slot: " + slotCustomId);
            }
        });
        adContext.addEventListener(constants.EVENT_SLOT_ENDED(), new IEventListener() {
            @Override
            public void run(IEvent event) {
                final String slotCustomId = (String) event.getData().get(constants.INFO_KEY_SLOT_CUSTOM_ID());
                ISlot slot = adContext.getSlotByCustomId(slotCustomId);
                Logger.verbose("AdvertisementManager", "Completed playing slot: " + slotCustomId);
                if (slot == null) return;
                // Each finished slot triggers the next queued slot; an id the context no longer
                // knows stops the chain at that point.
                playNextSlot();
            }
        });


        adContext.addEventListener(constants.EVENT_REQUEST_CONTENT_VIDEO_PAUSE(), new IEventListener() {
            @Override
            public void run(IEvent event) {
                Logger.warn("AdvertisementManager", "EVENT_REQUEST_CONTENT_VIDEO_PAUSE");
            }
        });

        adContext.addEventListener(constants.EVENT_REQUEST_CONTENT_VIDEO_RESUME(), new IEventListener() {
            @Override
            public void run(IEvent event) {
                Logger.warn("AdvertisementManager", "EVENT_REQUEST_CONTENT_VIDEO_RESUME");
                // A resume request from the SDK ends the break right away, even if slots are still
                // queued.
                resumeMainContent();
            }
        });

        // The loader is hidden once the response is in and the slots are queued.
        adView.setLoaderVisible(false);

        startSlots();
    }

    private void startSlots() {
        playNextSlot();
    }

    /**
     * Each call plays one slot, and the slot-ended listener calls back for the next one; an empty
     * or absent queue ends the break.
     */
    private void playNextSlot() {
        if (slots != null) {
            if (slots.size() > 0) {
                ISlot slot = slots.remove(0);
                Logger.verbose("AdvertisementManager", "Playing ad slot: " + slot.getCustomId());
                slot.play();
            } else {
                Logger.verbose("AdvertisementManager", "Finished all ad slots. Starting main content.");
                resumeMainContent();
            }
        } else {
            resumeMainContent();
        }
    }

    /**
     * The container is hidden only if the overlay was its last child. This is the single exit from
     * ad mode: it clears playing and posts an AdsFinishedEvent.
     */
    private void resumeMainContent() {
        FrameLayout videoContainer = VideoPlayer.getInstance().getMainFunction();
        videoContainer.removeView(adView);
        if (videoContainer.getChildCount() == 0) {
            videoContainer.setVisibility(View.GONE);
        }

        VideoPlayer player = VideoPlayer.getInstance();
        player.setVisible(true);

        if (adView != null) {
            adView.setLoaderVisible(false);
            adView = null;
        }

        playing = false;

        // rollType holds whatever the most recent play method set.
        BusProvider.getBus().post(new AdsFinishedEvent(rollType));
    }

    private void detachAdView() {
        // Expects adView to be set; showAdView calls this only after playAdRequest has created the
        // overlay.
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent != null) {
            parent.removeView(adView);
        }
    }

    /**
     * A video flagged NoAd never gets ads. Otherwise the user's availability picks a config
     * string, and only "true" in any letter case enables ads. No user, or an availability outside
     * the three cases, allows ads.
     */
    public boolean shouldPlayAds(Video video) {
        if (video.NoAd)
            return false;

        GigyaUser user = UserManager.getInstance().getUser();
        if (user != null) {
            switch (user.availability) {
                case anonymous:
                    return Boolean.parseBoolean(ConfigManager.getInstance().getString("NoPassportEnableAds"));
                case free:
                    return Boolean.parseBoolean(ConfigManager.getInstance().getString("RegistredPassportEnableAds"));
                case premium:
                    return Boolean.parseBoolean(ConfigManager.getInstance().getString("PayedPassportEnableAds"));
            }
        }
        return true;
    }

    // ---------------------------------------------------------------

    public boolean isPreRollEnabled() {
        // Requires both the availability's ads flag and its pre-roll flag to parse as true. Unlike
        // shouldPlayAds, an unlisted availability gives false; with no user, the answer is true.
        GigyaUser user = UserManager.getInstance().getUser();
        if (user != null) {
            switch (user.availability) {
                case anonymous:
                    return Boolean.parseBoolean(ConfigManager.getInstance().getString("NoPassportEnableAds"))
                            && Boolean.parseBoolean(ConfigManager.getInstance().getString("NoPassportEnablePreRoll"));
                case free:
                    return Boolean.parseBoolean(ConfigManager.getInstance().getString("RegistredPassportEnableAds"))
                            && Boolean.parseBoolean(ConfigManager.getInstance().getString("RegistredPassportEnablePreRoll"));
                case premium:
                    return Boolean.parseBoolean(ConfigManager.getInstance().getString("PayedPassportEnableAds"))
                            && Boolean.parseBoolean(ConfigManager.getInstance().getString("PayedPassportEnablePreRoll"));
                default:
                    return false;
            }
        }
        return true;
    }

    public void playPreRoll() {
        rollType = 1;
        // Live pre-roll URLs substitute a duration of 0.
        playAdRequest(buildAdUrl("LiveAdVastURLPreRoll", 0), true, AdType.PRE_ROLL);
    }

    public boolean isPreRollAvailable() {
        return preRollAvailable;
    }

    public void playVodPreRoll() {
        // Plays only when the loaded playlist had a break at 0 s; the empty URL is only logged.
        if (isPreRollAvailable()) {
            rollType = 1;
            Logger.info("AdvertisementManager", "Playing VOD pre roll");
            playAdRequest("", false, AdType.PRE_ROLL);
        }
    }

    // ------------------------------------------------------------

    // position in milliseconds
    public boolean shouldPlayMidRoll(long position, long lastSpotPosition) {
        // check if limit is reached
        if (isMidRollEnabled()) {
            int limit = ConfigManager.getInstance().getInt("LiveAdFrequencyMinutes");
            // For example, with a limit of 10 minutes the threshold is 600,000 ms; a position of
            // 1,200,000 and a last spot at 500,000 differ by 700,000, so the method returns true,
            // while a difference of exactly 600,000 returns false.
            if (position - lastSpotPosition > TimeUnit.MINUTES.toMillis(limit))
                return true;
        }

        return false;
    }

    private boolean isMidRollEnabled() {
        // Same rule shape as isPreRollEnabled, but it reads the mid-roll flags.
        GigyaUser user = UserManager.getInstance().getUser();
        if (user != null) {
            switch (user.availability) {
                case anonymous:
                    return Boolean.parseBoolean(ConfigManager.getInstance().getString("NoPassportEnableAds"))
                            && Boolean.parseBoolean(ConfigManager.getInstance().getString("NoPassportEnableMidRoll"));
                case free:
                    return Boolean.parseBoolean(ConfigManager.getInstance().getString("RegistredPassportEnableAds"))
                            && Boolean.parseBoolean(ConfigManager.getInstance().getString("RegistredPassportEnableMidRoll"));
                case premium:
                    return Boolean.parseBoolean(ConfigManager.getInstance().getString("PayedPassportEnableAds"))
                            && Boolean.parseBoolean(ConfigManager.getInstance().getString("PayedPassportEnableMidRoll"));
                default:
                    return false;
            }
        }
        return true;
    }

    public void playMidRoll() {
        // The count is incremented before the URL is built, so the first mid-roll substitutes 1.
        midRollCount++;
        rollType = 2;
        playAdRequest(buildAdUrl("LiveAdVastURLMidRoll", 0), true, AdType.MID_ROLL);
    }

    // vod

    private AdPlaylistRecord findPlaylistRecord(int position) {
        // Walks the ascending list and keeps the last record that starts at or before position, in
        // seconds, then returns it only if it has not been played. For example, with records at
        // 300 and 900, position 600 returns the 300 record; after it has played, the result is
        // null until position reaches 900. Any position before the first start returns null.
        AdPlaylistRecord result = null;
        for (AdPlaylistRecord item : playlist) {
            if (item.mStartTimeInSeconds <= position)
                result = item;
            else
                break;
        }
        if (result != null && !result.mPlayed)
            return result;
        return null;
    }

    public boolean hasMidRollAt(int position) {
        return findPlaylistRecord(position) != null;
    }

    public void playVodMidRoll(int position) {
        rollType = 2;
        Logger.info("AdvertisementManager", "Playing VOD mid roll");
        AdPlaylistRecord item = findPlaylistRecord(position);
        // Expects hasMidRollAt(position) to be true. Marking the record played before the request
        // makes later checks at the same position return false.
        item.mPlayed = true;
        playAdRequest(item.mUrl, false, AdType.MID_ROLL);
    }

    public boolean isPostRollAvailable() {
        return postRollAvailable;
    }

    public void playVodPostRoll() {
        // Plays only when the playlist had a break at Integer.MAX_VALUE.
        if (isPostRollAvailable()) {
            rollType = 3;
            Logger.info("AdvertisementManager", "Playing VOD post roll");
            playAdRequest("", false, AdType.POST_ROLL);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        // Passes the pause state to the SDK context; adView is checked only for logging.
        if (adContext != null) {
            adContext.setActivityState(IConstants.ActivityState.PAUSED);
        }
        if (adView != null) {
            Logger.info("AdvertisementManager", "Pause");
        }
    }

    public void resume() {
        if (adContext != null) {
            adContext.setActivityState(IConstants.ActivityState.RESUMED);
        }
        if (adView != null) {
            Logger.info("AdvertisementManager", "Resume");
        }
    }

    // -------------------------------------------------

    private String buildAdUrl(final String configKey, final int duration) {
        // Substitutes each placeholder token found in the config template; a token the template
        // lacks leaves it unchanged. Needs a non-null user, and a null userID becomes the literal
        // "unkown".
        String url = ConfigManager.getInstance().getString(configKey);

        GigyaUser usr = UserManager.getInstance().getUser();
        String uid = usr.userID == null ? "unkown" : usr.userID;

        url = url.replace("[placeholder_tealiumid]", TealiumEx.getUUID());
        url = url.replace("[placeholder_midroll_count]", Integer.toString(midRollCount));
        url = url.replace("[placeholder_random]", Integer.toString(RandomUtils.randomInt(0, 10000)));
        url = url.replace("[placeholder_platformkey]", "android");
        url = url.replace("[placeholder_userid]", uid);
        url = url.replace("[placeholder_streamkey]", StreamSession.getInstance().getStreamKey());
        url = url.replace("[placeholder_duration]", String.valueOf(duration));

        return url;
    }

    public void loadPlaylist(final int duration) {
        int minLimit = ConfigManager.getInstance().getInt("VODAdPlaylistLongMinutes");

        final String url;
        // duration is in seconds, and duration / 60 gives whole minutes. For example, with a limit
        // of 30, 1,799 s gives 29 and picks the short URL, while 1,800 s gives 30 and picks the
        // long one.
        if (duration / 60 >= minLimit)
            url = buildAdUrl("VODAdPlaylistURLLong", duration);
        else
            url = buildAdUrl("VODAdPlaylistURLShort", duration);

        // The fetch and parse run on a new thread; the loaded event is then posted on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info("AdvertisementManager", "Loading ads play list for duration " + duration + " from " + url);

                List<AdPlaylistRecord> data = fetchPlaylist(url);

                // A start of 0 sets the pre-roll flag, Integer.MAX_VALUE sets the post-roll flag,
                // and anything else is appended as a mid-roll. Records accumulate across loads
                // until reset clears the list.
                for (AdPlaylistRecord item : data) {
                    if (item.mStartTimeInSeconds == 0)
                        preRollAvailable = true;
                    else if (item.mStartTimeInSeconds == Integer.MAX_VALUE)
                        postRollAvailable = true;
                    else
                        playlist.add(item);
                }
                Logger.info("AdvertisementManager", "Ads play list loaded. pre " + preRollAvailable + " mid " + playlist.size() + " post " + postRollAvailable);

                if (activity != null) {
                    try {
                        // UI work and the bus post run on the main thread. An AdPlaylistLoadedEvent is
                        // posted even when loading failed and the list is empty.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adView != null)
                                    adView.setLoaderVisible(false);
                                BusProvider.getBus().post(new AdPlaylistLoadedEvent());
                            }
                        });
                    } catch (Exception ex) { }
                }
            }
        }).start();
    }

    /**
     * Uses a 10 s read timeout and a 15 s connect timeout. Any exception returns an empty list,
     * including the IOException that getInputStream throws on an HTTP error status. WebServer
     * responses are cleared only after the stream has opened.
     */
    private List<AdPlaylistRecord> fetchPlaylist(String urlString) {
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        List < AdPlaylistRecord > result;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.connect();

            inputStream = connection.getInputStream();
            // clear responses
            WebServer.getInstance().clearResponses();

            result = VmapParser.parse(inputStream);

        } catch (Exception ex) {
            Logger.error("AdvertisementManager", "Unable to load ads play list", ex);
            result = new ArrayList<>();
        } finally {
            // The stream and the connection are released on every path, and errors from closing
            // are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) { }
            }
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }
}
