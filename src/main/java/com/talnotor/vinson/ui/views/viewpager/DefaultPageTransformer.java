/*
 * Resets every page to full scale and opacity whatever its position, undoing any scale or alpha
 * left on it earlier.
 */
package com.talnotor.vinson.ui.views.viewpager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Leaves pages as the pager places them.
 */
public class DefaultPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setAlpha(1f);
    }
}
