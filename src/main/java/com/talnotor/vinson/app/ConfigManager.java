/*
 * Drives startup configuration: it fetches the remote config and checks the required version, then
 * on bus language events it loads language values, settings, colors and a density-specific image
 * set, and finally posts a ShowScreenEvent for the welcome or logon screen. Completion needs three
 * flags, started, configLoaded and imagesReady, which separate callbacks set and tryComplete
 * checks together before resetState clears them. Failed requests post a RequestFailedEvent, and
 * failed validations also clear the flags. Static getters read settings and colors from the shared
 * singleton once they are loaded.
 */
package com.talnotor.vinson.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.common.base.util.ListUtils;
import com.squareup.otto.Subscribe;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.network.ApiClient;
import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.holders.UpdateRequiredEvent;
import com.talnotor.vinson.holders.RestartEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.RequestFailedEvent;
import com.talnotor.vinson.holders.ShowScreenEvent;
import com.talnotor.vinson.event.LanguageEvent;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.pojo.ApiResponse;
import com.talnotor.vinson.pojo.Config;
import com.talnotor.vinson.pojo.ConfigValue;
import com.talnotor.vinson.pojo.ConfigValues;
import com.talnotor.vinson.pojo.LanguageValueList;
import com.talnotor.vinson.util.DeviceUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Single shared instance whose flags and maps are written by network callbacks and read through
 * the static getters.
 */
public class ConfigManager {
	
	private static ConfigManager instance = null;
	private ApiClient api;
	
	/**
	 * Changed only by setReady and reset; when true and config and settings exist, handleIntent
	 * skips the full fetch.
	 */
	private boolean ready;
	private boolean started;
	private boolean configLoaded;
	private boolean imagesReady;
	/**
	 * Download result counters; tryComplete compares their sum with the number of images to know
	 * when every download has answered.
	 */
	private int successCount;
	private int failureCount;
	private final Object lock = new Object();
	
	private Config config;
	/**
	 * Merged from the general_misc and android_misc values and never cleared by resetState, so
	 * keys survive across refreshes.
	 */
	private Map<String, String> settings;
	private Map<String, String> colors;
	private Map<String, String> images;
	/**
	 * Parsed from channelrefreshinterval; falls back to 30*60 = 1800 when the value is missing or
	 * not numeric.
	 */
	public int refreshInterval;
	
	/**
	 * Set only when the config request succeeds, so the reinit timer in handleIntent counts from
	 * the last successful load.
	 */
	private long lastInitTime;

	/**
	 * Created lazily on the first call; the constructor takes the API client from VinsonApp, so
	 * the application instance must already exist.
	 */
	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}
	
	private ConfigManager() {
		Logger.verbose("Config", "init");
		api = VinsonApp.getInstance().getDataManager();
	}
	
	public void register() {
		BusProvider.getBus().register(this);
	}
	
	public void unregister() {
		BusProvider.getBus().unregister(this);
	}
	
	/**
	 * Chooses one of three paths: a full fetch, a RestartEvent, or handing the intent to
	 * DeviceUtils with playback resume as the fallback; e.g. ready and last init 40 minutes ago
	 * gives 2,400,000 ms, which exceeds 1,800,000 and so posts RestartEvent.
	 */
	public void handleIntent(Intent intent) {
		//reinitialize when the last init is older than 30 minutes
		if (ready && config != null && settings != null) {
			if (System.currentTimeMillis() - lastInitTime > 1800000) {
				Logger.verbose("cycle", "init - reinit");
				BusProvider.getBus().post(new RestartEvent(null));
			} else {
				if (DeviceUtils.handleIntent(intent, true)) {
					Logger.verbose("cycle", "init - playaction");
				} else {
					Logger.verbose("cycle", "init - resume");
					PlaybackController.getInstance().resume(null);
				}
			}
		} else {
			Logger.verbose("cycle", "init - full");
			this.fetchConfig();			
		}
	}
	
	/**
	 * Clears ready before fetching so that a handleIntent arriving during the fetch takes the full
	 * path.
	 */
	public void reset() {
		ready = false;
		fetchConfig();
	}
	
	private void fetchConfig() {
			api.getConfig(new Response.Listener<ApiResponse<Config>>() {
				@Override
				public void onResponse(ApiResponse<Config> response) {
					lastInitTime = System.currentTimeMillis();
					applyConfig(response.ResponseObject);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.infoWithError("Config", "Error: init call failed");
					BusProvider.getBus().post(new RequestFailedEvent(error));
				}
			});	
	}
	
	/**
	 * Base URLs are updated before anything else, so later language and config value requests use
	 * the hosts named in this config; when an update is required, languages are not loaded and
	 * startup stops at the update event, but the refresh interval is still parsed.
	 */
	protected void applyConfig(Config config) {
		this.config = config;
		VinsonApp.getInstance().getDataManager().setUrls(config.custom_accountbaseurl2, config.custom_authbaseurl2, config.custom_contentbaseurl2);
		if (requiresUpdate(config.reqappversion_version)) {
			BusProvider.getBus().post(new UpdateRequiredEvent(config.reqappversion_title, config.reqappversion_desc, config.reqappversion_urldesc, config.reqappversion_url));
		} else {
			loadLanguages();	
		}
		
		try {
			refreshInterval = Integer.parseInt(config.channelrefreshinterval);
		} catch (Exception ex) {
			refreshInterval = 30*60;
		}
	}
	
	/**
	 * True only when the parsed required version exceeds 3103, e.g. "3200" gives true and "3000"
	 * gives false; an unparsable value becomes 1, so it never requires an update.
	 */
	private boolean requiresUpdate(String reqver) {
		int appver = 3103;
		int reqver_int;
		try {
			reqver_int = Integer.parseInt(reqver);
		} catch (Exception ex) {
			reqver_int = 1;
		}
		return (appver < reqver_int);
	}

	public Config getConfig() {
		return this.config;
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	private void loadLanguages() {
		LanguageManager.getInstance().loadFromCache();	
	}
	
	//called by bus
	@Subscribe
	public void onLanguage(final LanguageEvent e) {
		// Action 1 starts two independent requests whose callbacks may finish in either order; any
		// other action only marks started and checks completion.
		if (e.action == 1) {
			api.getAllLanguageValues(new Response.Listener<ApiResponse<LanguageValueList>>() {
					@Override
					public void onResponse(ApiResponse<LanguageValueList> response) {
						LanguageManager.getInstance().updateLanguages(response.ResponseObject);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.infoWithError("Config", "Error: language call failed");
						BusProvider.getBus().post(new RequestFailedEvent(error));
					}
				}, LanguageManager.getInstance().getRetrievedTime());
			api.getConfigValues(new Response.Listener<ApiResponse<ConfigValues>>() {
				@Override
				public void onResponse(ApiResponse<ConfigValues> response) {
					//pick the image set matching the screen density
					DisplayMetrics dMetrics = VinsonApp.getInstance().getResources().getDisplayMetrics();
					String downloadKey = "android_images_mdpi";
					// Thresholds are checked from highest down, e.g. 400 dpi fails the xxhdpi test
					// and matches xhdpi; below the high density the mdpi key stays.
					if (dMetrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
						downloadKey = "android_images_xxhdpi";
					} else if (dMetrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
						downloadKey = "android_images_xhdpi";
					} else if (dMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
						downloadKey = "android_images_hdpi";
					}
					for (ConfigValue cv : response.ResponseObject.ConfigValueList) {
						if (cv.Key.equals("android_colors")) {
							colors = cv.Value;
							// A failed color check returns at once, so the remaining config values
							// in this response are not processed.
							if (!validateColors()) {
								Logger.infoWithError("Config", "Error: Color validation failed");
								resetState();
								BusProvider.getBus().post(new RequestFailedEvent(null));
								return;
							}
						} else {
							if (cv.Key.equals("general_misc") || cv.Key.equals("android_misc")) {
								if (settings == null) {
									settings = ListUtils.newMap();
								}
								// Later entries overwrite earlier ones with the same key.
								settings.putAll(cv.Value);
							} else if (cv.Key.equals(downloadKey)) {
								Logger.infoWithError("Config", "Should download: "+ cv.Key);
								images = cv.Value;
								downloadImages(cv.UpdatedTime);
							} else {
								Logger.infoWithError("Config", "Not using config key: "+ cv.Key);
							}
						}
					}
					// Settings stay null only when no misc key has arrived in this or any earlier
					// response.
					if (settings == null) {
						Logger.infoWithError("Config", "Error: config == null");
						resetState();
						BusProvider.getBus().post(new RequestFailedEvent(null));
					} else {
						configLoaded = true;
						tryComplete(null, false);
					}
				}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.infoWithError("Config", "Error: config call failed");
						BusProvider.getBus().post(new RequestFailedEvent(error));
					}
				});
		} else {
			started = true;
			tryComplete(null, false);
		}
	}
	
	/**
	 * With download true, this waits until every image has reported back. The version is saved
	 * only when all downloads succeed and the nine-patches are valid, so a failed set is fetched
	 * again next time.
	 */
	private void tryComplete(String imagesVersion, boolean download) {
		// With download true, returns until every image has answered, e.g. 6 images need 6
		// callbacks before the checks below run.
		if (download) {
			if (successCount + failureCount != images.size()) {
				return;
			}
			Logger.infoWithError("Config", "S: "+ successCount + " F: "+ failureCount);
			if (failureCount > 0) {
				resetState();
				BusProvider.getBus().post(new RequestFailedEvent(null));
				return;
			}
			//validate 9-patch
			if (!validateNinePatches()) {
				resetState();
				Logger.infoWithError("Config", "Error: 9 patches invalid");
				BusProvider.getBus().post(new RequestFailedEvent(null));
				return;
			}
			imagesReady = true;
			AppPreferences.getInstance().saveImagesVersion(imagesVersion);
		}
		// All three flags must be set; resetState runs after posting the screen event so the next
		// cycle starts from cleared flags.
		if (started && configLoaded && imagesReady) {
			if (!AppPreferences.getInstance().isSetupDone()) {
				BusProvider.getBus().post(new ShowScreenEvent("welcome"));	
			} else {
				BusProvider.getBus().post(new ShowScreenEvent("logon"));
			}
			resetState();
		}
	}
	
	/**
	 * Returns false at the first value that Color.parseColor rejects, e.g. "#GG0000"; an empty map
	 * passes.
	 */
	private boolean validateColors() {
		for (String color : colors.values()) {
			try {
				Color.parseColor(color);
			} catch (IllegalArgumentException ex) {
				Logger.warn("Config", "Invalid color: "+ color);
				return false;
			}
		}
		return true;
	}
	
	private boolean validateNinePatches() {
		// Only keys ending in ".9" are checked, and each key is opened as a file from the app's
		// private storage.
		for (String filename : images.keySet()) {
			if (filename.endsWith(".9")) {
				try {
					FileInputStream in = VinsonApp.getInstance().openFileInput(filename);
					Bitmap b = BitmapFactory.decodeStream(in);
					in.close();
					// A bitmap that fails to decode, or decodes without nine-patch chunk data,
					// makes the whole set invalid.
					if (b == null || b.getNinePatchChunk() == null) {
						Logger.infoWithError("Config", filename +" is not a valid 9-patch");
					    return false;
					}
					b.recycle();
				} catch (IOException ex) {
					// A file that cannot be opened or read is skipped rather than counted as
					// invalid.
					continue;
				}
			}
		}
		return true;
	}
	
	/**
	 * A stored version equal to imagesVersion skips every download; otherwise each entry starts a
	 * download, and a null response counts as a failure.
	 */
	private void downloadImages(final String imagesVersion) {
		//skip the download when the stored image set is current
		if (imagesVersion.equals(AppPreferences.getInstance().getImagesVersion())) {
			imagesReady = true;
			tryComplete(imagesVersion, false);
			return;
		}
		for (final Map.Entry<String, String> entry : images.entrySet()) {
			api.downloadFile(entry.getKey(), entry.getValue(),new Response.Listener<Object>() {
					@Override
					public void onResponse(Object response) {
						Logger.verbose("Config", "Image download: "+ entry.getValue());
						// The counters and completion check are updated together so each callback
						// sees a consistent total.
						synchronized (lock) {
							if (response != null) {
								successCount++;
							} else {
								failureCount++;
							}
							tryComplete(imagesVersion, true);
						}
					}
				});
		}
	}
	
	/**
	 * Clears only the completion flags and counters; config, settings, colors, images and ready
	 * keep their values.
	 */
	private void resetState() {
		this.started = false;
		this.configLoaded = false;
		this.imagesReady = false;
		this.successCount = 0;
		this.failureCount = 0;
	}
	
	/**
	 * Reads the merged settings of the shared instance; a missing key gives null.
	 */
	public static String getString(String key) {
		return instance.settings.get(key);
	}
	
	/**
	 * Returns 0 for a missing or non-numeric value, e.g. "abc" gives 0.
	 */
	public static int getInt(String key) {
		try {
			return Integer.parseInt(instance.settings.get(key));
		} catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 * Only "true" in any letter case gives true; a missing key gives false.
	 */
	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(instance.settings.get(key));
	}
	
	/**
	 * Returns 0 before any colors are loaded; loaded colors have already passed validateColors.
	 */
	public static int getColor(String key) {
		if (instance == null || instance.colors == null) {
			return 0;
		}
		return Color.parseColor(instance.colors.get(key));
	}
	
	public boolean isReady() {
		return this.ready;
	}	
}
