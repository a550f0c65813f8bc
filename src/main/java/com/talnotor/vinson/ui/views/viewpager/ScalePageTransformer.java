package com.talnotor.vinson.ui.views.viewpager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Scales pages down to minScale as they move one page away from the centre.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    private final float minScale;

    public ScalePageTransformer(float minScale) {
        this.minScale = minScale;
    }

    @Override
    public void transformPage(View page, float position) {
        float scale = minScale + (1 - minScale) * (1 - Math.min(1f, Math.abs(position)));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
