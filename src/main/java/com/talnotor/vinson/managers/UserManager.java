/*
 * Keeps the signed-in user's state by talking to Gigya and the app's API client, and announces
 * each outcome as an event on the shared bus. The lazily created singleton initializes Gigya
 * unless login is disabled. fetchAccountInfo loads the account into the shared GigyaUser, builds
 * an auth token from its signature fields, and then requests the login cookie or the long-lived
 * token, or posts a refresh event. The same user object also holds a per-device list of push
 * tokens. syncAppTokens and logout edit that list and write it back to the Gigya account data. The
 * stopRequested and snsFinished flags gate what responses and logout are allowed to do.
 */
package com.talnotor.vinson.managers;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.common.base.util.ListUtils;
import com.gigya.socialize.GSKeyNotFoundException;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.network.ApiClient;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.holders.RestartEvent;
import com.talnotor.vinson.holders.LoginCookieEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.RequestFailedEvent;
import com.talnotor.vinson.holders.TokenRefreshedEvent;
import com.talnotor.vinson.holders.LoggedInEvent;
import com.talnotor.vinson.pojo.Availability;
import com.talnotor.vinson.pojo.utopia.GetCookie;
import com.talnotor.vinson.pojo.utopia.GigyaUser;
import com.talnotor.vinson.pojo.utopia.LongLivedAuthToken;
import com.talnotor.vinson.pojo.utopia.SNSEntry;

import java.io.InvalidClassException;
import java.util.Iterator;
import java.util.List;

/**
 * Central Gigya interface
 */
public class UserManager {

	/**
	 * Resolved once, when the instance is built; it supplies server time for the premium check and
	 * performs the cookie and token requests.
	 */
	private ApiClient apiService = VinsonApp.getInstance().getDataManager();
	private GigyaUser user;
	private boolean adsEnabled;
	/**
	 * Only when true does logout strip this device's push entry from the account before clearing
	 * the session.
	 */
	private boolean snsFinished;
	/**
	 * Set by stopTokenRequests and cleared only by restoreSession; while set, account-info
	 * responses are dropped without posting any event.
	 */
	private boolean stopRequested;
	private String snsToken;
	private String snsTopicArn;
	private static UserManager instance;
	private AppPreferences prefs;


	/**
	 * Gigya is initialized before prefs and the empty user are set, and only when the
	 * LoginDisabled config flag is off.
	 */
	private UserManager() {
		// check if Loginfunctionality is disabled, then Gigya isn't needed either
		if(!ConfigManager.getBoolean("LoginDisabled")) {
			GSAPI.getInstance()
					.initialize(VinsonApp.getInstance(), ConfigManager
							.getInstance()
							.getConfig().custom_gigyaapikey, ConfigManager
							.getString("GigyaAPIDomain"));
		}

        prefs = AppPreferences.getInstance();
		user = new GigyaUser();
	}

	/**
	 * The first call runs the constructor, so it may initialize Gigya as a side effect.
	 */
	public static UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	private String buildAuthToken() {
		// Joins userID, signatureTimestamp and UIDSignature with dots, then Base64-encodes the
		// result on one line; a null field becomes the text "null" through string concatenation.
		String authToken = Base64.encodeToString((user.userID + "." + user.signatureTimestamp + "." + user.UIDSignature).getBytes(), Base64.NO_WRAP);
		// make URL safe
		authToken = authToken.replace("+", "-").replace("/", "_").replace("=", "").replace("$", "");
		authToken = authToken.replace("+", "");
		return authToken;
	}

	/**
	 * Restores the user from Gigya.
	 */
	public void restoreSession() {
		// Clears a previous stop so the fetch started here can deliver its result.
		stopRequested = false;
		fetchAccountInfo(false, false);
	}

	public void refreshToken() {
		// postRefreshEvent makes a successful fetch post TokenRefreshedEvent instead of fetching the
		// long-lived token.
		fetchAccountInfo(true, false);
	}

	public void refreshTokenAndNotify() {
		// The ads flag wins over postRefreshEvent, so this path fetches the login cookie and never posts
		// TokenRefreshedEvent.
		fetchAccountInfo(true, true);
	}

	public void stopTokenRequests() {
		Logger.info("UserMgr", "Stop tokens requested");
		// Only the account-info listener checks this flag; cookie or token requests already in
		// flight still post their events.
		stopRequested = true;
	}

	/**
	 * Synchronize appToken entry: update this device's entry or add a new one, then save the list
	 */
    public void syncAppTokens(GSResponseListener listener) {
        // A user never fetched or never synced has no list, so one is created before the loop and
        // the add.
        if (user.appTokenData == null) {
            user.appTokenData = ListUtils.newList();
        }

        boolean updated = false;
		for (SNSEntry entry : user.appTokenData) {
            // Only the first entry whose token equals this device's registration id is updated.
            if (TextUtils.equals(entry.token, prefs.getRegistrationId())) {
                entry.update();
                updated = true;
                break;
            }
		}
		// Blank-token entries are dropped whether or not a match was found, before the new entry
		// is added.
		removeEmptyTokens();
        if (!updated) {
            user.appTokenData.add(SNSEntry.createOwnInstance());
        }
		// The whole list is written back, not just the changed entry.
		saveAppTokens(listener);
	}

	private void saveAppTokens(GSResponseListener listener) {
		GSObject tokenData = new GSObject();
		Gson gson = new Gson();

		// The list is stored as a JSON string under appTokenData inside data; fetchAccountInfo
		// reads that same string and parses it with Gson.
		String json = gson.toJson(user.appTokenData);
		tokenData.put("appTokenData", json);
		GSObject parameters = new GSObject();
		parameters.put("data", tokenData);
		GSAPI.getInstance()
				.sendRequest("accounts.setAccountInfo", parameters, true, listener, null);
	}

	/**
	 * Fetches all accountInfo from Gigya, then fetches the login cookie or the long-lived token, or posts a refresh event
	 */
	private void fetchAccountInfo(final boolean postRefreshEvent, final boolean ads) {
		// check if Loginfunctionality is disabled, then Gigya isn't needed either
		if(ConfigManager.getBoolean("LoginDisabled")) {
			// With login disabled, no account data is read; the ads and postRefreshEvent flags are
			// ignored and the current user.authToken is used as it stands.
			fetchLongLivedToken();
			// don't forget to initalize Gigya again if the Login functionality is enabled again
		}
        else {
			// Initialization runs on every fetch and comes before the session check, which reads
			// from GSAPI.
			GSAPI.getInstance()
					.initialize(VinsonApp.getInstance(), ConfigManager
							.getInstance()
							.getConfig().custom_gigyaapikey, ConfigManager
							.getString("GigyaAPIDomain"));

			// With no session, postRefreshEvent is ignored, so no TokenRefreshedEvent is posted on this
			// path.
			if (GSAPI.getInstance().getSession() == null || !GSAPI.getInstance().getSession().isValid()) {
				if (ads) {
					fetchCookie();
				} else {
					fetchLongLivedToken();
				}
				return;
			}

			GSResponseListener customResponseListener = new GSResponseListener() {
				@Override
				public void onGSResponse(String method, GSResponse response, Object context) {
					// No event is posted for a dropped response.
					if (stopRequested) {
						return;
					}
					if (response == null || !response.isSuccess()) {
						// A failed fetch logs out without a RestartEvent, and then carries on with
						// the same choice of next step as a successful fetch.
						logout(false);

						// even if Gigya couldn't give us data
						if (ads) {
							fetchCookie();
						} else if (postRefreshEvent) {
							BusProvider.getBus().post(new TokenRefreshedEvent());
						} else {
							fetchLongLivedToken();
						}
						return;
					}
					GSObject data = response.getData();
					// Missing keys yield null, which buildAuthToken writes out as "null".
					user.signatureTimestamp = data.getString("signatureTimestamp", (String) null);
					user.userID = data.getString("UID", (String) null);
					user.UIDSignature = data.getString("UIDSignature", (String) null);
					// Each fetch resets the user to free; only a current subscription window in
					// the account data raises the user to premium.
					user.availability = Availability.MyAvailability.free;
					// Built only after all three signature fields are set, because it reads them.
					user.authToken = buildAuthToken();

					try {
						// When the lookup throws GSKeyNotFoundException, displayName keeps its
						// previous value.
						user.displayName = data.getObject("profile").getString("firstName");
					} catch (GSKeyNotFoundException ignore) {
					}

					user.socialProviders = data.getString("socialProviders", "");

					if (data.containsKey("data")) {
						try {
							GSObject dataInfo = data.getObject("data");
							// A missing start or end key throws and also skips reading
							// appTokenData, which leaves the previous list in place. Both bounds
							// are exclusive: with start 100 and end 200, server time 150 gives
							// premium and 200 stays free.
							long startTime = dataInfo
									.getLong(ConfigManager.getString("GigyaStartTimestampKey"));
							long endTime = dataInfo.getLong(ConfigManager.getString("GigyaEndTimestampKey"));
							if (startTime < apiService.getServerTime() && endTime > apiService.getServerTime()) {
								user.availability = Availability.MyAvailability.premium;                            }

							final String json = dataInfo.getString("appTokenData");
							Gson gson = new Gson();
							// The TypeToken keeps the element type, so Gson builds SNSEntry
							// objects rather than generic maps.
							user.appTokenData = gson
									.fromJson(json, new TypeToken<List<SNSEntry>>() {
									}.getType());
						} catch (GSKeyNotFoundException | InvalidClassException ignore) {
							// this is allright...
						}
					}
					// Order of precedence: ads, then postRefreshEvent, then the long-lived token.
					if (ads) {
						fetchCookie();
					} else if (postRefreshEvent) {
						BusProvider.getBus().post(new TokenRefreshedEvent());
					} else {
						fetchLongLivedToken();
					}
				}
			};
			// The manager is passed as the request context; the listener does not read it.
			GSAPI.getInstance()
					.sendRequest("accounts.getAccountInfo", new GSObject(), true, customResponseListener,
							this);
		}
	}

	/**
	 * LoginCookieEvent is posted on success and on error, so the ad flow goes on; on error, user.cookie
	 * keeps its old value.
	 */
	private void fetchCookie() {
		// The auth token is read when the request is made, so it must already have been built by a
		// fetch.
		apiService.getLoginCookie(new Response.Listener<GetCookie>() {
			@Override
			public void onResponse(GetCookie response) {
				user.cookie = response;
				BusProvider.getBus()
						.post(new LoginCookieEvent());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				BusProvider.getBus()
						.post(new LoginCookieEvent());
			}
		}, user.authToken);
	}

	private void fetchLongLivedToken() {
		apiService.getLongLivedAuthToken(new Response.Listener<LongLivedAuthToken>() {
			@Override
			public void onResponse(LongLivedAuthToken response) {
				// success separates a server rejection from a transport error, which reaches the
				// error listener instead.
				if (response.success) {
					user.longLivedAuthToken = response.authToken;
					user.showAdsForVOD = response.showAdsForVOD;
					user.refreshTokenWhen = response.expires;

					// Analytics gets the user id and login state before LoggedInEvent is posted.
					Bundle args = new Bundle(2);
					args.putString("userid", user.userID);
					args.putBoolean("loggedin", user.isLoggedIn());
					Analytics.getInstance()
							.restoreState(args);
					notifyLoggedIn();
				} else {
					// Rejection logs out and posts RequestFailedEvent(null); a transport error posts
					// the error and does not log out.
					logout(false);
					BusProvider.getBus()
							.post(new RequestFailedEvent(null));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				BusProvider.getBus()
						.post(new RequestFailedEvent(error));
			}
		}, user.authToken);
	}

	private void notifyLoggedIn() {
		BusProvider.getBus()
				.post(new LoggedInEvent());
	}

	public GigyaUser getUser() {
		return user;
	}

	public boolean isLoggedIn() {
		return user.isLoggedIn();
	}

	/**
	 * Access is tiered: anonymous users see only anonymous content, free users see anonymous or
	 * free content, and any other availability allows all three. For example, a free user checking
	 * content flagged premium only gets false.
	 */
	public boolean hasAvailability(Availability availability) {
		if (ConfigManager.getBoolean("LoginDisabled")) { //when the login functionality is disabled, no data from Gigya exists
			return true;
		}

		boolean hasAvailability = false;
		// This null check comes after the LoginDisabled check, so null still returns true when
		// login is disabled.
		if (availability == null) {
			return false;
		}
		if (user.availability == Availability.MyAvailability.anonymous) {
			return availability.anonymous;
		} else if (user.availability == Availability.MyAvailability.free) {
			hasAvailability = availability.anonymous || availability.free;
		} else {
			hasAvailability = availability.anonymous || availability.free || availability.premium;
		}
		return hasAvailability;
	}

	public void setAdsEnabled(boolean enabled) {
		adsEnabled = enabled;
	}

	public void logout(boolean eventNeeded) {
		// The device entry is removed and the SNS state reset first. The session is cleared in the
		// save callback, so the Gigya logout comes only after the save request returns.
		if (snsFinished && user != null && user.appTokenData != null) {
			Iterator<SNSEntry> iterator = user.appTokenData.iterator();
			while (iterator.hasNext()) {
				SNSEntry entry = iterator.next();
				if (TextUtils.equals(entry.token, prefs.getRegistrationId())) {
					iterator.remove();
					break;
				}
			}
			removeEmptyTokens();
			setSnsFinished(false);
			setSnsTopicArn(null);
			setSnsToken(null);
			saveAppTokens(new GSResponseListener() {
				@Override
				public void onGSResponse(String method, GSResponse response, Object context) {
					// An error is only logged; the session is cleared anyway, including when
					// response is null.
					if (response != null && response.getErrorCode() != 0) {
						Logger.warn("logout", "Gigya logout error " + response.getErrorCode());
					}
					clearSession(eventNeeded);
				}
			});
		} else {
			clearSession(eventNeeded);
		}
	}

	private void clearSession(boolean eventNeeded) {
		// Clears the Gigya session, then the local user, and reports the user id "unknown" to
		// analytics.
		GSAPI.getInstance()
				.logout();
		user.logOut();

		Bundle args = new Bundle(2);
		args.putString("userid", "unknown");
		args.putBoolean("loggedin", user.isLoggedIn());
		Analytics.getInstance()
				.restoreState(args);

		if (eventNeeded) {
			BusProvider.getBus()
					.post(new RestartEvent(null));
		}
	}

	private void removeEmptyTokens() {
		// Requires a non-null appTokenData; syncAppTokens creates it and logout checks for it.
		Iterator<SNSEntry> iterator = user.appTokenData.iterator();
		while (iterator.hasNext()) {
			SNSEntry entry = iterator.next();
			if (TextUtils.isEmpty(entry.token)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Replaces the shared user object outright; optionalLogin also posts RestartEvent.
	 */
	public void setUser(GigyaUser user, boolean optionalLogin) {
		this.user = user;
		if (optionalLogin) {
			BusProvider.getBus()
					.post(new RestartEvent(null));
		}
	}

	public void setSnsFinished(boolean snsFinished) {
		Logger.info("SNS", "SNS Finished: " + snsFinished);
		this.snsFinished = snsFinished;
	}

	public String getSnsToken() {
		return snsToken;
	}

	public void setSnsToken(String snsToken) {
		this.snsToken = snsToken;
	}

	public void setSnsTopicArn(String snsTopicArn) {
		this.snsTopicArn = snsTopicArn;
	}

}
