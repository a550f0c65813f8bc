/*
 * Base for overlay screens. A screen is built with its arguments; then attach gives it the
 * activity and inflater, fills it through inflateContent and calls onInit, in that order.
 * Subclasses get shared helpers that move to the logon screen and start channel loading.
 */
package com.talnotor.vinson.ui.init;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.ShowScreenEvent;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.ui.activities.VinsonActivity;

/**
 * Base class for overlay screens attached to a VinsonActivity.
 */
public abstract class BaseScreen extends RelativeLayout {
    protected VinsonActivity activity;
    protected Bundle arguments;
    protected LayoutInflater inflater;
    protected AppPreferences config;

    public BaseScreen(Context context, Bundle arguments) {
        super(context);
        this.arguments = arguments;
        this.config = AppPreferences.getInstance();
    }

    /**
     * activity and inflater are set first because inflateContent and onInit in subclasses use
     * them; the view returned is this screen itself.
     */
    public View attach(VinsonActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);

        inflateContent(this);
        onInit();

        return this;
    }

    protected abstract void inflateContent(ViewGroup container);
    protected abstract void onInit();

    public abstract void onStart();
    public abstract void onStop();

    protected void navigateToLogon() {
        // The setup flag is stored before the "logon" ShowScreenEvent is handed to the bus.
        config.markSetupDone();
        BusProvider.getBus().post(new ShowScreenEvent("logon"));
    }

    protected void getChannels() {
        // Channel loading is handed to the PlaybackController singleton.
        PlaybackController.getInstance().initialize();
    }
}
