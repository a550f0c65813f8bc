/*
 * Network image view whose requestLayout does nothing, so loading an image never triggers a layout
 * pass; its size must come from the layout alone.
 */
package com.talnotor.vinson.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import com.android.volley.toolbox.NetworkImageView;

public class OptimizedNetworkImageView extends NetworkImageView {
    public OptimizedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void requestLayout() {
        // Intentionally never requests a layout
    }
}
