/*
 * Network image view that shows a channel's live thumbnail and reloads it repeatedly while
 * attached to a window. setChannel must be called before attach, since the timer task is scheduled
 * only when channel and loader are set. Detaching cancels the timer and clears the image. Each new
 * bitmap fades in over the previous one.
 */
package com.talnotor.vinson.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.pojo.Channel;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RefreshingNetworkImageView extends NetworkImageView {
    private Timer timer;

    /**
     * Refresh period in milliseconds; it is read when the task is scheduled on attach, so a change
     * takes effect only on the next attach.
     */
    private int timerInterval = 10500;
    protected Channel channel;
    protected ImageLoader loader;

    public RefreshingNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChannel(Channel channel, ImageLoader loader) {
        super.setImageUrl(channel.getLiveThumbnailUrl(), loader);
        this.channel = channel;
        this.loader = loader;
    }

    public void setTimerInterval(int interval) {
        timerInterval = interval;
    }

    public int getTimerInterval() {
        return timerInterval;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skipped in the layout editor and when a timer already exists.
        if (timer == null && !isInEditMode()) {
            timer = new Timer();

            Random rand = new Random();

            if (loader != null && channel != null) {
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's background thread, and post moves the
                        // image request onto the UI thread; the thumbnail URL is read again on
                        // each tick.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                RefreshingNetworkImageView.this.setImageUrl(channel.getLiveThumbnailUrl(), loader);
                            }
                        });
                    }
                };

                // The first refresh comes after 300 to 399 ms, since nextInt(100) yields 0 to 99,
                // and later ones every timerInterval ms.
                timer.schedule(timerTask, (rand.nextInt(100) + 300), timerInterval);
            } else {
                Logger.info("RefreshingImage", "Did you forgot to call the setImageUrl function??");
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null && !isInEditMode()) {
            timer.cancel();
            timer = null;
        }
        setImageDrawable(null);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        final TransitionDrawable td =
                new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(getResources().getColor(android.R.color.transparent)),
                        new BitmapDrawable(getResources(), bitmap)
                });
        if (getDrawable() != null) {
            // The old image becomes the background, so it stays visible behind the new one while
            // that fades in from transparent.
            this.setBackgroundDrawable(getDrawable());
        }
        setImageDrawable(td);
        td.startTransition(200);
    }
}
