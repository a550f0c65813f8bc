/*
 * Checks library-facing helpers directly, without the app's screens: FingerprintHelper returns the
 * system FingerprintManager, GigyaLog writes under its own tag only when its private flag is on,
 * and JSInterface passes Tealium's config to its callback. It also checks the hex format of
 * Sha1Utils and how DeviceUtils classifies screens under Robolectric qualifiers.
 */
package com.talnotor.vinson.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.app.common.base.util.Sha1Utils;
import com.gigya.socialize.android.fingerprint.FingerprintHelper;
import com.gigya.socialize.android.logging.GigyaLog;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.util.DeviceUtils;
import com.tealium.library.JSInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ExternalCallersTest extends AppTestBase {

    @Test
    public void fingerprintManagerIsTheSystemOneAndGigyaLogStaysQuietByDefault() {
        // assertSame shows the helper returns the very instance the application context gives out,
        // not a new one.
        assertSame(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class),
                FingerprintHelper.getSystemFingerprintManager(RuntimeEnvironment.getApplication()));
        assertNotNull(FingerprintHelper.getSystemFingerprintManager(RuntimeEnvironment.getApplication()));
        // With logging off by default, nothing at all is written under the GigyaSDK tag.
        assertTrue(ShadowLog.getLogsForTag("GigyaSDK").isEmpty());
    }

    @Test
    public void gigyaLogWritesUnderItsOwnTagWhenEnabled() throws Exception {
        // enabled is a private static field, so it is set by reflection with a null target.
        Field enabled = GigyaLog.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        try {
            IllegalStateException failure = new IllegalStateException("no sensor");
            GigyaLog.info("Net", "ok");
            GigyaLog.errorWithThrowable("Net", "failed", failure);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GigyaSDK");
            assertEquals(2, logs.size());
            assertEquals(Log.INFO, logs.get(0).type);
            // The tag and message are wrapped as <<<tag *** message>>>, while the Android log tag
            // stays GigyaSDK.
            assertEquals("<<<Net *** ok>>>", logs.get(0).msg);
            assertEquals(Log.ERROR, logs.get(1).type);
            assertEquals("<<<Net *** failed>>>", logs.get(1).msg);
            // The throwable is passed through to the log entry as the same object.
            assertSame(failure, logs.get(1).throwable);
        } finally {
            // The flag is reset in finally, because a static flag left on would make the
            // quiet-by-default test fail.
            enabled.set(null, false);
        }
    }

    @Test
    public void tealiumBridgeHandsTheConfigToItsCallback() throws Exception {
        List<String> received = new ArrayList<>();
        // The callback joins its three arguments with spaces, so the output shows exactly what the
        // bridge passed on.
        JSInterface bridge = new JSInterface((result, startTime, settings) -> received.add(result + " " + startTime + " " + settings));
        bridge.receivedConfig(200, 1700000000L, "{\"enabled\":true}");
        assertEquals("[200 1700000000 {\"enabled\":true}]", received.toString());
        // The method must carry @JavascriptInterface, or a WebView page could not call it on
        // current Android versions.
        assertNotNull(JSInterface.class.getMethod("receivedConfig", int.class, long.class, String.class).getAnnotation(JavascriptInterface.class));
        // A bridge made with a null callback must accept a config call without throwing.
        new JSInterface(null).receivedConfig(200, 0L, "{}");
    }

    @Test
    public void sha1GivesUppercaseHexOfTheUtf8Bytes() {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Sha1Utils.sha1("abc"));
        // The non-ASCII input checks that the text is hashed as its UTF-8 bytes.
        assertEquals("F424452A9673918C6F09B0CDD35B20BE8E6AE7D7", Sha1Utils.sha1("café"));
        // Each byte gives two uppercase digits with leading zeros kept: 0 becomes 00, 0xAB
        // (negative as a Java byte) becomes AB, and 0x7F becomes 7F.
        assertEquals("00AB7F", Sha1Utils.toHex(new byte[]{0, (byte) 0xAB, 0x7F}));
    }

    @Test
    public void aNormalPhoneScreenCountsAsTabletLayout() {
        // Without qualifiers, Robolectric's default screen is normal size at mdpi.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A normal-size screen is reported as tablet layout, while the small-ldpi case below
        // returns false.
        assertTrue(DeviceUtils.isTabletLayout(activity));
        assertEquals("NORMAL - MDPI", DeviceUtils.describeScreen(activity));
    }

    @Test
    @Config(qualifiers = "small-ldpi")
    public void aSmallScreenIsNoTabletLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(DeviceUtils.isTabletLayout(activity));
        assertEquals("SMALL - LDPI", DeviceUtils.describeScreen(activity));
    }
}
