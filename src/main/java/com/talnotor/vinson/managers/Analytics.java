/*
 * Sends app analytics to Tealium from one shared instance. init reads the AnalyticsEnabled config
 * string to decide whether tracking stays on. If it does, init records whether the device is a
 * tablet and sends an app-start event half a second later. track builds one flat string map per
 * event from its arguments, the current user's availability and fixed labels, then hands the map
 * to Tealium. restoreState brings back the login flag and user id that each map reports.
 */
package com.talnotor.vinson.managers;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.app.common.base.util.ListUtils;
import com.tealium.library.Tealium;
import com.talnotor.vinson.app.ConfigManager;

import java.util.HashMap;
import java.util.Map;

import nl.sbs.sbs6.utopia.R;

public class Analytics {

    private static final Analytics instance = new Analytics();
    private boolean loggedIn = false;
    private String userId = "unknown";
    private boolean isTablet;
    /**
     * Starts as true, so track sends data even before init runs; only init can turn it off.
     */
    private boolean enabled = true;

    public static Analytics getInstance() {
        return instance;
    }

    private Analytics() {
    }

    public void init(final Activity activity) {
        String flag = ConfigManager.getString("AnalyticsEnabled");
        // Only the exact string "true" keeps tracking on; any other value disables every later
        // track call.
        if (flag.equals("true")) {
            isTablet = activity.getResources().getBoolean(R.bool.is_tablet);
            // A Handler built without a Looper uses the calling thread's Looper, so init must run
            // on a thread that has one, and the app-start event is sent on that thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    track("appstart", "app-start", null, null);
                }
            }, 500L);
        } else {
            enabled = false;
        }
    }

    public void track(String pageName, String eventTitle, String videoName, Map<String, String> extras) {
        if (enabled) {
            HashMap<String, String> data = ListUtils.newMap();
            data.put("titel", eventTitle);
            data.put("userid", userId);

            // pageName must be non-null. Example: "Live TV" becomes "mediaapp.live-tv".
            String fixedPage = "mediaapp." + pageName.toLowerCase().replace(" ", "-");
            data.put("name", fixedPage);

            data.put("DeviceName", Build.DEVICE);
            data.put("AppID", "3.1.1");
            data.put("uto_membershipstatus", UserManager.getInstance().getUser().availability.toString());
            data.put("member.status", UserManager.getInstance().getUser().availability.toString());
            data.put("nav", fixedPage);

            if (videoName != null) {
                data.put("video.name", videoName);
            }

            if (extras != null) {
                // Extras may overwrite any key set above, such as name or video.name, but the keys
                // put below always win over extras.
                data.putAll(extras);
            }

            // Every dot becomes a slash, including any inside pageName: "mediaapp.live-tv" gives
            // "mediaapp/live-tv".
            String slashed = fixedPage.replace(".", "/");
            data.put("page.name", slashed);
            data.put("page.hierarchy", slashed);
            data.put("page.channel", slashed);
            data.put("page.view", "page.view");
            data.put("page.site", "mediaapp.example");
            data.put("format", "mediaapp");
            data.put("country", "nl");
            data.put("broadcaster", "examplecast");
            data.put("context", isTablet ? "android tablet app" : "android mobile app");
            data.put("loginstatus", loggedIn ? "logged in" : "logged out");

            Tealium.track(null, data, null);
        }
    }

    public void trackPlayback(String streamKey, String type, int action, long pos, long dur) {
        // no-op
    }

    /**
     * savedState must be non-null; missing keys fall back to false and "unknown".
     */
    public void restoreState(Bundle savedState) {
        loggedIn = savedState.getBoolean("loggedin", false);
        userId = savedState.getString("userid", "unknown");
    }
}
