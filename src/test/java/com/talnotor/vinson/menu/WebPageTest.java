/*
 * Checks web pages inside the app. A personalised page loads only once the login cookie is set,
 * and shows a back button while there is history to go back to. For unsupported-scheme errors, the
 * app asks before handing a link outside the app, while its own scheme plays a clip in the app.
 * The settings dialog's About page is closed by the back key before the dialog itself. The tests
 * call WebViewClient callbacks and push history entries through the shadow themselves, rather than
 * loading real pages.
 */
package com.talnotor.vinson.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.pojo.VinsonMenuItem;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.function.TimeshiftView;
import com.talnotor.vinson.ui.function.WebViewFunction;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import nl.sbs.sbs6.utopia.R;

public class WebPageTest extends AppTestBase {

    private static WebView webPage(VinsonActivity activity) {
        ViewGroup functions = activity.findViewById(R.id.main_function1);
        // Only a WebViewFunction on top of main_function1 counts; anything else gives null.
        View top = functions.getChildCount() == 0 ? null : functions.getChildAt(functions.getChildCount() - 1);
        return top instanceof WebViewFunction ? top.findViewById(R.id.webview_webview) : null;
    }

    /** The page as the backend serves it to a browser holding these cookies. */
    private static String served(String url, String cookies) throws Exception {
        // Asks the backend from the test JVM with the app's cookies, which checks that the cookie
        // identifies the user.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookies);
        // try-with-resources closes the stream; the whole body is read as UTF-8.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void personalisedPageLoadsWithTheLoginCookieAndGoesBackInItsHistory() throws Exception {
        VinsonActivity activity = AppRun.startToPlayer();
        AppRun.logIn(activity, "premium@vinson.test", "premium123");

        DrawerMenuTest.tap(activity, "My account");
        WebView web = webPage(activity);
        // The page waits for the login cookie before it loads.
        AppRun.waitFor("the login cookie", () -> CookieManager.getInstance().getCookie(DrawerMenuTest.PAGES + "account") != null);
        // The load comes after the cookie, not at the same moment; the check below finds it within
        // 400 ms.
        assertNull(shadowOf(web).getLastLoadedUrl());
        AppRun.runFor(400);
        assertEquals(DrawerMenuTest.PAGES + "account", shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(DrawerMenuTest.PAGES + "account");
        assertTrue(served(DrawerMenuTest.PAGES + "account", cookies).contains("Logged in as Paula."));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The back button sits in the function two levels above the WebView.
        View back = ((View) web.getParent().getParent()).findViewById(R.id.webview_back);
        shadowOf(web).pushEntryToHistory(DrawerMenuTest.PAGES + "account");
        shadowOf(web).pushEntryToHistory(DrawerMenuTest.PAGES + "account-details");
        // With two history entries, finishing the second page makes going back possible, so the
        // button shows.
        client.onPageFinished(web, DrawerMenuTest.PAGES + "account-details");
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // The click goes back one entry in the shadow history.
        assertEquals(DrawerMenuTest.PAGES + "account", web.getOriginalUrl());
        client.onPageFinished(web, DrawerMenuTest.PAGES + "account");
        // At the first entry there is nothing left to go back to, so the button hides.
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void appLinksPlayInTheAppAndOtherLinksAskFirst() {
        VinsonActivity activity = AppRun.startToPlayer();
        DrawerMenuTest.tap(activity, "Info");
        WebView web = webPage(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        shadowOf(web).pushEntryToHistory(DrawerMenuTest.PAGES + "info");
        shadowOf(web).pushEntryToHistory("mailto:info@vinson.test");
        // The mailto entry fails as an unsupported scheme; the app asks for confirmation and goes
        // back to the info page.
        client.onReceivedError(web, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", "mailto:info@vinson.test");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This link opens outside the app. Do you want to continue?", shadowOf(confirm).getMessage().toString());
        assertEquals(DrawerMenuTest.PAGES + "info", web.getOriginalUrl());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.runFor(50);
        // Accepting hands the mailto address to another activity.
        assertEquals("mailto:info@vinson.test", shadowOf(activity).getNextStartedActivity().getDataString());

        // An address in the app's own scheme with openVod and a streamKey plays that clip, closes
        // the web page and moves the pager to page 1.
        client.onReceivedError(web, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME",
                activity.getString(R.string.scheme) + "://openVod?streamKey=clip_weather");
        AppRun.waitFor("the clip", () -> shadowOf(AppRun.video(activity)).getVideoURIString().contains("clip_weather"));
        assertNull(webPage(activity));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void settingsShowTheAboutPageAndBackClosesItFirst() {
        VinsonActivity activity = AppRun.startToPlayer();
        View player = AppRun.page(activity, TimeshiftView.class);
        // Opens the player's menu and clicks each item whose tag has staticId 1; a fragment tagged
        // "settings" is expected to follow.
        player.findViewById(R.id.timeshift_menu_button).performClick();
        ViewGroup menu = player.findViewById(R.id.timeshift_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((VinsonMenuItem) menu.getChildAt(i).getTag()).staticId == 1) {
                menu.getChildAt(i).performClick();
            }
        }
        AppRun.waitFor("the settings", () -> activity.getSupportFragmentManager().findFragmentByTag("settings") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("settings")).getDialog();
        // The dialog's decor view is used as the root for searching visible texts.
        View root = dialog.getWindow().getDecorView();
        assertTrue(AppRun.visibleTexts(root).containsAll(List.of("Settings", "General", "About",
                activity.getString(R.string.app_name) + " v3103 (3.1.1)")));

        // About shows its web view with the about page and hides the "About" entry.
        root.findViewById(R.id.settings_general_about).performClick();
        WebView about = root.findViewById(R.id.settings_webview);
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals(DrawerMenuTest.PAGES + "about", shadowOf(about).getLastLoadedUrl());
        assertFalse(AppRun.visibleTexts(root).contains("About"));

        // The first back only hides the About page and leaves the dialog showing.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.runFor(50);
        assertEquals(View.GONE, about.getVisibility());
        assertTrue(dialog.isShowing());
        assertTrue(AppRun.visibleTexts(root).contains("About"));

        // The second back closes the dialog itself.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.runFor(50);
        assertFalse(dialog.isShowing());
    }
}
