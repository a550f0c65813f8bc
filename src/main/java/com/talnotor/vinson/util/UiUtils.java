/*
 * Static UI helpers that set and clear WebView cookies, hide the soft keyboard, and show confirm
 * dialogs whose texts come from LanguageManager. Every dialog goes through
 * DialogUtils.showConfirmDialog with the title and message first. The cancel-side label comes
 * before the confirm-side label, and their listeners follow in that same order, then the context.
 * The upsell and external-link dialogs open an ACTION_VIEW intent when confirmed.
 */
package com.talnotor.vinson.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.app.common.base.util.DialogUtils;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.pojo.Availability;
import com.talnotor.vinson.pojo.utopia.GetCookie;
import com.talnotor.vinson.pojo.utopia.GigyaUser;

import nl.sbs.sbs6.utopia.R;

public class UiUtils {
    /**
     * The cookie is written only when the user carries one, composed as name=value with Domain and
     * Path attributes for the given url. createInstance must run before
     * CookieSyncManager.getInstance is used for sync. flush is called only above Lollipop (API
     * 21).
     */
    public static void setWebCookie(String url, GigyaUser user, Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        if (user.cookie != null) {
            cookieManager.setAcceptCookie(true);
            GetCookie cookie = user.cookie;
            cookieManager.setCookie(url, cookie.cookieName + "=" + cookie.cookieValue + "; Domain=" + cookie.cookieDomain + "; Path=" + cookie.cookiePath);
            CookieSyncManager.getInstance().sync();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            }
        }
    }

    public static void clearCookies() {
        // This removes every cookie in the WebView store, not just the one set above.
        CookieManager.getInstance().removeAllCookie();
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

        } catch (Exception e) {
            // Nothing to hide, e.g. when no view has focus
        }
    }


    static public void showUpsellDialog(final Context context, Availability availability) {
        String availabilityString = "";
        // Both free and premium flags give the registered and premium texts joined by the "and"
        // text, free alone gives the registered text, and anything else gives the premium text.
        // The anonymous flag is not read.
        if (availability.free && availability.premium) {
            availabilityString = LanguageManager.getInstance().getValue("utopia_nofree_content_registered") + " " +
                                 LanguageManager.getInstance().getValue("utopia_nofree_content_and") + " " +
                                 LanguageManager.getInstance().getValue("utopia_nofree_content_premium");
        } else if (availability.free) {
            availabilityString = LanguageManager.getInstance().getValue("utopia_nofree_content_registered");
        } else {
            availabilityString = LanguageManager.getInstance().getValue("utopia_nofree_content_premium");
        }
        // The chosen wording fills the format placeholder of utopia_nofree_content. The cancel
        // side has no listener, and confirming opens the configured UpsellLink.
        DialogUtils.showConfirmDialog(context.getResources().getString(R.string.app_name),
                String.format(LanguageManager.getInstance().getValue("utopia_nofree_content"), availabilityString),
                LanguageManager.getInstance().getValue("cancel"),
                LanguageManager.getInstance().getValue("ok"),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No new-task flag is added, so context must be able to start an activity
                        // directly, for example an Activity.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigManager.getString("UpsellLink")));
                        context.startActivity(intent);
                    }
                }
                , context);

    }

    /**
     * Standard dialog for errors that can be retried.
     * retry button is always 'LanguageManager.getInstance().getValue("retry")',
     * the close button is only shown when a cancel listener is given.
     *
     * @param ctx              context to show the dialog in
     * @param message          message to show
     * @param onRetryListener  called when retry is pressed
     * @param onCancelListener called when close is pressed, may be null
     */
    public static void showRetryDialog(Context ctx, String message, DialogInterface.OnClickListener onRetryListener, DialogInterface.OnClickListener onCancelListener) {
        // Without a cancel listener the close label is null as well. The retry label and listener
        // always take the confirm side.
        DialogUtils.showConfirmDialog(ctx.getString(R.string.app_name), message, onCancelListener == null ? null : LanguageManager.getInstance().getValue("close"),
                LanguageManager.getInstance().getValue("retry"),
                onCancelListener, onRetryListener, ctx);
    }

    public static void showExternalLinkDialog(final Context context, final String url) {
        DialogUtils.showConfirmDialog(context.getResources().getString(R.string.app_name),
                LanguageManager.getInstance().getValue("external_confirmation"),
                LanguageManager.getInstance().getValue("cancel"),
                LanguageManager.getInstance().getValue("ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If starting the view fails, for example because no app can open the URL,
                        // the exception is caught and an alert with the external_failed text is
                        // shown instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            DialogUtils.showAlertDialog(context.getResources().getString(R.string.app_name),
                                    LanguageManager.getInstance().getValue("external_failed"),
                                    LanguageManager.getInstance().getValue("ok"),
                                    context);
                        }
                    }
                }
                , context);
    }


}
