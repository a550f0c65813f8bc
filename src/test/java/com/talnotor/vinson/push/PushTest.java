/*
 * Tests push messaging end to end against the in-process backend. At start-up the app registers an
 * SNS endpoint and subscribes it to the topic, and after a user logs in it writes that endpoint
 * into the account's app token list. A received push message is turned by SNSIntentService into a
 * notification that opens VinsonActivity. When endpoint creation fails, registration stops before
 * any account is touched, and logging out leaves the account alone too.
 */
package com.talnotor.vinson.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.account.AccountTest;
import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.utopia.SNSEntry;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.BackendServer;

public class PushTest extends AppTestBase {

    /**
     * Topic whose subscriptions the backend is asked about; the endpoint the app registers must
     * end up subscribed to it.
     */
    private static final String TOPIC = "arn:aws:sns:eu-west-1:000000000000:vinson-news";

    @Test
    public void registrationMakesAnEnabledSubscribedEndpointAndSyncsTheAccount() {
        VinsonActivity activity = AppRun.startToPlayer();
        // The SNS token must be set first, because the subscription is looked up by it.
        AppRun.waitFor("the subscription", () -> UserManager.getInstance().getSnsToken() != null
                && BackendServer.snsSubscribed(TOPIC, UserManager.getInstance().getSnsToken()));
        String endpoint = UserManager.getInstance().getSnsToken();
        String token = AppPreferences.getInstance().getRegistrationId();
        // The endpoint's attributes must carry the device registration id as its token and mark it
        // enabled.
        Map<String, String> attributes = BackendServer.snsEndpoint(endpoint);
        assertEquals(token, attributes.get("Token"));
        assertEquals("true", attributes.get("Enabled"));
        // Before anyone logs in, the account's app token list is still empty.
        assertEquals("[]", AccountTest.appTokens("u1001"));

        AppRun.logIn(activity, "premium@vinson.test", "premium123");
        // Logging in adds this device to the account's list, so the wait watches for the
        // registration id to appear in the stored JSON.
        AppRun.waitFor("the app tokens", () -> AccountTest.appTokens("u1001").contains(token));
        // The stored list parses as SNS entries, and exactly one must exist, naming this endpoint,
        // the phone OS and the app version.
        SNSEntry[] entries = new Gson().fromJson(AccountTest.appTokens("u1001"), SNSEntry[].class);
        assertEquals(1, entries.length);
        assertEquals(endpoint, entries[0].snsArn);
        assertEquals("androidphone", entries[0].os);
        assertEquals("3.1.1", entries[0].appVersion);

        // at the next start, an entry stored without a token is dropped when the list is synced
        AppRun.close();
        AppRun.freshInstall();
        // Seeds the account with an entry that has only an os field, so the sync at launch has
        // something to discard.
        AccountTest.account("u1001").getAsJsonObject("data").addProperty("appTokenData", "[{\"os\":\"androidtablet\"}]");
        AppRun.launch();
        AppRun.waitFor("the synced list", () -> AccountTest.appTokens("u1001").contains(token));
        // Only one entry is left: the seeded one is gone and this device's entry is not
        // duplicated.
        assertEquals(1, new Gson().fromJson(AccountTest.appTokens("u1001"), SNSEntry[].class).length);
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // A broadcast shaped like a cloud messaging receive for this package, with the message
        // text in the default extra.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("default", "The final tonight at 20:00");
        app.sendBroadcast(push);
        // Lets the broadcast reach its receiver, which asks for the intent service to be started.
        AppRun.runFor(50);

        // Robolectric only records started services, so the test checks which one was requested
        // and then creates and runs it itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SNSIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(SNSIntentService.class, started).create().handleIntent();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 1000, with the push text as content and the app name
        // as title.
        Notification notification = shadowOf(notifications).getNotification(1000);
        assertNotNull(notification);
        assertEquals("The final tonight at 20:00", shadowOf(notification).getContentText().toString());
        assertEquals(app.getString(nl.sbs.sbs6.utopia.R.string.app_name), shadowOf(notification).getContentTitle().toString());
        // Its content intent must be an activity intent aimed at VinsonActivity, so tapping it
        // opens the app.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(VinsonActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void failedEndpointEndsRegistrationSoTheAccountIsLeftAlone() {
        // With this platform application ARN in the config, creating the endpoint fails, so
        // registration ends early.
        BackendServer.data().getAsJsonObject("configvalues").getAsJsonObject("android_misc")
                .addProperty("SNSPlatformEndPointArn", "arn:aws:sns:eu-west-1:000000000000:vinson-android");
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.logIn(activity, "premium@vinson.test", "premium123");
        // A fixed wait is used because there is no state change to wait for when nothing should
        // happen.
        AppRun.runFor(1000);
        assertNull(UserManager.getInstance().getSnsToken());
        assertEquals("[]", AccountTest.appTokens("u1001"));

        // Logging out must not touch the account's list either.
        UserManager.getInstance().logout(true);
        AppRun.waitFor("the logout", () -> !UserManager.getInstance().isLoggedIn());
        assertEquals("[]", AccountTest.appTokens("u1001"));
    }
}
