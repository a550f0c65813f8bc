/*
 * Lists videos as rows with a landscape icon and a name. The title is drawn in the paid colour
 * when UserManager reports the user has the video's availability, and in the not-paid colour
 * otherwise. Both colours are read from ConfigManager once, at construction. Rows are reused
 * through a ViewHolder stored as the view tag.
 */
package com.talnotor.vinson.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.app.common.base.adapter.ListAdapter;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.Video;

import java.util.List;

import nl.sbs.sbs6.utopia.R;

public class VodListAdapter extends ListAdapter<Video>{

	private ImageLoader imageLoader;
	
	/**
	 * Resolved once in the constructor, so a later config change does not reach an existing
	 * adapter.
	 */
	private final int paidColor, notPaidColor;

	public VodListAdapter(Context context, List<Video> data) {
		super(context, data);
		
		imageLoader = VinsonApp.getInstance().getImageLoader();
		notPaidColor = ConfigManager.getColor("epg_notpaid_text");
		paidColor = ConfigManager.getColor("epg_paid_text");
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder viewHolder;
		
		if(convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.vod_listitem, parent, false);
			viewHolder.image = (NetworkImageView)convertView.findViewById(R.id.vod_listitem_icon);
			viewHolder.title = (TextView)convertView.findViewById(R.id.vod_listitem_name);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final Video video = items.get(position);
		
		// The icon and name are rebound on every call because a recycled row still shows the
		// previous video.
		viewHolder.image.setImageUrl(video.LandscapeImage, imageLoader);
		viewHolder.title.setText(video.Name);

		// The colour is set in both cases, so a recycled row never keeps the previous video's
		// colour.
		viewHolder.title.setTextColor(UserManager.getInstance().hasAvailability(video.Availability) ? paidColor : notPaidColor);
		
		// Stores the holder on new rows so the else branch can read it back.
		convertView.setTag(viewHolder);
		return convertView;
	}

	static class ViewHolder
	{
		NetworkImageView image;
		TextView title;
	}
}
