/*
 * Shows the channels of the playback controller's channel store in a grid and plays the channel
 * the user taps. The base createView calls onAttach, which fetches the API client and image
 * loader, then the subclass's inflateContent, which must set channelGrid. onActivate builds a new
 * adapter and attaches it to the grid 500 ms later, and onDeactivate detaches it. A tap on a
 * playable channel starts it and goes back; any other channel opens an upsell dialog instead.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.toolbox.ImageLoader;
import com.talnotor.vinson.network.ApiClient;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.pojo.Channel;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.adapters.ChannelGridAdapter;
import com.talnotor.vinson.util.UiUtils;

public abstract class ChannelGridFunction extends BaseFunctionView implements AdapterView.OnItemClickListener
{
	protected ApiClient apiClient;
	protected ImageLoader imageLoader;

	protected GridView channelGrid;

	private ChannelGridAdapter channelAdapter;

	public ChannelGridFunction(Context context, boolean showsAsRoot, Bundle args)
	{
		super(context, showsAsRoot, args);
	}

	@Override
	protected void onAttach(VinsonActivity activity)
	{
		apiClient = VinsonApp.getInstance().getDataManager();
		imageLoader = VinsonApp.getInstance().getImageLoader();
	}

	@Override
	protected void onSetup()
	{

	}

	@Override
	public void onActivate(int currentTabIndex)
	{
		getContent();
	}

	@Override
	public void onDeactivate(int currentTabIndex)
	{
		// The adapter is dropped on every deactivate and a fresh one is built on each activate, so
		// the grid shows the channel store as it is at activation. A pending attach then attaches
		// nothing.
		channelGrid.setAdapter(null);
		channelAdapter = null;
	}

	protected void getContent()
	{
		// The runnable reads the channelAdapter field when it runs, not when it is posted, so a
		// deactivate in those 500 ms leaves the grid empty.
		channelAdapter = new ChannelGridAdapter(getContext(), PlaybackController.getInstance().getChannelStore().getChannels(), 10500);
		channelGrid.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				channelGrid.setAdapter(channelAdapter);
			}

		}, 500);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Taps can only arrive once the grid holds an adapter, so position indexes the adapter
		// built in getContent.
		Channel clickedChannel = channelAdapter.getItem(position);
		// A channel that is not playable leads to an upsell dialog that uses only its first
		// stream's availability.
		if (clickedChannel.isPlayable())
		{
			PlaybackController.getInstance().playChannel(clickedChannel.ID, null);
			// Because of the base goBack, a root page shows the player page and any other page
			// removes this function from the activity.
			goBack();
		}
		else UiUtils.showUpsellDialog(getContext(), clickedChannel.Streams.get(0).ConfigValue.availability);
	}
}
