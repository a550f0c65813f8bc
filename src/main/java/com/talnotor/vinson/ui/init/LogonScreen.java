package com.talnotor.vinson.ui.init;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.holders.ActivityStoppedEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.LoggedInEvent;
import com.talnotor.vinson.managers.UserManager;

/**
 * Has no layout and stays invisible; it only restores the session and removes itself when a
 * LoggedInEvent or ActivityStoppedEvent event arrives.
 */
public class LogonScreen extends BaseScreen {
    public LogonScreen(Context context, Bundle arguments) {
        super(context, arguments);
    }

    @Override
    protected void inflateContent(ViewGroup container) {
    }

    @Override
    protected void onInit() {
        setVisibility(INVISIBLE);
        Logger.debug("Cycle", "Logon");
    }

    @Override
    public void onStart() {
        // Paired with unregister(this) in onStop, and done before restoreSession starts.
        BusProvider.getBus().register(this);

        UserManager.getInstance().restoreSession();
    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
    }

    @Subscribe
    public void onTokensFinished(LoggedInEvent event) {
        // The overlay is removed before channels are initialized.
        activity.removeOverlay(this);
        this.getChannels();
    }

    @Subscribe
    public void onActivityStopped(ActivityStoppedEvent event) {
        activity.removeOverlay(this);
        // When the activity stops, the overlay goes and pending token requests stop.
        UserManager.getInstance().stopTokenRequests();
    }
}
