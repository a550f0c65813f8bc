package com.talnotor.vinson.ui.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Drives a view's layout height from 0 up to targetHeight, or from targetHeight down to 0, with a
 * layout pass on every frame.
 */
public class HeightAnimation extends Animation {
    
    private int targetHeight;
    private View view;
    private boolean expanding;
    
    /**
     * Animates the height of the given view and starts the animation on it.
     * 
     * @param view The View that needs to be animated.
     * @param targetHeight The final height of the view after the animation.
     * @param duration The duration of the animation.
     * @param expanding true to make the view expand to the target height, false to make it shrink to zero.
     */
    public HeightAnimation(View view, int targetHeight, int duration, boolean expanding) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.expanding = expanding;
        
        setDuration(duration);
        
        if (expanding) {
            setInterpolator(new DecelerateInterpolator());
        } else {
            setInterpolator(new AccelerateInterpolator());
        }
        
        // Replaces any animation already on the view. This one starts on the view's next draw.
        view.clearAnimation();
        view.setAnimation(this);
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        int newHeight;
        if (expanding) {
            newHeight = (int)(targetHeight * interpolatedTime);
        } else {
            // Shrinking always starts at targetHeight, not at the view's current height. At time 1
            // the height is 0.
            newHeight = (int)(targetHeight * (1 - interpolatedTime));
        }
        
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }
    
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
