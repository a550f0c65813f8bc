/*
 * Binds a list of channels to grid cells, each showing a refreshing channel image and the channel
 * name. A cell is inflated only when no recycled view is offered, and its ViewHolder is kept as
 * the view tag for later reuse. At inflation the image height is set to 16:9 of the GridView's
 * column width. Every bind marks the cell activated when its channel is playable.
 */
package com.talnotor.vinson.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.common.base.adapter.ListAdapter;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.pojo.Channel;
import com.talnotor.vinson.ui.views.RefreshingNetworkImageView;
import com.talnotor.vinson.util.DrawableFactory;

import java.util.List;

import nl.sbs.sbs6.utopia.R;

public class ChannelGridAdapter extends ListAdapter<Channel> {


    /**
     * Shared Volley ImageLoader, fetched from the application once and passed to every cell image.
     */
    private ImageLoader imageLoader;

    /**
     * Refresh interval applied to each cell image on every bind.
     */
    private int timerInterval;

    /**
     * This will construct an adapter for a list of channels.
     *
     * @param context       The context where the adapter containing the ImageView will reside in.
     * @param data          The list of channels
     * @param timerInterval The refresh interval passed to each channel image
     */
    public ChannelGridAdapter(Context context, List<Channel> data, int timerInterval) {
        super(context, data);

        this.timerInterval = timerInterval;

        imageLoader = VinsonApp.getInstance().getImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Channel channel = items.get(position);

        final ViewHolder viewHolder;
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.function_channels_item, parent, false);
            ((FrameLayout)convertView).setForeground(DrawableFactory.createPaidOverlaySelector());
            viewHolder = new ViewHolder();
            viewHolder.image = (RefreshingNetworkImageView)convertView.findViewById(R.id.channels_item_image);

            // The parent must be a GridView. One spacing is added before dividing because n
            // columns have only n-1 gaps. For example, width 1000, spacing 10, padding 20 on each
            // side and 3 columns give 970, then 323 per column, then 313 once the gap is removed,
            // so the height is 176.
            int totalWidth = parent.getWidth() + ((GridView) parent).getHorizontalSpacing() - parent.getPaddingLeft() - parent.getPaddingRight();
            int widthPerItem = totalWidth / ((GridView) parent).getNumColumns() - ((GridView) parent).getHorizontalSpacing();
            // The height is set only when a cell is inflated; recycled cells keep the height
            // computed then.
            viewHolder.image.getLayoutParams().height = (int) (widthPerItem * 0.5625); // 16:9 height from the column width

            viewHolder.name = (TextView)convertView.findViewById(R.id.channels_item_name);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Rebound on every call, since a recycled cell may still show another channel.
        viewHolder.image.setChannel(channel, imageLoader);
        viewHolder.image.setTimerInterval(timerInterval);

        viewHolder.name.setText(channel.Name);

        convertView.setActivated(channel.isPlayable());
        // For a freshly inflated cell, this stores the holder that the else branch reads back on
        // reuse.
        convertView.setTag(viewHolder);

        return convertView;
    }

    /**
     * Caches the child lookups so recycled cells skip findViewById.
     */
    static class ViewHolder
    {
        RefreshingNetworkImageView image;
        TextView name;
    }
}
