/*
 * Binds videos to grid cells that show a landscape image and a title. A cell is inflated only when
 * no recycled view is offered, and its ViewHolder is kept as the view tag. At inflation the image
 * height is set to 16:9 of the GridView's column width. Each cell is marked activated when
 * UserManager reports the user has the video's availability.
 */
package com.talnotor.vinson.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.app.common.base.adapter.ListAdapter;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.util.DrawableFactory;

import java.util.List;

import nl.sbs.sbs6.utopia.R;

public class VodCategoryAdapter extends ListAdapter<Video> {

    /**
     * Shared Volley ImageLoader, fetched from the application once in the constructor.
     */
    private ImageLoader imageLoader;

    public VodCategoryAdapter(Context context, List<Video> data) {
        super(context, data);

        imageLoader = VinsonApp.getInstance().getImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Video video = items.get(position);

        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.function_vodcategory_item, parent, false);
            ((FrameLayout) convertView).setForeground(DrawableFactory.createPaidOverlaySelector());
            viewHolder = new ViewHolder();
            viewHolder.image = (NetworkImageView) convertView.findViewById(R.id.vod_item_image);

            // The parent must be a GridView, and n columns share n-1 gaps. For example, width 720,
            // spacing 8, padding 16 on each side and 2 columns give 696, then 348 per column, then
            // 340 after the gap, so the height is 191.
            int totalWidth = parent.getWidth() + ((GridView) parent).getHorizontalSpacing() - parent.getPaddingLeft() - parent.getPaddingRight();
            int widthPerItem = totalWidth / ((GridView) parent).getNumColumns() - ((GridView) parent).getHorizontalSpacing();
            // The height is set only at inflation; recycled cells keep it.
            viewHolder.image.getLayoutParams().height = (int) (widthPerItem * 0.5625); // 16:9 height from the column width

            viewHolder.title = (TextView) convertView.findViewById(R.id.vod_item_text);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The image URL and title are set on every call, since a recycled cell holds the previous
        // video.
        viewHolder.image.setImageUrl(video.LandscapeImage, imageLoader);
        viewHolder.title.setText(video.Name);

        // Availability is checked again on each bind, so a recycled cell never keeps another
        // video's activated state.
        convertView.setActivated(UserManager.getInstance().hasAvailability(video.Availability));

        // Stores the holder on new cells so the else branch can read it back.
        convertView.setTag(viewHolder);

        return convertView;
    }

    static class ViewHolder {

        NetworkImageView image;
        TextView title;
    }
}
