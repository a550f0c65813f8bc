/*
 * Network image view that fades each new bitmap in from transparent and never requests layout, so
 * image changes cause no layout pass.
 */
package com.talnotor.vinson.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import com.android.volley.toolbox.NetworkImageView;

public class OptimizedFadeInNetworkImageView extends NetworkImageView {
    public OptimizedFadeInNetworkImageView(Context context) {
        super(context);
    }

    public OptimizedFadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        final TransitionDrawable td =
                new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(getResources().getColor(android.R.color.transparent)),
                        new BitmapDrawable(getResources(), bitmap)
                });
        setImageDrawable(td);
        // Crossfade from transparent to the bitmap over 200 ms.
        td.startTransition(200);
    }

    /**
     * Because layout is never requested, the view's size has to be fixed by its layout and must
     * not depend on the loaded image.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void requestLayout() {
        // Intentionally never requests a layout
    }
}
