/*
 * Lays out a player overlay: a full-size container for player UI and, above it, a centered loader
 * made of a colored circle holding a LoadingHud. Callers put their views into getUiContainer and
 * show or hide the loader with setLoaderVisible. Both containers exist as soon as the constructor
 * returns. A MediaController is also created and anchored to this overlay.
 */
package com.talnotor.vinson.util;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.talnotor.vinson.ui.views.LoadingHud;

public class PlayerOverlay extends RelativeLayout {

    private FrameLayout loaderContainer;
    private FrameLayout uiContainer;
    private MediaController mediaController;

    public PlayerOverlay(final Context context) {
        super(context);

        setupViews();
    }

    private void setupViews() {
        this.mediaController = new MediaController(getContext());
        mediaController.setAnchorView(this);

        // ui container
        RelativeLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        uiContainer = new FrameLayout(getContext());

        // Added before the loader container, so the loader draws above the UI container.
        addView(uiContainer, params);

        // loader container
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loaderContainer = new FrameLayout(getContext());
        // The circle's intrinsic 80dp size gives this wrap_content container its size, and the hud
        // is centered inside it.
        loaderContainer.setBackground(DrawableFactory.createLoaderCircle(getContext()));

        addView(loaderContainer, params);

        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fParams.gravity = Gravity.CENTER;

        LoadingHud loadingHud = new LoadingHud(getContext(), null);
        loaderContainer.addView(loadingHud, fParams);
    }

    public FrameLayout getUiContainer() {
        return uiContainer;
    }

    public void setLoaderVisible(boolean visible) {
        // GONE also drops the loader from layout, not just from view; the UI container beneath is
        // unaffected.
        loaderContainer.setVisibility(visible ? VISIBLE : GONE);
    }
}
