/*
 * Drives the on-screen controls shown over live, catch-up and clip playback: a top bar with
 * play/pause, title, skip buttons and a menu, and a bottom bar with a seek bar, time labels and a
 * thumbnail strip, plus panels for related videos and a no-streams message. A runnable reposts
 * itself on the handler every second while playback runs. Each pass maps the current position onto
 * the seek bar between a start and end time in seconds, stops playback past the watch-time limit
 * and starts midroll ads. Bus events control that loop: play-info events reset the controls and
 * restart it, and pause or completion events stop it. Releasing the seek bar turns its fraction
 * back into a clip position in milliseconds or a timestamp inside the DVR window.
 */
package com.talnotor.vinson.ui.function;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.app.common.base.util.DisplayUtils;
import com.squareup.otto.Subscribe;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.app.ScreenRegistry;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.managers.AdvertisementManager;
import com.talnotor.vinson.managers.Analytics;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.managers.StreamSession;
import com.talnotor.vinson.managers.VideoPlayer;
import com.talnotor.vinson.holders.NoStreamsEvent;
import com.talnotor.vinson.holders.VideoCompletedEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.AdsFinishedEvent;
import com.talnotor.vinson.holders.WatchTimeEvent;
import com.talnotor.vinson.holders.LoadRequest;
import com.talnotor.vinson.holders.PauseEvent;
import com.talnotor.vinson.holders.PlayInfoEvent;
import com.talnotor.vinson.holders.RelatedVideosEvent;
import com.talnotor.vinson.holders.PlayVodInfoEvent;
import com.talnotor.vinson.pojo.ApiResponse;
import com.talnotor.vinson.pojo.Channel;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.pojo.VinsonMenuItem;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.animation.FlipAnimation;
import com.talnotor.vinson.ui.animation.HeightAnimation;
import com.talnotor.vinson.ui.dialog.SettingsDialogFragment;
import com.talnotor.vinson.ui.views.OptimizedFadeInNetworkImageView;
import com.talnotor.vinson.ui.views.tiles.CategoryTile;
import com.talnotor.vinson.util.AnimationEndListener;
import com.talnotor.vinson.util.DrawableFactory;

import java.util.List;
import java.util.Random;

import nl.sbs.sbs6.utopia.R;

/**
 * Serves as its own click and seek bar listener, so onClick tells its callers apart by view
 * identity or by view tag.
 */
public class TimeshiftView extends FunctionView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
  /**
   * Every post to progressUpdater goes through this handler, and each start removes pending
   * callbacks first so only one update loop runs at a time.
   */
  protected final Handler handler = new Handler();
  /**
   * Starts true because the bars begin on screen, and only toggleBars flips it.
   */
  protected boolean barsVisible = true;
  /**
   * True from the start to the end of a seek bar drag, so the updater skips its position,
   * watch-time and ad work and does not overwrite the label the user is dragging.
   */
  protected boolean isSeeking;
  protected boolean menuVisible;
  /**
   * Height the menu opens to, in pixels: the first item's drawable height plus its top and bottom
   * margins.
   */
  protected int menuItemHeight;
  /**
   * Earlier playback position handed to shouldPlayMidRoll with the current one. It is set in
   * onSetup and again whenever a midroll ends on live or catch-up.
   */
  protected long lastPlaybackPosition;
  /**
   * Clip position in milliseconds, saved just before a VOD midroll so playback can seek back there
   * when the ad ends.
   */
  private int savedVodPosition;
  /**
   * Clip thumbnails wait until the player reports a duration. This flag makes them load once per
   * video and is cleared by onPlayVodInfo.
   */
  protected boolean thumbnailsLoaded;
  /**
   * Distance the title bar moves above the top edge when the bars hide.
   */
  protected final int actionBarHeight;

  protected View timeshiftContent;

  // top bar
  protected View titleBar;
  protected View menuButton;
  protected ImageView playPauseButton;
  protected TextView titleText;
  protected View skipNextButton, skipPreviousButton;

  // bottom bar
  protected View bottomBar;
  protected SeekBar seekBar;
  protected TextView sliderLabel;
	protected TextView previousTimeText, nextTimeText;
	/**
	 * Number of rows, each a third of this view's height, that fit in the related panel. It is
	 * measured once on first layout and picks whether 3 or 6 related videos are requested and
	 * shown.
	 */
	private int relatedRows;
  protected LinearLayout thumbnailContainer;
  protected ImageLoader imageLoader;

  protected ImageView menuIndicator;
  protected LinearLayout menuLayout;

  private View relatedContent;
	private LinearLayout relatedLine1;
  private LinearLayout relatedLine2;
  /**
   * Runs every 1000 ms. It only ends when the watch-time limit returns early or when a caller
   * removes it from the handler.
   */
  protected final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (!isSeeking) {
        try {
          // Both times are in seconds. Clips run from 0 to their duration, and live and catch-up
          // use the DVR window that ends at server time.
          final long start = getCurrentProgramStartTime();
          final long end = getCurrentProgramEndTime();
          final long now;

          // A clip uses the player position in whole seconds. Live pins "now" to the window end so
          // the bar sits full, and catch-up uses the controller's current timestamp.
          if (PlaybackController.getInstance().isClip()) {
            now = (VideoPlayer.getInstance().getPosition() / 1000);
          } else if (PlaybackController.getInstance().isLive()) {
            now = end;
          } else {
            now = PlaybackController.getInstance().getCurrentTimestamp();
          }

          // The three times are final locals so this UI-thread runnable can capture them.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // An empty range would divide by zero. This happens for an external stream, where
              // start and end are both server time, and for a clip whose duration is still 0, so
              // the bar is disabled and shown full.
              if (start == end) {
                seekBar.setEnabled(false);
                seekBar.setProgress(seekBar.getMax());

                updateProgressLabels(100, now, start, end);
              } else {
                // Example: with a 60-minute window, start = T-3600, end = T and now = T-900, so
                // 2700/3600 = 0.75 and progress is 75% of max.
                float percentage = (float) (now - start) / (float) (end - start);

                seekBar.setEnabled(true);
                seekBar.setProgress((int) ((float) seekBar.getMax() * percentage));

                updateProgressLabels(percentage, now, start, end);
              }

              // For live and catch-up the left label shows the window start on a 24-hour clock.
              // Clip labels are set in onPlayVodInfo and updateProgressLabels instead.
              if (!PlaybackController.getInstance().isClip()) {
                previousTimeText.setText(DateFormat.format("kk:mm", start * 1000));
              }
            }
          });
        } catch (Exception e) {
        }

        long playbackPositionMs = PlaybackController.getInstance().getPlaybackPosition();

        // The watch-time limit applies only to live and catch-up. Going past it stops playback,
        // posts WatchTimeEvent(true) and returns without reposting, which ends the loop.
        if (!PlaybackController.getInstance().isClip()) {
	        if (playbackPositionMs > PlaybackController.getInstance().getMaxWatchTime()) {
						PlaybackController.getInstance().stop();

		        BusProvider.getBus().post(new WatchTimeEvent(true));
						return;
		        }
        }

        // No new ad is considered while one is already playing.
        if (!AdvertisementManager.getInstance().isPlaying()) {
          if (!PlaybackController.getInstance().isClip()) {
            if (AdvertisementManager.getInstance().shouldPlayMidRoll(playbackPositionMs, lastPlaybackPosition)) {
              Logger.info("Timeshift", "midroll: " + playbackPositionMs + " - " + lastPlaybackPosition);

              // Live and catch-up playback is paused before the midroll starts.
              PlaybackController.getInstance().pause(new Bundle());
              AdvertisementManager.getInstance().playMidRoll();
            }
          } else {
						// Clip midrolls are looked up by whole second of playback.
						int currentPosition = VideoPlayer.getInstance().getPosition() / 1000;

            if (PlaybackController.getInstance().hasAds() && AdvertisementManager.getInstance().hasMidRollAt(currentPosition)) {
              Logger.info("VOD", "midroll: " + playbackPositionMs + " - " + lastPlaybackPosition);

              // The millisecond position is kept before pausing, so onAdvertisementFinishedEvent
              // can seek back to the exact point.
              savedVodPosition = VideoPlayer.getInstance().getPosition();
              VideoPlayer.getInstance().pause();

              AdvertisementManager.getInstance().playVodMidRoll(currentPosition);
            }
          }
        }
      }

      // Sits outside the isSeeking check, so clip thumbnails still load during a drag as soon as a
      // duration exists.
      if (PlaybackController.getInstance().isClip() && !thumbnailsLoaded) {
        if (VideoPlayer.getInstance().getDuration() > 0) {
          loadThumbnails();
          thumbnailsLoaded = true;
        }
      }

      handler.postDelayed(progressUpdater, 1000);
    }
  };
  protected NetworkImageView[] thumbnails;
  private TextView noStreamsText;
  private View noStreamsContent;

  public TimeshiftView(Context context, Bundle arguments) {
    super(context, arguments);

    actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);

    BusProvider.getBus().register(this);
  }

  @Override protected void onAttach(VinsonActivity activity) {
    super.onAttach(activity);

    // The image loader is fetched once the activity is attached, because loadThumbnails and
    // clearThumbnails depend on it.
    imageLoader = VinsonApp.getInstance().getImageLoader();
  }

  @Override protected void inflateContent(ViewGroup parent) {
    // The layout is inflated without a parent. The steps after this rely on the views found here:
    // populateMenu fills menuLayout, createThumbnailViews fills thumbnailContainer, and
    // setupControls wires the rest.
    contentView = inflater.inflate(R.layout.function_timeshift, null);
    contentView.setOnClickListener(this);

    timeshiftContent = contentView.findViewById(R.id.timeshift_content);

    titleBar = contentView.findViewById(R.id.title_bar);
    playPauseButton = (ImageView) contentView.findViewById(R.id.timeshift_top_playpause);
    titleText = (TextView) contentView.findViewById(R.id.timeshift_top_title);
    skipNextButton = contentView.findViewById(R.id.timeshift_skip_next);
    skipPreviousButton = contentView.findViewById(R.id.timeshift_skip_previous);

    bottomBar = contentView.findViewById(R.id.timeshift_bottom_bar);
    thumbnailContainer = (LinearLayout) contentView.findViewById(R.id.timeshift_frame_image_container);
    seekBar = (SeekBar) contentView.findViewById(R.id.timeshift_seekbar);
    sliderLabel = (TextView) contentView.findViewById(R.id.timeshift_slider);
	  DrawableFactory.setBackgroundFromFile(isTablet ? "scrubber_popup_tablet" : "scrubber_popup_phone", sliderLabel);
    previousTimeText = (TextView) contentView.findViewById(R.id.timeshift_txt_prev);
    nextTimeText = (TextView) contentView.findViewById(R.id.timeshift_txt_next);

	  // Tablets and phones colour a different container with the bar colour.
	  if (isTablet) {
      contentView.findViewById(R.id.timeshift_bottom_buttons).setBackgroundColor(ConfigManager.getColor("timeshift_bar"));
    } else {
      contentView.findViewById(R.id.timeshift_bottom_container).setBackgroundColor(ConfigManager.getColor("timeshift_bar"));
    }

    menuLayout = (LinearLayout) contentView.findViewById(R.id.timeshift_menu);
    menuLayout.setBackgroundColor(ConfigManager.getColor("timeshift_bar"));
    // The menu starts collapsed at height 0. toggleMenu animates it between 0 and menuItemHeight.
    menuLayout.getLayoutParams().height = 0;

    menuIndicator = (ImageView) contentView.findViewById(R.id.timeshift_menu_indicator);
	  DrawableFactory.setImageFromFile("timeshift_menu_icon_up", menuIndicator);
    menuButton = contentView.findViewById(R.id.timeshift_menu_button);
	  ((ImageView) menuButton).setImageDrawable(DrawableFactory.createButtonDrawable("timeshift_menu_bg_norm", "timeshift_menu_bg_down"));

    populateMenu();
    createThumbnailViews();
    setupControls();
  }

  @Override protected void onSetup() {
    // Seeds the earlier position so the first midroll check compares against where playback
    // started.
    lastPlaybackPosition = PlaybackController.getInstance().getPlaybackPosition();
  }

  @Override public void onDeactivate(int transition) {
    // The update loop is stopped only for this transition value. Every other transition leaves it
    // running.
    if (transition == -9) {
      handler.removeCallbacks(progressUpdater);
    }
  }

  @Override public boolean canGoBack(int x, int y) {
    // Back is refused while an ad plays; otherwise it is allowed only for touches above the top of
    // the seek bar on screen.
    if (isAdPlaying()) {
      return false;
    } else {
      int[] loc = new int[2];
      seekBar.getLocationOnScreen(loc);

      return y < loc[1];
    }
  }

  @Override public boolean showsActionBar() {
    return false;
  }

  @Override public void onLevelChanged(int level) {
  }

  private void showBars() {
    // The slide is skipped until the view has been laid out, but the activity is always told that
    // the controls are shown.
    if (getHeight() > 0) {
      // The bars slide from fixed off-screen positions back to y = 0: the title bar from above the
      // top, the bottom bar from the view's full height.
      ObjectAnimator o1 = ObjectAnimator.ofFloat(titleBar, "y", -actionBarHeight, 0);
      ObjectAnimator o2 = ObjectAnimator.ofFloat(bottomBar, "y", getHeight(), 0);

      AnimatorSet set = new AnimatorSet();
      set.playTogether(o1, o2);
      set.start();
    }

    activity.onControlsShown();
  }

  private void hideBars() {
    // The bars slide from where they are now to just above the top edge and to y = view height,
    // below the bottom.
    ObjectAnimator o1 = ObjectAnimator.ofFloat(titleBar, "y", -actionBarHeight);
    ObjectAnimator o2 = ObjectAnimator.ofFloat(bottomBar, "y", getHeight());

    AnimatorSet set = new AnimatorSet();
    set.playTogether(o1, o2);
    set.start();
  }

  /**
   * Returns seconds. For example, DVRWindowMinutes = 120 gives server time minus 7200. An external
   * stream returns server time itself, which makes the range empty.
   */
  protected long getCurrentProgramStartTime() {
    if (PlaybackController.getInstance().isClip()) {
      return 0;
    } else if (PlaybackController.getInstance().isExternalStream()) {
      return apiClient.getServerTime();
    } else {
      return apiClient.getServerTime() - ConfigManager.getInt("DVRWindowMinutes") * 60;
    }
  }

  protected long getCurrentProgramEndTime() {
    if (PlaybackController.getInstance().isClip()) {
      // The player duration is in milliseconds, so dividing by 1000 gives seconds to match the
      // start time of 0.
      return VideoPlayer.getInstance().getDuration() / 1000;
    } else {
      return apiClient.getServerTime();
    }
  }

  @Override public void onClick(View view) {
    // Taps on the background toggle the bars, but only when no animation is running.
    if (view == contentView) {
      if (!isAnimating()) {
        toggleBars();
      }
    } else if (view == menuButton) {
      toggleMenu();
    } else if (view == playPauseButton) {
      PlaybackController.getInstance().togglePlayback(new Bundle());
    } else if (view.getTag() != null && view.getTag() instanceof VinsonMenuItem) {
      // Static id 0 closes the menu and loads the item's class as a new function. Id 1 opens the
      // settings dialog, and any other id does nothing.
      switch (((VinsonMenuItem) view.getTag()).staticId) {
        case 0:
          closeMenu();
          activity.onStartFunction(new LoadRequest(((VinsonMenuItem) view.getTag()).classname, null));
          break;
        case 1:
          SettingsDialogFragment.newInstance().show(activity.getSupportFragmentManager(), "settings");
          break;
      }
    } else if (view == skipNextButton) {
      PlaybackController.getInstance().playNextVideo();
    } else if (view == skipPreviousButton) {
      PlaybackController.getInstance().playPreviousVideo();
    } else {
      // Any other view falls through to super.onClick, including the related video tiles created
      // in onRelatedVideos.
      super.onClick(view);
    }
  }

  @Override public void onStopTrackingTouch(SeekBar seekBar) {
    // Example for a clip: progress 500 of max 1000 on a 600000 ms clip seeks to 300000 ms.
    float percentage = (float) this.seekBar.getProgress() / (float) this.seekBar.getMax();

    if (PlaybackController.getInstance().isClip()) {
      VideoPlayer.getInstance().seekTo((int) (percentage * VideoPlayer.getInstance().getDuration()));
    } else {
      long start = getCurrentProgramStartTime();
      long end = getCurrentProgramEndTime();
      long now = apiClient.getServerTime();

      // Server time is read again here, so the target timestamp can never be later than the
      // current server time.
      if (end > now) {
        end = now;
      }

      // Example: with start = T-3600, end = T and a fraction of 0.25, playback resumes from
      // T-2700.
      long newTimestamp = start + (long) (percentage * (float) (end - start));

      PlaybackController.getInstance().playFromTime(newTimestamp, null);
    }

    // Cleared only after the seek is issued, so the updater resumes with the new position.
    isSeeking = false;
  }

  @Override public void onStartTrackingTouch(SeekBar seekBar) {
    isSeeking = true;
  }

	/**
	 * Fires both for user drags and for setProgress calls made by the updater.
	 */
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    int start = this.seekBar.getPaddingLeft();
    int maxX = this.seekBar.getWidth() - this.seekBar.getPaddingLeft() - this.seekBar.getPaddingRight();
    float percentage = (float) progress / (float) seekBar.getMax();

    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) sliderLabel.getLayoutParams();
    // Centres the label over the thumb: left padding, plus the fraction of the track width, minus
    // half the label width. For example, padding 16, track 1000, label 80 and fraction 0.5 give 16
    // - 40 + 500 = 476.
    p.leftMargin = start - (sliderLabel.getWidth() >> 1) + (int) (maxX * percentage);
    sliderLabel.setLayoutParams(p);

    // Only drags refresh the labels here. Updates made by code already set their own labels in the
    // updater.
    if (fromUser) {
      long startTimestamp = getCurrentProgramStartTime();
      long endTimestamp = getCurrentProgramEndTime();
      long nowTimestamp = startTimestamp / 1000 + (long) ((float) (endTimestamp - startTimestamp) * percentage);

      updateProgressLabels(percentage, nowTimestamp, startTimestamp, endTimestamp);
    }
  }

  /**
   * For clips, nowTimestamp is in seconds and split into hours, minutes and seconds, so 3725 shows
   * as 01:02:05, and the right label shows the clip end. For live and catch-up, nowTimestamp is
   * not used: the time is rebuilt from the fraction inside start to end and shown as a 24-hour
   * clock time.
   */
  protected void updateProgressLabels(float percentage, long nowTimestamp, long startTimestamp, long endTimestamp) {
    if (PlaybackController.getInstance().isClip()) {
      nextTimeText.setText(DateFormat.format("mm:ss", endTimestamp * 1000));

      int hours = (int) (nowTimestamp / 3600L);
      int minutes = (int) (nowTimestamp / 60L % 60L);
      int seconds = (int) (nowTimestamp % 60L);

      sliderLabel.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
    } else {
      sliderLabel.setText(DateFormat.format("kk:mm:ss", (startTimestamp + (long) (percentage * (float) (endTimestamp - startTimestamp))) * 1000));
    }
  }

  protected void setupControls() {
    playPauseButton.setOnClickListener(this);
    menuButton.setOnClickListener(this);

    skipPreviousButton.setOnClickListener(this);
    skipNextButton.setOnClickListener(this);

    seekBar.setBackgroundColor(ConfigManager.getColor("timeshift_bar"));
    seekBar.setProgressDrawable(DrawableFactory.createScrubberProgress());
    seekBar.setIndeterminateDrawable(DrawableFactory.createScrubberProgress());
    seekBar.setThumb(DrawableFactory.createScrubberControl());
    thumbnailContainer.setBackgroundColor(ConfigManager.getColor("title_bar"));

    seekBar.setOnSeekBarChangeListener(this);

    // Touches on the thumbnail strip are shifted by the offset between the strip and the seek bar,
    // then replayed on the seek bar. Dragging over thumbnails therefore scrubs, and returning true
    // consumes the touch.
    thumbnailContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        motionEvent.offsetLocation(thumbnailContainer.getLeft() - seekBar.getLeft(), thumbnailContainer.getTop() - seekBar.getTop());
        seekBar.dispatchTouchEvent(motionEvent);

        return true;
      }
    });

    if (ConfigManager.getBoolean("LoginDisabled")) {
      // make some space on the right side of the title text so it doesn't overlap controls
      titleText.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.timeshift_title_nologin), 0);
    }
    
    // related content
    relatedContent = contentView.findViewById(R.id.timeshift_related_content);
    relatedLine1 = (LinearLayout) contentView.findViewById(R.id.timeshift_related_content_line1);
    relatedLine2 = (LinearLayout) contentView.findViewById(R.id.timeshift_related_content_line2);

    // Waits until this view has a height, then measures the related panel once. Example: a view
    // 900 px tall gives 300 px rows, and a 650 px panel holds 2 rows, so the second line is shown
    // at 300 px.
    relatedContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        if (getHeight() == 0) {
          return;
        }

        relatedRows = relatedContent.getHeight() / (getHeight() / 3);

        if (relatedRows > 1) {
          relatedLine2.getLayoutParams().height = getHeight() / 3;

          findViewById(R.id.timeshift_related_content_space).setVisibility(VISIBLE);
        } else {
          relatedLine2.setVisibility(GONE);
        }

        relatedLine1.getLayoutParams().height = getHeight() / 3;

        // The listener removes itself so the measurement runs only once. The panel then stays
        // hidden until related videos arrive.
        relatedContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        relatedContent.setVisibility(GONE);
      }
    });
    
    // no streams
    noStreamsContent = contentView.findViewById(R.id.timeshift_nostreams_content);
    noStreamsText = (TextView) contentView.findViewById(R.id.timeshift_nostreams_text);
    noStreamsText.setText(LanguageManager.getInstance().getValue("utopia_final"));

    // optionally make the text clickable (opens a webpage)
    final String url = LanguageManager.getInstance().getValue("utopia_final_url");

    // The text becomes clickable only when a URL value exists, and any failure to open it is
    // swallowed.
    if (url != null) {
      noStreamsText.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            activity.startActivity(browserIntent);
          } catch (Exception e) {}
        }
      });
    }
  }

  /**
   * getRealSize needs API 17. The strip holds as many 16:9 tiles as fit the full display width.
   * Example: width 1920 and height 90 give tiles 160 wide, a count of 12, and an item width of
   * 1920/12 = 160, stretched so the strip fills the width.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) protected void createThumbnailViews() {
	  Point point = new Point();
	  activity.getWindowManager().getDefaultDisplay().getRealSize(point);

	  int width = point.x;
	  int height = getResources().getDimensionPixelSize(R.dimen.bottombar_image_height);

    int thumbnailWidth = height * 16 / 9;
    int count = width / thumbnailWidth;

    int itemWidth = width / count;

    thumbnails = new OptimizedFadeInNetworkImageView[count];

    for (int a = 0; a < count; a++) {
      OptimizedFadeInNetworkImageView v = new OptimizedFadeInNetworkImageView(activity);
      v.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, height));
      v.setScaleType(ImageView.ScaleType.CENTER_CROP);

      thumbnailContainer.addView(v);
      thumbnails[a] = v;
    }
  }

	/**
	 * Returns early if the thumbnail views have not been created. Clips only load once the player
	 * knows the duration.
	 */
	protected void loadThumbnails() {
		if (thumbnails == null) {
			return;
		}

		if (PlaybackController.getInstance().isClip()) {
			if (VideoPlayer.getInstance().getDuration() > 0) {
				Video video = PlaybackController.getInstance().getCurrentVideo();
				float duration = VideoPlayer.getInstance().getDuration() / 1000f;
				// There is one thumbnail index for each 4 seconds of the clip, rounded up.
				float indexCount = (float) Math.ceil(duration / 4.0f);

				for (int a = 0; a < thumbnails.length; a++) {
					// Spreads thumbnails across the indices 0 to indexCount - 1, e.g. 120 s gives 30
					// indices and with 8 thumbnails slot 7 maps to floor(7 * 29 / 7) = 29.
					int index = (int) Math.floor((a * (indexCount - 1) / (thumbnails.length - 1)));
					String url = video.getThumbnailForNumber(index);

					thumbnails[a].setImageUrl(url, imageLoader);
				}
			}
		} else {
			Channel channel = PlaybackController.getInstance().getCurrentChannel();

			long now = apiClient.getServerTime();
			long start = getCurrentProgramStartTime();
			// Live and catch-up thumbnails use evenly spaced timestamps from the window start
			// towards now. For example, 8 thumbnails over 3600 s fall every 450 s.
			long intervals = (now - start) / thumbnails.length;

			for (NetworkImageView thumbnail : thumbnails) {
				thumbnail.setImageUrl(channel.getSpecificThumbnailUrl(start), imageLoader);

				start += intervals;
			}
		}
	}

  /**
   * Setting a null URL on every thumbnail empties the strip before a new video loads.
   */
  protected void clearThumbnails() {
    for (NetworkImageView view : thumbnails) {
      view.setImageUrl(null, imageLoader);
    }
  }

  /**
   * Flips barsVisible, slides the bars and fades the content over 300 ms. setFillAfter keeps the
   * content at its final alpha after the fade.
   */
  protected void toggleBars() {
    Animation animation;

    if (barsVisible) {
      barsVisible = false;
      animation = new AlphaAnimation(1, 0);
      hideBars();
    } else {
      barsVisible = true;
      animation = new AlphaAnimation(0, 1);
      showBars();
    }

    animation.setDuration(300);
    animation.setFillAfter(true);

    timeshiftContent.startAnimation(animation);
  }

  protected void populateMenu() {
    // Tablets show the settings menu items and phones show the main menu items. Every item shares
    // one LayoutParams with 4 dp side margins and 8 dp top and bottom margins.
    List<VinsonMenuItem> items = isTablet ? ScreenRegistry.getSettingsMenuItems() : ScreenRegistry.getMainMenuItems();
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(DisplayUtils.dpToPx(getContext(), 4), DisplayUtils.dpToPx(getContext(), 8), DisplayUtils.dpToPx(getContext(), 4), DisplayUtils.dpToPx(getContext(), 8));

    for (VinsonMenuItem item : items) {
      ImageView itemView = new ImageView(getContext());
      Drawable drawable = DrawableFactory.createButtonDrawable(item.normalName, item.downName);

      itemView.setImageDrawable(drawable);
      // The item is stored as the tag so onClick can dispatch on its staticId.
      itemView.setTag(item);
      itemView.setOnClickListener(this);

      menuLayout.addView(itemView, layoutParams);

      if (menuItemHeight == 0) {
        menuItemHeight = drawable.getIntrinsicHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
      }
    }
  }

  protected void closeMenu() {
    toggleMenu();
  }

  /**
   * Closing collapses the menu height over 400 ms. Opening flips each item for 1400 ms, each
   * starting after a random delay of up to 149 ms, while the height grows over 400 ms.
   */
  private void toggleMenu() {
    if (menuVisible) {
      new HeightAnimation(menuLayout, menuItemHeight, 400, false).start();
      animateIndicator(menuIndicator, true);

      menuVisible = false;
    } else {
      AnimationSet set = new AnimationSet(true);

      Random random = new Random();

      // animate each item with a small random delay
      for (int a = 0; a < menuLayout.getChildCount(); a++) {
        set.addAnimation(new FlipAnimation((ImageView) menuLayout.getChildAt(a), random.nextInt(150), 1400, true));
      }

      set.addAnimation(new HeightAnimation(menuLayout, menuItemHeight, 400, true));
      animateIndicator(menuIndicator, false);

      set.start();

      menuVisible = true;
      // Lets the flipping items draw outside the menu's bounds.
      menuLayout.setClipChildren(false);
    }
  }

  /**
   * A two-stage flip: a 250 ms first half, then a 200 ms second half started when the first ends,
   * with the reverse flag set the opposite way. visible is true when the menu is closing.
   */
  private void animateIndicator(final ImageView imageView, final boolean visible) {
    FlipAnimation a = new FlipAnimation(imageView, 0, 250, false);
    a.setVerticalPivot(true);
    a.setReverse(visible);
    a.setInterpolator(new LinearInterpolator());
    a.setAnimationListener(new AnimationEndListener() {
      @Override public void onAnimationEnd(Animation animation) {
        FlipAnimation a = new FlipAnimation(imageView, 0, 200, true);
        a.setReverse(!visible);
        a.setVerticalPivot(true);
        a.setInterpolator(new LinearInterpolator());
        a.start();
      }
    });

    a.start();
  }

  /**
   * Starts live or catch-up playback. It hides the related and no-streams panels and the skip
   * buttons, gives background taps back their click handler, loads thumbnails at once, shows the
   * pause icon and restarts the update loop.
   */
  @Subscribe public void onPlayInfo(PlayInfoEvent event) {
    titleText.setText(event.title);
    previousTimeText.setText(event.startTime);
    nextTimeText.setText(event.endTime);

    contentView.setOnClickListener(this);
    relatedContent.setVisibility(GONE);
    noStreamsContent.setVisibility(GONE);

    skipNextButton.setVisibility(GONE);
    skipPreviousButton.setVisibility(GONE);

    loadThumbnails();

    playPauseButton.setImageDrawable(DrawableFactory.createButtonDrawable("top_pause_norm", "top_pause_down"));

    handler.removeCallbacks(progressUpdater);
    handler.post(progressUpdater);
  }

  /**
   * Starts a clip. It empties the thumbnail strip and clears the flag so the updater loads
   * thumbnails once a duration exists, and shows the skip buttons as the event allows.
   */
  @Subscribe public void onPlayVodInfo(PlayVodInfoEvent event) {
    titleText.setText(event.title);

    previousTimeText.setText("00:00");
    nextTimeText.setText("00:00");

    contentView.setOnClickListener(this);
    relatedContent.setVisibility(GONE);

    clearThumbnails();

    thumbnailsLoaded = false;

    skipNextButton.setVisibility(event.hasNext ? VISIBLE : GONE);
    skipPreviousButton.setVisibility(event.hasPrevious ? VISIBLE : GONE);

    playPauseButton.setImageDrawable(DrawableFactory.createButtonDrawable("top_pause_norm", "top_pause_down"));

    handler.removeCallbacks(progressUpdater);
    handler.post(progressUpdater);
  }

  /**
   * Stopping the loop while paused also stops the watch-time and midroll checks until playback
   * starts again.
   */
  @Subscribe public void onPauseEvent(PauseEvent event) {
    playPauseButton.setImageDrawable(DrawableFactory.createButtonDrawable("top_play_norm", "top_play_down"));

    handler.removeCallbacks(progressUpdater);
  }

  @Subscribe public void onVodComplete(VideoCompletedEvent event) {
    playPauseButton.setImageDrawable(DrawableFactory.createButtonDrawable("top_play_norm", "top_play_down"));

    handler.removeCallbacks(progressUpdater);
  }

  /**
   * Shows the bars and requests related videos by the current video's StreamKey. The count asked
   * for, "6" or "3", matches the measured number of rows.
   */
  @Subscribe public void onRelatedVideos(RelatedVideosEvent event) {
    if (!barsVisible) {
      toggleBars();
    }

    // get related content from backend
    // callback handles display of content

    apiClient.getRelatedVideos(new Response.Listener<ApiResponse<List<Video>>>() {
      @Override public void onResponse(ApiResponse<List<Video>> videoListResponse) {
        if (videoListResponse.ResponseObject == null) {
	        return;
        }

        relatedContent.setVisibility(VISIBLE);
        relatedLine1.removeAllViews();
        relatedLine2.removeAllViews();

        // Each tile is 80% of a third of the measured width and a third of the view's height tall.
        int width = (int) ((float) (getMeasuredWidth() / 3) * 0.80f);
        int height = getHeight() / 3;

        final int MAX_RELATED_LINE1 = 3;
        final int MAX_RELATED_LINE2 = 6;
        int maxItems = relatedRows > 1 ? MAX_RELATED_LINE2 : MAX_RELATED_LINE1;
        ImageLoader imageLoader = VinsonApp.getInstance().getImageLoader();

        for (int a = 0, length = Math.min(maxItems, videoListResponse.ResponseObject.size()); a < length; a++) {
          final Video video = videoListResponse.ResponseObject.get(a);
          CategoryTile tile = new CategoryTile(activity);

          tile.setOnClickListener(TimeshiftView.this);
          tile.setTag(video);

          if (a < MAX_RELATED_LINE1) {
            relatedLine1.addView(tile);
          } else {
            relatedLine2.addView(tile);
          }

          tile.bind(imageLoader, video);
          tile.setTileSize(width, height);
        }
      }
    }, new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError volleyError) {
      }
    }, PlaybackController.getInstance().getCurrentVideo().StreamKey, relatedRows > 1 ? "6" : "3");

    // Background taps stop toggling the bars until the next play-info event sets the handler
    // again.
    contentView.setOnClickListener(null);
  }

  @Subscribe public void onAdvertisementFinishedEvent(AdsFinishedEvent event) {
    // 2: a midroll has finished, resume playback
    if (event.rollType == 2) {
      if (PlaybackController.getInstance().isClip()) {
        // Clips seek back to the millisecond position saved before the midroll.
        VideoPlayer.getInstance().seekTo(savedVodPosition);
      } else {
        // For live and catch-up, the earlier position is reset to the resume point so the next
        // midroll check starts from there.
        lastPlaybackPosition = PlaybackController.getInstance().getPlaybackPosition();
        PlaybackController.getInstance().resume(null);
      }

      Analytics.getInstance().trackPlayback(StreamSession.getInstance().getStreamKey(), PlaybackController.getInstance().isClip() ? "clip" : PlaybackController.getInstance().isLive() ? "live" : "catchup", 0, 0, VideoPlayer.getInstance().getDuration());
    }
  }

	/**
	 * Shows the bars and the no-streams message, and turns off background taps until the next
	 * play-info event.
	 */
	@Subscribe public void onNoStreams(NoStreamsEvent event) {
		if (!barsVisible) {
			toggleBars();
		}

		// display no streams
		noStreamsContent.setVisibility(VISIBLE);

		contentView.setOnClickListener(null);
	}
}
