/*
 * Tests of logging in and out and of the user's content tier, run against the local backend's
 * account data. Each test starts the app and acts through the login box on the pager's tile page
 * and the login dialog. It then checks the box texts, the alert messages and UserManager's user.
 * Some tests edit the backend's account JSON between steps to change the answers later requests
 * get.
 */
package com.talnotor.vinson.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.holders.RestartEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.managers.StreamSession;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.Availability;
import com.talnotor.vinson.pojo.Availability.MyAvailability;
import com.talnotor.vinson.pojo.utopia.GigyaUser;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.function.VodTileScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backend.BackendServer;
import nl.sbs.sbs6.utopia.R;

public class AccountTest extends AppTestBase {

    /**
     * Finds the tile page among the pager's current children; null while the pager does not hold
     * it.
     */
    private static View tiles(VinsonActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof VodTileScreen) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> loginBox(VinsonActivity activity) {
        // The visible texts of the login box, for example Passport and Log in when no one is
        // logged in.
        return AppRun.visibleTexts(tiles(activity).findViewById(R.id.loginblock_user_box));
    }

    private static void tapLoginBox(VinsonActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        // The tile page can be missing until the pager has built the switched item.
        AppRun.waitFor("the tile page", () -> tiles(activity) != null);
        tiles(activity).findViewById(R.id.loginblock_user_box).performClick();
    }

    /**
     * Looks up an account by UID in the served data; returns null for an unknown UID.
     */
    public static JsonObject account(String uid) {
        for (JsonElement account : BackendServer.data().getAsJsonObject("accounts").getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("UID").getAsString().equals(uid)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    public static String appTokens(String uid) {
        // The account's appTokenData as one string; callers test whether a push token occurs in
        // it.
        return account(uid).getAsJsonObject("data").get("appTokenData").getAsString();
    }

    @Test
    public void loginWithIdAndPasswordShowsTheUserInTheDrawer() {
        VinsonActivity activity = AppRun.startToPlayer();
        assertEquals(List.of("Passport", "Log in"), loginBox(activity));
        tapLoginBox(activity);
        View login = activity.findViewById(R.id.gigyalogin_login);
        TextView id = activity.findViewById(R.id.gigyalogin_username);
        TextView password = activity.findViewById(R.id.gigyalogin_password);

        id.setText("premium@vinson.test");
        // With the ID but no password, the login shows no error and no loading indicator after 300
        // ms.
        login.performClick();
        AppRun.runFor(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.login_loading).getVisibility());

        // A wrong password yields the incorrect credentials message and leaves the user logged
        // out.
        password.setText("wrong");
        login.performClick();
        AppRun.waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The e-mail address or password is incorrect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(UserManager.getInstance().isLoggedIn());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The right password logs in; the box then shows the user's name and Log out.
        password.setText("premium123");
        login.performClick();
        AppRun.waitFor("the user's name", () -> tiles(activity) != null && loginBox(activity).contains("Paula"));
        assertEquals(List.of("Paula", "Log out"), loginBox(activity));
        GigyaUser user = UserManager.getInstance().getUser();
        assertEquals(MyAvailability.premium, user.availability);
        assertNotNull(user.longLivedAuthToken);
        assertFalse(user.showAdsForVOD);
    }

    @Test
    public void facebookLoginUsesTheSocialAccount() {
        VinsonActivity activity = AppRun.startToPlayer();
        JsonObject social = account("u1003");
        // With the provider removed, the first tap ends with no error, no loading indicator and no
        // login.
        social.remove("provider");
        tapLoginBox(activity);
        activity.findViewById(R.id.gigyalogin_facebook).performClick();
        AppRun.runFor(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.login_loading).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Restoring the provider lets the second tap log in as u1003 with the free tier.
        social.addProperty("provider", "facebook");
        activity.findViewById(R.id.gigyalogin_facebook).performClick();
        AppRun.waitFor("the user's name", () -> UserManager.getInstance().isLoggedIn() && tiles(activity) != null
                && loginBox(activity).contains("Sofie"));
        assertEquals(MyAvailability.free, UserManager.getInstance().getUser().availability);
        assertEquals("u1003", UserManager.getInstance().getUser().userID);
    }

    @Test
    public void subscriptionWindowBoundsDecideTheTierOnEachRestart() {
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.logIn(activity, "free@vinson.test", "free123");
        assertEquals(MyAvailability.free, UserManager.getInstance().getUser().availability);
        assertTrue(UserManager.getInstance().getUser().showAdsForVOD);

        JsonObject data = account("u1002").getAsJsonObject("data");
        // Times are in seconds. The first window covers now, the second starts an hour ahead, and
        // the third ended one second ago. Only the first gives premium; the other two give free.
        long now = System.currentTimeMillis() / 1000;
        long[][] windows = {{now - 3600, now + 3600}, {now + 3600, now + 7200}, {now - 7200, now - 1}};
        MyAvailability[] tiers = {MyAvailability.premium, MyAvailability.free, MyAvailability.free};
        for (int i = 0; i < windows.length; i++) {
            data.addProperty("subscriptionStart", windows[i][0]);
            data.addProperty("subscriptionEnd", windows[i][1]);
            // Posting a RestartEvent, then waiting until config and stream token are ready again,
            // makes each window take effect before its tier is read.
            BusProvider.getBus().post(new RestartEvent(null));
            AppRun.waitFor("the restart", () -> ConfigManager.getInstance().isReady() && StreamSession.getInstance().getToken() != null);
            assertEquals("window " + i, tiers[i], UserManager.getInstance().getUser().availability);
        }
    }

    @Test
    public void tiersAreCumulative() {
        // Checks UserManager.hasAvailability directly; the welcome screen is awaited only so the
        // app has started and has a user.
        VinsonActivity activity = AppRun.launch();
        AppRun.waitFor("the welcome screen", () -> activity.findViewById(R.id.init_welcome_next) != null);
        Availability anonymous = availability(true, false, false);
        Availability registered = availability(false, true, false);
        Availability premium = availability(false, false, true);
        UserManager users = UserManager.getInstance();
        MyAvailability[] tiers = {MyAvailability.anonymous, MyAvailability.free, MyAvailability.premium};
        // Row i gives the expected answers for tier i against content open to anonymous,
        // registered and premium users. For example, free may see anonymous and registered content
        // but not premium.
        boolean[][] allowed = {{true, false, false}, {true, true, false}, {true, true, true}};
        for (int i = 0; i < tiers.length; i++) {
            users.getUser().availability = tiers[i];
            assertEquals(tiers[i] + " anonymous", allowed[i][0], users.hasAvailability(anonymous));
            assertEquals(tiers[i] + " registered", allowed[i][1], users.hasAvailability(registered));
            assertEquals(tiers[i] + " premium", allowed[i][2], users.hasAvailability(premium));
            // A null availability is refused for every tier.
            assertFalse(users.hasAvailability(null));
        }
    }

    private static Availability availability(boolean anonymous, boolean free, boolean premium) {
        Availability availability = new Availability();
        availability.anonymous = anonymous;
        availability.free = free;
        availability.premium = premium;
        return availability;
    }

    @Test
    public void logoutAsksThenForgetsTheUserAndThisDevicesPushEntry() {
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.logIn(activity, "premium@vinson.test", "premium123");
        // The device's push registration id, read after login; the wait below needs the backend
        // account to list it.
        String token = AppPreferences.getInstance().getRegistrationId();
        AppRun.waitFor("the push entry", () -> token != null && appTokens("u1001").contains(token));

        tapLoginBox(activity);
        // Tapping the box while logged in asks a question instead of opening the login dialog.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out?", shadowOf(question).getMessage().toString());
        // Confirming must both log out and remove this device's token from the account.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("the logout", () -> !UserManager.getInstance().isLoggedIn()
                && !appTokens("u1001").contains(token));
        assertEquals(List.of("Passport", "Log in"), loginBox(activity));
        assertEquals(MyAvailability.anonymous, UserManager.getInstance().getUser().availability);
    }
}
