/*
 * Supplies the three fixed function pages of the main pager. Position 0 is the VOD tiles and
 * position 1 is timeshift. Position 2 is a guide screen on tablets and an EPG screen otherwise.
 * Each page builds its view against the host activity, so the context passed in must be a
 * VinsonActivity. When the primary page changes, the previous page is deactivated and the new one
 * activated, with positions passed as traced in setPrimaryItem.
 */
package com.talnotor.vinson.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.talnotor.logging.Logger;
import com.talnotor.vinson.managers.VideoPlayer;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.function.BaseFunctionView;
import com.talnotor.vinson.ui.function.EpgScreen;
import com.talnotor.vinson.ui.function.GuideScreen;
import com.talnotor.vinson.ui.function.TimeshiftView;
import com.talnotor.vinson.ui.function.VodTileScreen;

import nl.sbs.sbs6.utopia.R;

public class VinsonPagerAdapter extends PagerAdapter {

    /**
     * Page last made primary, compared by identity with the object in setPrimaryItem.
     */
    private BaseFunctionView currentPage;
    private Context context;
    private boolean isTablet;
    /**
     * Position of the previously primary page, handed to the next page's onActivate before being
     * overwritten.
     */
    private int selectedPosition;

    public VinsonPagerAdapter(Context context) {
        this.context = context;
        isTablet = this.context.getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so identity is the match.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Logger.info("VinsonAdapter", "Adding: " + position);
        BaseFunctionView view;
        if (position == 0)
            view = new VodTileScreen(context, null);
        else if (position == 1)
            view = new TimeshiftView(context, null);
        else {
            if (isTablet)
                view = new GuideScreen(context, null);
            else
                view = new EpgScreen(context, null);
        }
        // The cast requires the context to be a VinsonActivity.
        View theView = view.createView((VinsonActivity) context, container);
        container.addView(theView);

        return theView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.info("VinsonAdapter", "Removing: " + position);
        // The object is the same view that instantiateItem added.
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager can call setPrimaryItem repeatedly for the same page, so this identity check
        // runs deactivation and activation only once per change.
        if (object != currentPage) {
            if (currentPage != null)
                currentPage.onDeactivate(position);

            if(isTablet)
                VideoPlayer.getInstance().setSize(position == 2 ? 0.5f : 1f); // On tablets the video is scaled to 50% while the guide page is shown.

            currentPage = (BaseFunctionView) object;
            // Onactivate gets the old position before the update. Moving from 0 to 2 calls
            // onDeactivate(2) on the old page and onActivate(0) on the new one, then
            // selectedPosition becomes 2.
            currentPage.onActivate(selectedPosition);
            selectedPosition = position;
        }
    }
}
