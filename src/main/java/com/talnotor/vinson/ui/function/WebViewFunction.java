/*
 * Shows a web page inside a function screen. The URL comes from the arguments on attach. On
 * activation the page loads at once, or, when the "token" argument is set, only after a token
 * refresh ends in a LoginCookieEvent on the bus; onWebToken then writes the login cookie and loads
 * the page. A WebViewClient shows a loading overlay during each page load and shows an in-page
 * back button while the WebView has history. Links with schemes the WebView cannot open go either
 * to in-app playback or to an external link dialog. Bus registration lasts from onActivate to
 * onDeactivate.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.squareup.otto.Subscribe;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.holders.ShowPlayerEvent;
import com.talnotor.vinson.holders.LoginCookieEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.util.DeviceUtils;
import com.talnotor.vinson.util.DrawableFactory;
import com.talnotor.vinson.util.UiUtils;

import nl.sbs.sbs6.utopia.R;

public class WebViewFunction extends BaseFunctionView implements View.OnClickListener {
    private WebView webView;
    private View loadingView;
    private View webBackButton;

    private String url;

    public WebViewFunction(Context context, Bundle args) {
        super(context, false, args);
    }

    @Override
    protected void onAttach(VinsonActivity activity) {
        // Read once per attach; onActivate and onWebToken both load this value.
        url = args.getString("url");
    }

    @Override
    protected void onSetup() {
    }

    @Override
    protected void inflateContent(ViewGroup container) {
        contentView = inflater.inflate(R.layout.function_webview, container, false);
        loadingView = contentView.findViewById(R.id.webview_loading);
        loadingView.setBackground(DrawableFactory.createLoaderCircle(activity));

        webBackButton = contentView.findViewById(R.id.webview_back);
        webBackButton.setOnClickListener(this);

        webView = (WebView) contentView.findViewById(R.id.webview_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // setAcceptThirdPartyCookies exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // bringToFront keeps the loader above the WebView while each page loads.
                loadingView.bringToFront();
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingView.setVisibility(View.GONE);
                // The back button is shown only while the WebView history has an earlier entry: it
                // is hidden on the first page and shown after one link has been followed.
                webBackButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Checked on each resource load as well, so the button state can change before the
                // page has finished.
                webBackButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only unsupported schemes are handled; every other error code is just logged.
                if(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                    // Unsupported scheme: handle app links here, pass other links on
                    if (failingUrl.startsWith(activity.getString(R.string.scheme))) {
                        // The screen closes and a ShowPlayerEvent goes to the bus only when playVodUri
                        // returns true; otherwise the WebView stays as it is.
                        if (DeviceUtils.playVodUri(Uri.parse(failingUrl), false)) {
                            goBack();
                            BusProvider.getBus().post(new ShowPlayerEvent());
                        }
                    } else {
                        // Links with other schemes are offered through a dialog, and goBack steps
                        // the WebView off the failed navigation.
                        UiUtils.showExternalLinkDialog(activity, failingUrl);
                        view.goBack();
                    }
                } else {
                    Logger.verbose("WebView", "Error in webview: " + description + " (" + failingUrl + ")");
                }
            }
        });
    }

    /**
     * Cookies are cleared and the page is replaced with a blank one before the base class decides
     * whether the back press is consumed.
     */
    @Override
    public boolean onBackPressed() {
        UiUtils.clearCookies();
        webView.loadUrl("about:blank");
        return super.onBackPressed();
    }

    @Override
    public void onActivate(int lastPosition) {
        // Registered before the token refresh starts, so the LoginCookieEvent that ends it can
        // reach onWebToken.
        BusProvider.getBus().register(this);

        if (args.getBoolean("token")) {
            // The loader stays up until onWebToken hides it; this branch loads no page until then.
            loadingView.setVisibility(View.VISIBLE);
            UserManager.getInstance().refreshTokenAndNotify();
        } else
            webView.loadUrl(url);
    }

    @Override
    public void onDeactivate(int newPosition) {
        // Pairs with register(this) in onActivate.
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // Only the in-page back button is handled, and it walks WebView history, not the screen
        // stack.
        if(view == webBackButton) {
            if (webView.canGoBack())
                webView.goBack();
        }
    }

    @Subscribe
    public void onWebToken(LoginCookieEvent event) {
        loadingView.setVisibility(View.GONE);
        // Writes the current user's cookie for url before the delayed load below reads it.
        UiUtils.setWebCookie(url, UserManager.getInstance().getUser(), activity);
        // The load runs 300 ms later on the WebView's thread; the log records whether
        // CookieManager returns a cookie for url at that moment.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.verbose("View", "cookie set: " + (CookieManager.getInstance().getCookie(url) != null));
                webView.loadUrl(url);
            }
        }, 300);
    }
}
