/*
 * Image view that plays a frame animation taken from its own background, running it only while
 * attached to a window and visible.
 */
package com.talnotor.vinson.ui.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import nl.sbs.sbs6.utopia.R;

public class LoadingHud extends AppCompatImageView {
    private AnimationDrawable animation;

    public LoadingHud(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingHud(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAnimation();
    }

    private void loadAnimation() {
        this.setBackgroundResource(R.drawable.loading_animated);
        // The cast requires loading_animated to be an animation-list drawable.
        this.animation = (AnimationDrawable) this.getBackground();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Hiding the view stops the frames and any other visibility restarts them; the null checks
        // cover calls that arrive before loadAnimation has assigned the field.
        if(visibility == View.GONE || visibility == View.INVISIBLE) {
            if(animation != null) animation.stop();
        } else {
            if(animation != null) animation.start();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        animation.start();
    }

    @Override
    public void onDetachedFromWindow() {
        // The animation is stopped before the superclass detaches.
        animation.stop();
        super.onDetachedFromWindow();
    }
}
