/*
 * Flips an ImageView's picture a quarter turn about a horizontal axis with a bouncing ease. It
 * rebuilds the view's image matrix on every frame and does not fill in the Transformation it is
 * handed. The constructor attaches the animation to the view. setReverse and setVerticalPivot are
 * read on each frame, so call them before the animation runs.
 */
package com.talnotor.vinson.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class FlipAnimation extends Animation {
    /**
     * Both objects are reused on every frame. The camera state is saved and restored around each
     * use so rotations from earlier frames do not pile up.
     */
    private Camera camera = new Camera(); 
    private Matrix matrix = new Matrix();
    
    ImageView imageView;
    boolean verticalPivot;
    boolean reverse;
    boolean inverted;
    
    public FlipAnimation(ImageView imageView, int delay, int duration, boolean inverted) {
        this.imageView = imageView;
        this.inverted = inverted;
        
        setStartOffset(delay);
        setDuration(duration);
        setInterpolator(new BounceInterpolator());
        // The image matrix only takes effect with the MATRIX scale type, so without this line the
        // rotation would not show.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.clearAnimation();
        imageView.setAnimation(this);
    }
    
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }
    
    public void setVerticalPivot(boolean verticalPivot) {
        this.verticalPivot = verticalPivot;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Maps progress to 0..90 degrees, so 0.5 gives 45. Inverted runs from 90 down to 0, and
        // reverse shifts either range by 180, so reverse plus inverted starts at 270.
        int degrees = (int) (90 * interpolatedTime);
        
        if (inverted) {
            degrees = 90 - degrees;
        }
        
        if (reverse) {
            degrees += 180;
        }
        
        camera.save();
        camera.rotateX(degrees);
        camera.rotateY(0);
        camera.rotateZ(0);
        int centerX = imageView.getWidth() >> 1;
        // The pivot sits on the top edge, centred horizontally, unless verticalPivot moves it to
        // the middle of the view.
        int centerY = 0;
        if (verticalPivot) {
            centerY = imageView.getHeight() >> 1;
        }
        
        camera.getMatrix(matrix);
        // Moves the rotation origin from the top-left corner to the pivot and back again.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
        camera.restore();
        
        imageView.setImageMatrix(matrix);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
