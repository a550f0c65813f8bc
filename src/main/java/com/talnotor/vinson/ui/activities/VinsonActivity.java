/*
 * Hosts the whole UI and acts as the main subscriber on the event bus, turning posted events into
 * screen changes and playback steps. onCreate wires up the pager, attaches the player and ad
 * manager to this activity, and registers it, ConfigManager and PlaybackController on the bus;
 * onDestroy unregisters them and stops the web server. When channels are ready, the pager gets its
 * pages and playback begins. After that, stream, ad and completion events chain into each other: a
 * ready stream may detour through a pre-roll, and finished ads or a completed clip either start or
 * advance playback. Back presses and touches go to the top function or the current page first.
 */
package com.talnotor.vinson.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.app.common.base.util.DialogUtils;
import com.squareup.otto.Subscribe;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.app.ScreenFactory;
import com.talnotor.vinson.app.ScreenRegistry;
import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.holders.ActivityStoppedEvent;
import com.talnotor.vinson.holders.ShowPlayerEvent;
import com.talnotor.vinson.holders.UpdateRequiredEvent;
import com.talnotor.vinson.holders.VideoCompletedEvent;
import com.talnotor.vinson.holders.RestartEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.AdsFinishedEvent;
import com.talnotor.vinson.holders.AdPlaylistLoadedEvent;
import com.talnotor.vinson.holders.WatchTimeEvent;
import com.talnotor.vinson.holders.DeepLinkEvent;
import com.talnotor.vinson.holders.ChannelsReadyEvent;
import com.talnotor.vinson.holders.TokenRefusedEvent;
import com.talnotor.vinson.holders.LoadRequest;
import com.talnotor.vinson.holders.PlaybackFailedEvent;
import com.talnotor.vinson.holders.StreamReadyEvent;
import com.talnotor.vinson.holders.RequestFailedEvent;
import com.talnotor.vinson.holders.OpenGuideEvent;
import com.talnotor.vinson.holders.ShowScreenEvent;
import com.talnotor.vinson.holders.VideoPreparedEvent;
import com.talnotor.vinson.holders.BufferingEvent;
import com.talnotor.vinson.listeners.HelpStepListener;
import com.talnotor.vinson.managers.AdvertisementManager;
import com.talnotor.vinson.managers.Analytics;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.managers.VideoPlayer;
import com.talnotor.vinson.pojo.Availability;
import com.talnotor.vinson.push.SnsRegistrar;
import com.talnotor.vinson.ui.adapters.VinsonPagerAdapter;
import com.talnotor.vinson.ui.function.BaseFunctionView;
import com.talnotor.vinson.ui.init.BaseScreen;
import com.talnotor.vinson.ui.views.HelpView;
import com.talnotor.vinson.util.DeviceUtils;
import com.talnotor.vinson.util.UiUtils;
import com.talnotor.vinson.util.WebServer;

import java.io.IOException;

import nl.sbs.sbs6.utopia.R;

/**
 * The one activity: the video with the pager of root pages over it, functions in main_function1
 * and the start-up screens as overlays. Events from the bus may arrive on any thread, so their UI
 * work runs on the UI thread.
 */
public class VinsonActivity extends FragmentActivity {
	private FrameLayout root;
	private FrameLayout functionContainer;
	private ViewPager pager;
	/**
	 * The single start-up screen shown over everything; onScreen replaces it and removeOverlay
	 * clears it.
	 */
	private BaseScreen overlay;
	/**
	 * Never set back to null, even after the help is removed, so help shows at most once per
	 * activity instance.
	 */
	private HelpView helpView;
	/**
	 * Decided anew on each ACTION_DOWN from the current page; while it is false, the pager cannot
	 * swipe and cannot intercept the gesture.
	 */
	private boolean swipeAllowed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vinson);
		root = (FrameLayout) findViewById(R.id.root);
		functionContainer = (FrameLayout) findViewById(R.id.main_function1);
		pager = (ViewPager) findViewById(R.id.pager);
		// Invisible, not gone: the pager is laid out, so setAdapter builds its pages at once.
		pager.setVisibility(View.INVISIBLE);
		// All three pages stay; the guide listens on the bus for the mode the drawer chose.
		pager.setOffscreenPageLimit(2);
		// Returning true while swipes are blocked consumes the event before the pager's own swipe
		// handling sees it.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !swipeAllowed;
			}
		});

		VideoPlayer.getInstance().attach(this);
		AdvertisementManager.getInstance().attach(this);

		// Registration order is this activity, then ConfigManager, then PlaybackController;
		// onDestroy unregisters them in the same order.
		BusProvider.getBus().register(this);
		ConfigManager.getInstance().register();
		PlaybackController.getInstance().register();

		try {
			// The web server is a singleton, so it is started only when not already running; a
			// failed start is logged and the activity continues without it.
			if (!WebServer.getInstance().isAlive()) {
				WebServer.getInstance().start();
			}
		} catch (IOException e) {
			Logger.warn("VinsonActivity", "Local web server not started: " + e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that the next onResume hands it to ConfigManager.handleIntent.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdvertisementManager.getInstance().resume();
		// A deep link is consumed here once the app is ready; before that the channels-ready
		// handler takes it.
		boolean ready = ConfigManager.getInstance().isReady();
		// ready is read before handleIntent, so a change made during that call does not clear the
		// intent on this pass.
		ConfigManager.getInstance().handleIntent(getIntent());
		if (ready) {
			// An empty intent stops the same link from being handled again on the next resume.
			setIntent(new Intent());
		}
	}

	@Override
	protected void onPause() {
		AdvertisementManager.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Skipped before config is ready. The position in ms is saved in whole seconds; for
		// example, 93500 ms is stored as 93.
		if (ConfigManager.getInstance().isReady()) {
			// the time watched today is kept, as stop() keeps it
			AppPreferences.getInstance().saveVodOffset((int) (PlaybackController.getInstance().getPlaybackPosition() / 1000));
			PlaybackController.getInstance().pause(null);
		}
		// Posted on every stop, ready or not, before super.onStop.
		BusProvider.getBus().post(new ActivityStoppedEvent(this));
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pages are stopped and unregistered while this activity is still on the bus.
		clearPages();
		BusProvider.getBus().unregister(this);
		ConfigManager.getInstance().unregister();
		PlaybackController.getInstance().unregister();
		WebServer.getInstance().stop();
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The current page decides where a swipe may start.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			BaseFunctionView page = getCurrentPage();
			// A null page, as before the adapter is set, allows swipes; otherwise the page's
			// canGoBack decides from the touch point, truncated to int.
			swipeAllowed = page == null || page.canGoBack((int) event.getX(), (int) event.getY());
		}
		// The flag is set after dispatch because a ViewGroup clears it on each ACTION_DOWN; it is
		// reapplied on every later event of the gesture.
		boolean handled = super.dispatchTouchEvent(event);
		if (!swipeAllowed) {
			pager.requestDisallowInterceptTouchEvent(true);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// The last BaseFunctionView in child order is the top one, since later children draw above
		// earlier ones.
		BaseFunctionView top = null;
		for (int i = 0; i < functionContainer.getChildCount(); i++) {
			if (functionContainer.getChildAt(i) instanceof BaseFunctionView) {
				top = (BaseFunctionView) functionContainer.getChildAt(i);
			}
		}
		if (top != null) {
			top.onBackPressed();
		} else if (functionContainer.getChildCount() > 0) {
			// only an ad break's view, which ends by itself
		} else if (pager.getVisibility() == View.VISIBLE && pager.getCurrentItem() != 1) {
			// From a side page, back returns to the player page at index 1; on the player page, or
			// before the pager is visible, the activity handles it.
			showPlayerPage();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns the page whose left edge equals the pager's scroll offset, which is the settled
	 * current page; during a scroll no page matches and the result is null. The matched child is
	 * cast without a check.
	 */
	private BaseFunctionView getCurrentPage() {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) {
				return (BaseFunctionView) page;
			}
		}
		return null;
	}

	/**
	 * Stops and unregisters the pages of the pager before it gets new ones; -9 ends a page's
	 * update loop.
	 */
	private void clearPages() {
		// Both steps swallow IllegalArgumentException, so a page that rejects either call does not
		// stop the loop over the rest.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			try {
				((BaseFunctionView) page).onDeactivate(-9);
			} catch (IllegalArgumentException ignore) {
			}
			try {
				BusProvider.getBus().unregister(page);
			} catch (IllegalArgumentException ignore) {
			}
		}
	}

	/**
	 * overlay is cleared only when it is the screen being removed, so removing any other screen
	 * leaves the tracked overlay in place.
	 */
	public void removeOverlay(BaseScreen screen) {
		screen.onStop();
		root.removeView(screen);
		if (overlay == screen) {
			overlay = null;
		}
	}

	public void onStartFunction(LoadRequest request) {
		// The screen class comes from the request url through the registry; the function is built,
		// added and shown, and only then told the current pager index.
		BaseFunctionView function = ScreenFactory.createScreen(ScreenRegistry.getScreenClass(request.url), this, request.extras);
		function.createView(this, functionContainer);
		functionContainer.addView(function);
		functionContainer.setVisibility(View.VISIBLE);
		function.onActivate(pager.getCurrentItem());
	}

	public void removeFunction(BaseFunctionView function) {
		// Deactivated with the current pager index before removal; the container is hidden again
		// once its last child is gone.
		function.onDeactivate(pager.getCurrentItem());
		functionContainer.removeView(function);
		if (functionContainer.getChildCount() == 0) {
			functionContainer.setVisibility(View.GONE);
		}
	}

	public void showPlayerPage() {
		pager.setCurrentItem(1);
	}

	public void onControlsShown() {
	}

	private void restart() {
		if (overlay != null) {
			removeOverlay(overlay);
		}
		// Walks children from the end so that each removal does not shift indexes still to be
		// visited; non-function children stay.
		for (int i = functionContainer.getChildCount() - 1; i >= 0; i--) {
			if (functionContainer.getChildAt(i) instanceof BaseFunctionView) {
				removeFunction((BaseFunctionView) functionContainer.getChildAt(i));
			}
		}
		PlaybackController.getInstance().reset();
		ConfigManager.getInstance().reset();
	}

	private void showHelp() {
		helpView = (HelpView) LayoutInflater.from(this).inflate(R.layout.overlay_help, root, false);
		// onProgress is ignored; completion removes the view and records the help as shown, so
		// onChannelsReady skips it on later launches.
		helpView.setHelpStepListener(new HelpStepListener() {
			@Override
			public void onProgress(int step) {
			}

			@Override
			public void onComplete() {
				root.removeView(helpView);
				AppPreferences.getInstance().markHelpShown();
			}
		});
		root.addView(helpView);
	}

	/**
	 * Returns fallback when the key has no value; fallback may be null, which the retry check
	 * relies on.
	 */
	private String text(String key, String fallback) {
		return LanguageManager.getInstance().getValueOrDefault(key, fallback);
	}

	private void showMessage(String message) {
		DialogUtils.showAlertDialog(getString(R.string.app_name), message, text("ok", "OK"), this);
	}

	@Subscribe
	public void onScreen(final ShowScreenEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any existing overlay is stopped and removed before the new one is created, so at
				// most one is tracked.
				if (overlay != null) {
					removeOverlay(overlay);
				}
				overlay = ScreenFactory.createDialog(ScreenRegistry.getScreenClass(event.name), VinsonActivity.this, event.extras);
				// The view returned by attach fills root, and onStart runs only after it has been
				// added.
				root.addView(overlay.attach(VinsonActivity.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				overlay.onStart();
			}
		});
	}

	@Subscribe
	public void onLoadRequest(final LoadRequest request) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onStartFunction(request);
			}
		});
	}

	@Subscribe
	public void onChannelsReady(ChannelsReadyEvent event) {
		// Marks config ready first, so from now on onResume consumes intents and onStop saves the
		// playback position.
		ConfigManager.getInstance().setReady(true);
		AppPreferences.getInstance().markLoggedIn();
		Analytics.getInstance().init(this);
		SnsRegistrar.getInstance().init();

		// Old pages are stopped and unregistered before the new adapter builds fresh ones, so a
		// repeated ChannelsReadyEvent does not leave stale pages on the bus.
		clearPages();
		pager.setAdapter(new VinsonPagerAdapter(this));
		// Index 1 is the player page, the same index showPlayerPage uses.
		pager.setCurrentItem(1);
		pager.setVisibility(View.VISIBLE);

		// When DeviceUtils.handleIntent returns false, playback falls back to the first available
		// item; the intent is cleared in both cases so onResume will not handle it again.
		if (!DeviceUtils.handleIntent(getIntent(), true)) {
			PlaybackController.getInstance().playFirstAvailable();
		}
		setIntent(new Intent());

		if (!AppPreferences.getInstance().isHelpShown() && helpView == null) {
			showHelp();
		}
	}

	@Subscribe
	public void onStreamReady(StreamReadyEvent event) {
		PlaybackController playback = PlaybackController.getInstance();
		AdvertisementManager ads = AdvertisementManager.getInstance();
		// Ad state is reset for every clip, with or without ads. The early returns leave
		// onPlaybackStarted to the ad handlers; in every other case, playback starts directly.
		if (playback.isClip()) {
			ads.reset();
			if (playback.hasAds() && ads.shouldPlayAds(playback.getCurrentVideo())) {
				// the pre-roll, if the playlist has one, follows on AdPlaylistLoadedEvent
				ads.loadPlaylist(playback.getCurrentVideo().Duration);
				return;
			}
		} else if (ads.isPreRollEnabled() && playback.isLive()) {
			// only a channel that has just been chosen starts live; a resume or seek does not
			ads.playPreRoll();
			return;
		}
		playback.onPlaybackStarted();
	}

	@Subscribe
	public void onAdPlaylistLoaded(AdPlaylistLoadedEvent event) {
		// Without an available pre-roll, playback starts at once so the clip is not left waiting.
		if (AdvertisementManager.getInstance().isPreRollAvailable()) {
			AdvertisementManager.getInstance().playVodPreRoll();
		} else {
			PlaybackController.getInstance().onPlaybackStarted();
		}
	}

	@Subscribe
	public void onAdsFinished(AdsFinishedEvent event) {
		// rollType 1 starts playback, the step that onStreamReady held back; 3 ends the video and
		// advances, as onClipCompleted does without a post-roll. Any other value is ignored.
		if (event.rollType == 1) {
			PlaybackController.getInstance().onPlaybackStarted();
		} else if (event.rollType == 3) {
			PlaybackController.getInstance().onVideoEnded();
			PlaybackController.getInstance().advancePlaylist();
		}
	}

	@Subscribe
	public void onClipCompleted(VideoCompletedEvent event) {
		if (AdvertisementManager.getInstance().isPostRollAvailable()) {
			AdvertisementManager.getInstance().playVodPostRoll();
		} else {
			PlaybackController.getInstance().onVideoEnded();
			PlaybackController.getInstance().advancePlaylist();
		}
	}

	@Subscribe
	public void onShowPlayer(ShowPlayerEvent event) {
		showPlayerPage();
	}

	@Subscribe
	public void onShowGuide(OpenGuideEvent event) {
		// Index 2 is the guide page.
		pager.setCurrentItem(2);
	}

	@Subscribe
	public void onRestart(RestartEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				restart();
			}
		});
	}

	@Subscribe
	public void onRequestFailed(RequestFailedEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Retry runs the same restart that a RestartEvent triggers.
				DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						restart();
					}
				};
				String message = text("connection_failed", "The connection failed.");
				// showRetryDialog reads its button texts from the loaded languages
				if (text("retry", null) != null) {
					UiUtils.showRetryDialog(VinsonActivity.this, message, retry, null);
				} else {
					DialogUtils.showConfirmDialog(getString(R.string.app_name), message, null, "Retry", null, retry, VinsonActivity.this);
				}
			}
		});
	}

	@Subscribe
	public void onUpdateRequired(final UpdateRequiredEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the close label is localized here; the title, description, link text and
				// url all come from the event.
				DialogUtils.showFinishDialog(VinsonActivity.this, event.title, event.description, text("close", "Close"), event.linkText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.url)));
					}
				});
			}
		});
	}

	@Subscribe
	public void onTokenRefused(final TokenRefusedEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMessage(event.message);
			}
		});
	}

	@Subscribe
	public void onDeepLink(DeepLinkEvent event) {
		// broken takes precedence; shouldPlay is not read here.
		if (event.broken) {
			showMessage(text("deeplink_failed", "This video cannot be played."));
		} else {
			showPlayerPage();
		}
	}

	@Subscribe
	public void onPlaybackFailed(PlaybackFailedEvent event) {
		showMessage(text("playback_failed", "Playback failed."));
	}

	@Subscribe
	public void onWatchTimeUsed(WatchTimeEvent event) {
		if (event.used) {
			VideoPlayer.getInstance().pause();
			// offers the tiers above the user's own
			Availability upsell = new Availability();
			// The free tier is offered only to users who are not logged in; premium is always
			// offered.
			upsell.free = !UserManager.getInstance().isLoggedIn();
			upsell.premium = true;
			UiUtils.showUpsellDialog(this, upsell);
		}
	}

	@Subscribe
	public void onBuffering(BufferingEvent event) {
		// The loading indicator follows the buffering flag; onPrepared always hides it.
		VideoPlayer.getInstance().setLoadingVisible(event.visible);
	}

	@Subscribe
	public void onPrepared(VideoPreparedEvent event) {
		VideoPlayer.getInstance().setLoadingVisible(false);
	}
}
