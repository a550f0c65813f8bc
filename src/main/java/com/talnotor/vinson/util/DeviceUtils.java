/*
 * Static helpers for deep links and for inspecting the screen. handleIntent passes an intent's
 * data URI to playVodUri. playVodUri acts only when the scheme matches the app's scheme resource
 * and the host is openVod, and then hands the streamKey query parameter to PlaybackController.
 * isTabletLayout and describeScreen both read the size class from the resource configuration and
 * the density from the default display's metrics.
 */
package com.talnotor.vinson.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.talnotor.logging.Logger;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.managers.PlaybackController;

import nl.sbs.sbs6.utopia.R;

public class DeviceUtils {
    /**
     * Returns true only when a video load was started; a null intent, or one without a data URI,
     * gives false.
     */
    public static boolean handleIntent(Intent intent, boolean autoPlay) {
        if (intent == null) {
            return false;
        }

        if (intent.getData() != null) {
            return playVodUri(intent.getData(), autoPlay);
        }

        return false;
    }

    public static boolean playVodUri(Uri uri, boolean autoPlay) {
        // The scheme is compared exactly, case included, with the app's scheme string from
        // resources.
        if (uri.getScheme().equals(VinsonApp.getInstance().getResources().getString(R.string.scheme))){
            Logger.info("VinsonUtils", "Should play: " + uri.getHost() + " - " + uri.getQuery());

            if ("openVod".equals(uri.getHost())) {
                try {
                    // Any exception thrown while starting playback is caught and turned into
                    // false, so callers see only success or failure.
                    PlaybackController.getInstance().loadVideo(uri.getQueryParameter("streamKey"), autoPlay);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * A small screen or a low-density display is never treated as a tablet; every other size and
     * density combination returns true.
     */
    public static boolean isTabletLayout(Activity activity) {
        Configuration c = activity.getResources().getConfiguration();
        // The mask keeps only the size bits, since screenLayout also carries other layout flags.
        if ((c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return false;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            return false;
        }

        return true;
    }

    /**
     * Builds a text such as "LARGE - XHDPI"; a density without a name shows as its number, for
     * example "NORMAL - 420".
     */
    public static String describeScreen(Activity activity) {
        int screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        String result;
        switch (screenLayout){
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                result = "LARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                result = "NORMAL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                result = "SMALL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                result = "XLARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                result = "UNDEFINED";
                break;
            default:
                result = "UNKNOWN";
                break;
        }

        result += " - ";

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                result += "LDPI";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                result += "MDPI";
                break;
            case DisplayMetrics.DENSITY_TV:
                result += "TVDPI";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                result += "HDPI";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                result += "XHDPI";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                result += "XXHDPI";
                break;
            default:
                result += metrics.densityDpi;
        }

        return result;
    }
}
