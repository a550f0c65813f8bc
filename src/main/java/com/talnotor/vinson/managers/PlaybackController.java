/*
 * Drives channel and clip playback and keeps the state around it. initialize loads the channel
 * list, and the first successful load adds the 360 channels before starting a background loop that
 * refreshes channels and tokens. Live or catch-up playback runs from playChannel, playFromTime or
 * resume through loadChannelStream to loadStream. loadStream fetches a token into StreamSession,
 * stores the stream URL and posts StreamReadyEvent. Clips take the same route through startVideo.
 * onPlaybackStarted plays that URL and sends start analytics, while pause, stop and
 * loadChannelStream close a run through trackPlaybackEnd using the shared timing fields.
 */
package com.talnotor.vinson.managers;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.common.base.util.ListUtils;
import com.squareup.otto.Subscribe;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.holders.TokenRefreshedEvent;
import com.talnotor.vinson.network.ApiClient;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.holders.NoStreamsEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.DeepLinkEvent;
import com.talnotor.vinson.holders.ChannelsUpdatedEvent;
import com.talnotor.vinson.holders.ChannelsReadyEvent;
import com.talnotor.vinson.holders.TokenRefusedEvent;
import com.talnotor.vinson.holders.PauseEvent;
import com.talnotor.vinson.holders.PlayInfoEvent;
import com.talnotor.vinson.holders.StreamReadyEvent;
import com.talnotor.vinson.holders.RequestFailedEvent;
import com.talnotor.vinson.holders.RelatedVideosEvent;
import com.talnotor.vinson.holders.PlayVodInfoEvent;
import com.talnotor.vinson.pojo.ApiResponse;
import com.talnotor.vinson.pojo.Availability;
import com.talnotor.vinson.pojo.Channel;
import com.talnotor.vinson.pojo.ChannelList;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.pojo.VideoCategory;
import com.talnotor.vinson.pojo.utopia.GetToken;
import com.talnotor.vinson.pojo.utopia.UtopiaChannel;
import com.talnotor.vinson.pojo.utopia.UtopiaChannels;
import com.talnotor.vinson.util.ChannelStore;

import java.util.Calendar;
import java.util.Map;

public class PlaybackController {

    private static PlaybackController instance;
    /**
     * Set in initialize; the network calls below need initialize to have run first.
     */
    private ApiClient apiClient;
    /**
     * Seconds allowed since lastUpdateTime before the update loop asks for a channel refresh.
     */
    private int updateIntervalSeconds;
    private ChannelStore channelStore;
    private TokenRenewListener tokenListener;
    private Handler handler;
    /**
     * Wall-clock ms of the last non-empty channel load.
     */
    private long lastUpdateTime;
    /**
     * Position in ms accumulated up to the last pause; getPlaybackPosition adds the running time
     * on top.
     */
    private long playbackPositionMs;
    /**
     * Long.MAX_VALUE stands for no limit when the config value is 0.
     */
    private long maxWatchTimeMs;
    private Thread updateThread;
    /**
     * Seconds the update loop sleeps between checks; volatile because stop writes it from another
     * thread.
     */
    private volatile int waitSeconds;
    private volatile boolean running;
    /**
     * Monitor the update loop waits on; stop notifies it to wake the loop early.
     */
    private final Object lock = new Object();
    private boolean isClip;
    private boolean inPlaylist;
    private boolean isLive;
    private boolean isPlaying;
    /**
     * Whole seconds watched since the last end event; pause and trackPlaybackEnd add to it.
     */
    private long watchedSeconds;
    /**
     * Ms when the current run started or resumed; 0 makes trackPlaybackEnd skip the watched-time
     * report.
     */
    private long startTime;
    /**
     * Ms base for getPlaybackPosition and getCurrentTimestamp, set when playback starts or a
     * channel stream is resumed.
     */
    private long playStartTime;
    private String streamType;
    /**
     * One-shot flag: while set, the next trackPlaybackEnd call only clears it and returns.
     */
    private boolean suppressEndEvent;
    private String mediaUrl;
    /**
     * Stream start as a server timestamp in seconds; getCurrentTimestamp adds elapsed seconds to
     * it.
     */
    private long serverTimeOffset;
    private int channelId;
    private Video currentVideo;
    private VideoCategory playlist;
    private int playlistIndex = 0;
    /**
     * Set when a clip ends and cleared on playback start; resume then restarts the clip only when
     * given a Bundle.
     */
    private boolean pendingRestart;
    /**
     * Stream time in seconds saved by pause for live or catch-up, used by resume to reload from
     * that point.
     */
    private long resumePosition;

    /**
     * Created on first call rather than at class load.
     */
    public static PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    /**
     * The Handler is bound to the Looper of the thread that first calls getInstance; the update
     * loop posts refreshChannels to it.
     */
    private PlaybackController() {
        handler = new Handler();
        tokenListener = new TokenRenewListener();
    }

    /**
     * Channel reloads that follow a token refresh come through this listener, so they happen only
     * while it is registered.
     */
    public void register() {
        if (tokenListener == null) {
            tokenListener = new TokenRenewListener();
        }
        BusProvider.getBus().register(tokenListener);
    }

    public void unregister() {
        if (tokenListener != null) {
            BusProvider.getBus().unregister(tokenListener);
        }
    }

    /**
     * apiClient must be set before loadChannels, which calls it; the load itself finishes later in
     * its callback.
     */
    public void initialize() {
        apiClient = VinsonApp.getInstance().getDataManager();
        updateIntervalSeconds = ConfigManager.getInstance().refreshInterval;
        channelStore = new ChannelStore();
        loadChannels(true);
        // The update loop checks every 180 s; stop changes this to 61 when waking the loop.
        waitSeconds = 180;
        startTime = 0;
        isPlaying = false;

        // The saved offset is in whole seconds: 75 restores 75,000 ms.
        playbackPositionMs = (long) AppPreferences.getInstance().getSavedVodOffset() * 1000;

        Availability.MyAvailability userAvail = UserManager.getInstance().getUser().availability;
        // The watch limit depends on the user's availability: anonymous, free and any other value
        // each read their own minutes key. The cast makes the multiplication long, so 30 minutes
        // gives 1,800,000 ms without int overflow, and 0 means no limit.
        if (userAvail == Availability.MyAvailability.anonymous) {
            maxWatchTimeMs = (long) ConfigManager.getInstance().getInt("NoPassportWatchLiveMinutes") * 60 * 1000;
            if (maxWatchTimeMs == 0) {
                maxWatchTimeMs = Long.MAX_VALUE;
            }
        } else {
            if (UserManager.getInstance().getUser().availability == Availability.MyAvailability.free) {
                maxWatchTimeMs = (long) ConfigManager.getInstance().getInt("RegistredPassportWatchLiveMinutes") * 60 * 1000;
                if (maxWatchTimeMs == 0) {
                    maxWatchTimeMs = Long.MAX_VALUE;
                }
            } else {
                maxWatchTimeMs = (long) ConfigManager.getInstance().getInt("PayedPassportWatchLiveMinutes") * 60 * 1000;
                if (maxWatchTimeMs == 0) {
                    maxWatchTimeMs = Long.MAX_VALUE;
                }
            }
        }
    }

    public void stop() {
        // Clearing suppressEndEvent first stops a pending skip from swallowing this end event; the
        // event is still skipped if nothing is playing.
        suppressEndEvent = false;
        trackPlaybackEnd(true);
        running = false;

        synchronized (lock) {
            // running is cleared before the notify, so the woken loop sees false and exits instead
            // of running another check.
            waitSeconds = 61;
            lock.notifyAll();
        }

        // Read while isPlaying is still true, so the current run is included. It is stored as
        // whole seconds, so 12,345 ms saves 12.
        playbackPositionMs = getPlaybackPosition();
        AppPreferences.getInstance().saveVodOffset((int) (playbackPositionMs / 1000));
        isPlaying = false;
    }

    /**
     * Logged-in users refresh their token first, and the channel reload then arrives through
     * TokenRenewListener when a TokenRefreshedEvent is posted. Other users reload directly.
     */
    public void refreshChannels() {
        if (UserManager.getInstance().getUser().isLoggedIn()) {
            UserManager.getInstance().refreshToken();
        } else {
            loadChannels(false);
        }
    }

    /**
     * Channels are merged by ID into the store: new ones are added, known ones are updated, and
     * the store is then re-sorted. initialLoad also chains the 360 channel load, and it is the
     * only case in which a failure is reported.
     */
    public void loadChannels(final boolean initialLoad) {
        apiClient.getChannelsWithStreams(new Response.Listener<ApiResponse<ChannelList>>() {
            @Override
            public void onResponse(ApiResponse<ChannelList> response) {
                ChannelList receivedChannels = response.ResponseObject;
                // An empty answer changes nothing, not even lastUpdateTime, so the update loop
                // keeps asking for a refresh on later checks.
                if (receivedChannels.Channels.isEmpty()) {
                    return;
                }
                for (Channel received : receivedChannels.Channels) {
                    Channel existing = channelStore.getChannel(received.ID);
                    if (existing == null) {
                        channelStore.addChannel(received);
                    } else {
                        existing.merge(received);
                    }
                }
                channelStore.sortChannels();
                BusProvider.getBus().post(new ChannelsUpdatedEvent());
                if (initialLoad) {
                    load360Channels();
                }
                lastUpdateTime = System.currentTimeMillis();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (initialLoad) {
                    BusProvider.getBus().post(new RequestFailedEvent(error));
                }
            }
        });
    }

    /**
     * Adds only channels whose type starts with "360", numbered from position 360 upward. The
     * third one gets 362. The update thread starts only after this succeeds; a null list is
     * reported as RequestFailedEvent(null).
     */
    private void load360Channels() {
        apiClient.getChannels(new Response.Listener<UtopiaChannels>() {
            @Override
            public void onResponse(UtopiaChannels channelList) {
                if (channelList != null && channelList.channels != null) {
                    int pos = 360;
                    for (UtopiaChannel remoteChannel : channelList.channels) {
                        if (remoteChannel.type.startsWith("360")) {
                            Channel ch = new Channel(remoteChannel);
                            ch.Position = pos;
                            channelStore.addChannel(ch);
                            pos++;
                        }
                    }
                    // Runs even when no channel type starts with "360".
                    startChannelUpdates();
                } else {
                    BusProvider.getBus().post(new RequestFailedEvent(null));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BusProvider.getBus().post(new RequestFailedEvent(error));
            }
        });
    }

    protected void startChannelUpdates() {
        running = true;
        startUpdateThread();
        BusProvider.getBus().post(new ChannelsReadyEvent());
    }

    /**
     * Starts another loop thread, which exits only after running is cleared, as stop does.
     */
    public void resumeUpdates() {
        running = true;
        startUpdateThread();
    }

    /**
     * Plays the first playable channel in store order. If none is playable, NoStreamsEvent carries
     * true only when no channel is even available.
     */
    public void playFirstAvailable() {
        boolean allNotAvailable = true;
        boolean played = false;

        for (Channel ch : channelStore.getChannels()) {
            if (ch.isPlayable()) {
                playChannel(ch.ID, null);
                played = true;
                break;
            } else if (ch.isAvailable()) {
                allNotAvailable = false;
            }
        }

        // Example: with one unavailable channel and one that is available but unplayable,
        // allNotAvailable ends false and NoStreamsEvent(false) is posted.
        if (!played) {
            BusProvider.getBus().post(new NoStreamsEvent(allNotAvailable));
        }
    }

    public void reset() {
        // The store is emptied after stop, so channels must be loaded again before a channel can
        // play.
        stop();
        channelStore = new ChannelStore();
    }

    /**
     * Each pass waits up to waitSeconds, or less if notified. It then checks whether the channel
     * list is older than the interval, whether the user's token is due and whether the stream
     * token is still valid. Only the channel refresh is handed to the Handler's thread; the token
     * calls run on this thread.
     */
    private void startUpdateThread() {
        updateThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (running) {
                        synchronized (lock) {
                            lock.wait(waitSeconds * 1000);
                        }
                        if (running) {
                            Logger.info("Channels", "check update needed");
                            // Example: with an interval of 300 and a last load 310 s ago, 310 >
                            // 300 triggers a refresh; at exactly 300 the loop waits for the next
                            // pass.
                            long elapsed = (System.currentTimeMillis() - lastUpdateTime) / 1000;
                            if (elapsed > updateIntervalSeconds) {
                                Logger.info("Channels", "should update now");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshChannels();
                                    }
                                });
                            }

                            long nowSeconds = System.currentTimeMillis() / 1000;
                            // refreshTokenWhen is compared as Unix seconds.
                            if (nowSeconds > UserManager.getInstance().getUser().refreshTokenWhen) {
                                UserManager.getInstance().refreshToken();
                            }

                            validateToken();
                        }
                    }
                    Logger.verbose("Channels", "thread stopped");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        updateThread.start();
    }

    public ChannelStore getChannelStore() {
        return channelStore;
    }

    /**
     * Example: 60,000 ms stored and playing for the last 5,000 ms returns 65,000.
     */
    public long getPlaybackPosition() {
        long pos = playbackPositionMs;
        if (isPlaying) {
            pos += System.currentTimeMillis() - playStartTime;
        }
        return pos;
    }

    public long getMaxWatchTime() {
        return maxWatchTimeMs;
    }

    public void playChannel(int epgChannelId, Bundle args) {
        AdvertisementManager.getInstance().setStreamIndex(epgChannelId);
        channelId = epgChannelId;
        // serverTimeOffset becomes the current server time, and 0 picks the live branch of
        // loadChannelStream, so the stream starts at now.
        serverTimeOffset = VinsonApp.getInstance().getDataManager().getServerTime();
        loadChannelStream(0);
    }

    /**
     * A positive startTimestamp plays as catch-up; 0 takes the live branch with an offset of 0.
     */
    public void playFromTime(long startTimestamp, Bundle args) {
        serverTimeOffset = startTimestamp;
        loadChannelStream(startTimestamp);
    }

    public void togglePlayback(Bundle args) {
        // Chooses by isPlaying, which onPlaybackStarted sets and pause clears.
        if (isPlaying) {
            pause(args);
        } else {
            resume(args);
        }
    }

    public void pause(Bundle args) {
        VideoPlayer.getInstance().pause();

        if (!isClip()) {
            // Taken from serverTimeOffset plus the seconds since playStartTime.
            resumePosition = getCurrentTimestamp();
        }

        if (isClip) {
            if (currentVideo != null) {
                Analytics.getInstance().trackPlayback(StreamSession.getInstance().getStreamKey(), "clip", 1,
                        VideoPlayer.getInstance().getPosition(), VideoPlayer.getInstance().getDuration());
            }
        } else if (getCurrentChannel() != null) {
            Analytics.getInstance().trackPlayback(StreamSession.getInstance().getStreamKey(),
                    isLive ? "live" : "catchup", 3, 0, 0);
        }

        isPlaying = false;
        watchedSeconds += (System.currentTimeMillis() - startTime) / 1000;
        // Set so the next trackPlaybackEnd call is skipped once; the watched time was just added
        // above.
        suppressEndEvent = true;

        // playbackPositionMs grows by the time since playStartTime; while playStartTime is still
        // 0, nothing is added.
        if (playStartTime > 0) {
            long now = System.currentTimeMillis();
            long delta = now - playStartTime;
            playbackPositionMs += delta;
        }

        BusProvider.getBus().post(new PauseEvent());
    }

    public void resume(Bundle streamToken) {
        startTime = System.currentTimeMillis();

        // For an ended clip, a non-null Bundle restarts it from the start and a null Bundle does
        // nothing more. Otherwise the player is resynced and the play state posted. Channels
        // reload from resumePosition unless an ad is playing; a positive resumePosition gives
        // catch-up and 0 gives live.
        if (isClip) {
            if (pendingRestart && streamToken != null) {
                startVideo(currentVideo, null);
            } else {
                if (!pendingRestart) {
                    if (currentVideo != null) {
                        Analytics.getInstance().trackPlayback(StreamSession.getInstance().getStreamKey(), "clip", 4,
                                VideoPlayer.getInstance().getPosition(), VideoPlayer.getInstance().getDuration());
                    }
                    VideoPlayer.getInstance().resync();
                    suppressEndEvent = false;
                    isPlaying = true;
                    postPlayerState();
                }
            }
        } else {
            if (!AdvertisementManager.getInstance().isPlaying()) {
                playStartTime = System.currentTimeMillis();
                loadChannelStream(resumePosition);
            }
        }
    }

    public void seekToLive() {
        if (!isClip) {
            // Reloads from serverTimeOffset plus the seconds since playStartTime; clips are left
            // alone.
            loadChannelStream(getCurrentTimestamp());
        }
    }

    /**
     * Does nothing outside a playlist; the playlist chooses the next index.
     */
    public void playNextVideo() {
        if (inPlaylist) {
            int next = playlist.getNextIndex(playlistIndex);
            // -1 means there is no next entry; nothing is played and the index stays.
            if (next != -1) {
                playlistIndex = next;
                startVideo(playlist.Videos.get(playlistIndex), null);
            }
        }
    }

    /**
     * Mirrors playNextVideo, stepping back through getPreviousIndex.
     */
    public void playPreviousVideo() {
        if (inPlaylist) {
            int previous = playlist.getPreviousIndex(playlistIndex);
            if (previous != -1) {
                playlistIndex = previous;
                startVideo(playlist.Videos.get(playlistIndex), null);
            }
        }
    }

    /**
     * pendingRestart lets resume restart this clip. If the playlist has a further entry, it is
     * kept for advancePlaylist; otherwise the playlist state is cleared and RelatedVideosEvent is
     * posted.
     */
    public void onVideoEnded() {
        trackPlaybackEnd(false);
        pendingRestart = true;
        isPlaying = false;

        if (!inPlaylist || !playlist.hasNext(playlistIndex)) {
            inPlaylist = false;
            playlistIndex = 0;
            playlist = null;
            BusProvider.getBus().post(new RelatedVideosEvent());
        }
    }

    public void advancePlaylist() {
        if (inPlaylist && playlist.hasNext(playlistIndex)) {
            playlistIndex = playlist.getNextIndex(playlistIndex);
            startVideo(playlist.Videos.get(playlistIndex), null);
        }
    }

    public void playVideo(Video video, Bundle args) {
        // A single video drops any playlist, so hasNext and hasPrevious report false for it.
        inPlaylist = false;
        playlist = null;
        playlistIndex = 0;
        startVideo(video, args);
    }

    private void startVideo(Video video, Bundle args) {
        // Closes tracking of what played before. It then changes the stream key, which also clears
        // the old token, and asks loadStream for a fresh token with the video's key. video must be
        // non-null.
        trackPlaybackEnd(false);
        currentVideo = video;
        StreamSession.getInstance().setStreamKey(currentVideo.StreamKey);
        loadStream(true, null);
    }

    public void loadVideo(String streamKey, final boolean shouldPlay) {
        apiClient.getVideo(new Response.Listener<ApiResponse<Video>>() {
            @Override
            public void onResponse(ApiResponse<Video> response) {
                // DeepLinkEvent is posted in every case, after playback was requested; broken is
                // true for a null video or a failed request.
                boolean broken = false;
                if (response.ResponseObject != null) {
                    playVideo(response.ResponseObject, null);
                } else {
                    broken = true;
                }
                BusProvider.getBus().post(new DeepLinkEvent(shouldPlay, broken));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BusProvider.getBus().post(new DeepLinkEvent(shouldPlay, true));
            }
        }, streamKey);
    }

    public void playPlaylist(VideoCategory category, int startIndex) {
        // startIndex must be a valid index into category.Videos.
        inPlaylist = true;
        playlist = category;
        playlistIndex = startIndex;
        startVideo(playlist.Videos.get(playlistIndex), null);
    }

    public void playStream(String url, Bundle args) {
        // Clip mode is set before the URL is stored, so StreamReadyEvent listeners already see
        // isClip as true.
        isClip = true;
        setStreamUrl(url);
    }

    private void trackPlaybackEnd(boolean clearStart) {
        // Returns early for a pending skip or when not playing. The label comes from the clip name
        // or the current channel name, and watched time is sent only when a label exists and
        // startTime is set. Example: 10 s already counted plus a run started 42,500 ms ago gives
        // 52, sent as watchedseconds.
        if (suppressEndEvent) {
            suppressEndEvent = false;
            return;
        }

        if (!isPlaying) {
            return;
        }

        Map<String, String> data = ListUtils.newMap();
        data.put("video.end", "video.end");
        data.put("action", "video-end");
        data.put("streamkey", StreamSession.getInstance().getStreamKey());

        String label = null;
        if (isClip) {
            if (currentVideo != null) {
                data.put("content.type", "clip");
                label = currentVideo.DisplayName;
                Analytics.getInstance().trackPlayback(StreamSession.getInstance().getStreamKey(), "clip", 3,
                        VideoPlayer.getInstance().getPosition(), VideoPlayer.getInstance().getDuration());
            }
        } else if (getCurrentChannel() != null) {
            data.put("content.type", "live");
            label = getCurrentChannel().Name;
            Analytics.getInstance().trackPlayback(StreamSession.getInstance().getStreamKey(),
                    isLive ? "live" : "catchup", 3, 0, 0);
        }

        if (label != null && startTime > 0) {
            long now = System.currentTimeMillis();
            watchedSeconds += (now - startTime) / 1000;
            Logger.info("Track", "End: " + Long.toString(watchedSeconds));
            if (watchedSeconds > 0) {
                data.put("watchedseconds", Long.toString(watchedSeconds));
                Analytics.getInstance().track("videoend", "video-end", label, data);
            }
            // Reset even when nothing was sent; only stop also clears startTime.
            watchedSeconds = 0;
            if (clearStart) {
                startTime = 0;
            }
        }
    }

    /**
     * Clips always fetch a token. Channel streams fetch one unless LoginDisabled is set, and then
     * the baseUrl is used as it is. When direct is false, args must hold "baseUrl".
     */
    private void loadStream(final boolean direct, final Bundle args) {
        if (direct || !ConfigManager.getBoolean("LoginDisabled")) {
            apiClient.getToken(new Response.Listener<GetToken>() {
                @Override
                public void onResponse(GetToken response) {
                    if (response.success) {
                        // The token is stored before the URL is set, so it is in place when
                        // StreamReadyEvent is posted.
                        StreamSession.getInstance().setToken(response.token);
                        if (direct) {
                            playStream(response.url, null);
                        } else {
                            String baseUrl = args.getString("baseUrl");
                            setStreamUrl(baseUrl);
                        }
                    } else {
                        // The server's message comes first, else the localized general token
                        // error.
                        String errMsg = response.message != null ? response.message :
                                LanguageManager.getInstance().getValue("general_token_error");
                        BusProvider.getBus().post(new TokenRefusedEvent(errMsg));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    BusProvider.getBus().post(new TokenRefusedEvent(LanguageManager.getInstance().getValue("general_token_error")));
                }
            }, StreamSession.getInstance().getStreamKey(), UserManager.getInstance().getUser().longLivedAuthToken);
        } else {
            String baseUrl = args.getString("baseUrl");
            setStreamUrl(baseUrl);
        }
    }

    private void validateToken() {
        if (ConfigManager.getBoolean("LoginDisabled")) {
            return;
        }

        Logger.info("Channels", "should validate now");
        String key = StreamSession.getInstance().getStreamKey();
        String token = StreamSession.getInstance().getToken();
        // Only a playing stream with both a key and a token is checked; a successful answer needs
        // no action.
        if (!isPlaying || key == null || token == null) {
            return;
        }

        apiClient.validateToken(new Response.Listener<GetToken>() {
            @Override
            public void onResponse(GetToken response) {
                if (!response.success) {
                    String errMsg = response.message != null ? response.message :
                            LanguageManager.getInstance().getValue("general_token_error");
                    BusProvider.getBus().post(new TokenRefusedEvent(errMsg));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BusProvider.getBus().post(new TokenRefusedEvent(LanguageManager.getInstance().getValue("general_token_error")));
            }
        }, key, token);
    }

    private void loadChannelStream(long startTimestamp) {
        // Any previous run is closed, and channel mode replaces clip and playlist state. Nothing
        // happens when the channel is not in the store. The channel's first stream is always used.
        trackPlaybackEnd(false);
        isClip = false;
        inPlaylist = false;
        playlistIndex = 0;
        playlist = null;

        if (channelStore != null && channelStore.getChannel(channelId) != null) {
            String url = channelStore.getChannel(channelId).Streams.get(0).Url;

            // A positive start is catch-up from that time; 0 or less keeps serverTimeOffset and
            // plays live.
            if (startTimestamp > 0) {
                isLive = false;
                serverTimeOffset = startTimestamp;
            } else {
                startTimestamp = serverTimeOffset;
                isLive = true;
            }

            streamType = channelStore.getChannel(channelId).Streams.get(0).ConfigValue.Type;

            // External streams take the URL as it is. Other streams get the start time appended
            // with "&", so their URL must already have a query.
            if (!isExternalStream()) {
                long tsMs = startTimestamp * 1000;
                // Subtracting the local zone offset makes the local-time formatter print UTC: the
                // result is the UTC date and time as 14 digits followed by three zeros.
                String formatted = DateFormat.format("yyyyMMddkkmmss000",
                        tsMs - Calendar.getInstance().getTimeZone().getOffset(tsMs)).toString();
                url = url + "&starttimestamp=" + formatted;
            }

            // Setting the key clears the old token, so loadStream works with a fresh token or
            // none.
            StreamSession.getInstance().setStreamKey(channelStore.getChannel(channelId).Streams.get(0).ConfigValue.Key);

            Bundle params = new Bundle(1);
            params.putString("baseUrl", url);
            loadStream(false, params);
        }
    }

    public void onPlaybackStarted() {
        // Requires currentVideo for clips, or the channel in the store for live. Both start times
        // are reset here, and isPlaying is set only after the player starts and the state is
        // posted.
        pendingRestart = false;
        playStartTime = System.currentTimeMillis();
        startTime = System.currentTimeMillis();

        Map<String, String> data = ListUtils.newMap();
        data.put("video.start", "video.start");
        data.put("action", "video-start");

        String label;
        if (isClip) {
            data.put("content.type", "clip");
            data.put("streamkey", currentVideo.StreamKey);
            label = currentVideo.DisplayName;
        } else {
            data.put("content.type", "live");
            data.put("streamkey", channelStore.getChannel(channelId).Streams.get(0).ConfigValue.Key);
            label = channelStore.getChannel(channelId).Name;
        }

        Analytics.getInstance().track("videostart", "video-start", label, data);
        Analytics.getInstance().trackPlayback(StreamSession.getInstance().getStreamKey(),
                isClip ? "clip" : isLive ? "live" : "catchup", 0, 0, VideoPlayer.getInstance().getDuration());

        VideoPlayer.getInstance().play(mediaUrl);
        postPlayerState();
        isPlaying = true;
    }

    private void setStreamUrl(String url) {
        mediaUrl = url;
        BusProvider.getBus().post(new StreamReadyEvent());
    }

    private void postPlayerState() {
        if (isClip) {
            BusProvider.getBus().post(new PlayVodInfoEvent(currentVideo.DisplayName,
                    inPlaylist ? playlist.hasNext(playlistIndex) : false,
                    inPlaylist ? playlist.hasPrevious(playlistIndex) : false));
        } else {
            // The time shown is the start of the DVR window: server seconds minus DVRWindowMinutes
            // × 60, then × 1000 for ms. A 120-minute window shows the time 7,200 s before now.
            BusProvider.getBus().post(new PlayInfoEvent(channelStore.getChannel(channelId).Name,
                    (String) DateFormat.format("kk:mm", (apiClient.getServerTime() - ConfigManager.getInt("DVRWindowMinutes") * 60) * 1000),
                    LanguageManager.getInstance().getValue("live")));
        }
    }

    public boolean isLive() {
        return isLive;
    }

    public long getCurrentTimestamp() {
        // Example: serverTimeOffset 1,000,000 and 90 s since playStartTime give 1,000,090.
        return serverTimeOffset + getElapsedSeconds();
    }

    private long getElapsedSeconds() {
        return (System.currentTimeMillis() - playStartTime) / 1000;
    }

    public Channel getCurrentChannel() {
        if (channelStore != null) {
            return channelStore.getChannel(channelId);
        }
        return null;
    }

    public boolean isClip() {
        return isClip;
    }

    public Video getCurrentVideo() {
        return currentVideo;
    }

    public boolean hasAds() {
        // True only for clips whose video has NoAd false.
        return isClip && currentVideo != null && !currentVideo.NoAd;
    }

    public boolean isExternalStream() {
        // A null or empty streamType counts as not external.
        return !TextUtils.isEmpty(streamType) && streamType.startsWith("external");
    }

    // inner: refresh channels whenever the user's token is renewed
    private final class TokenRenewListener {
        @Subscribe
        public void onTokenRenewed(TokenRefreshedEvent event) {
            Logger.info("Channels", "Token refreshed, now refreshing channels");
            // initialLoad is false here, so no 360 load follows and a failed request posts no
            // event.
            loadChannels(false);
        }
    }
}
