/*
 * Builds the guide view: a week pager with scaled pages and an indicator on one side, a channel
 * grid on the other, both under configured colours. Picking a playable channel starts it and
 * closes the screen, while other channels show an upsell. The screen sits on the bus from
 * construction, and an OpenGuideEvent switches between the videos and playlists tabs.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.squareup.otto.Subscribe;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.OpenGuideEvent;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.pojo.Channel;
import com.talnotor.vinson.ui.adapters.ChannelGridAdapter;
import com.talnotor.vinson.ui.views.viewpager.CirclePageIndicator;
import com.talnotor.vinson.ui.views.viewpager.ScalePageTransformer;
import com.talnotor.vinson.util.UiUtils;

import nl.sbs.sbs6.utopia.R;

public class GuideScreen extends VodFunction implements AdapterView.OnItemClickListener
{
	private GridView channelsGrid;
	private ChannelGridAdapter channelAdapter;
	private View rightContainer;
	
	public GuideScreen(Context context, Bundle args) 
	{
		super(context, args);
		BusProvider.getBus().register( this );
	}

	@Override
	protected void inflateContent(ViewGroup container)
	{
		this.contentView = inflater.inflate( R.layout.function_guide, null );
		
		titleView = (TextView) contentView.findViewById(R.id.epg_title);
		
		weekPager = (ViewPager) contentView.findViewById(R.id.epg_pager);
		// The pager keeps two pages on each side of the current one alive, with a dimension
		// resource as the gap between pages.
		weekPager.setPageMargin(
				getResources().getDimensionPixelSize(R.dimen.epg_list_margin) );
		weekPager.setPageTransformer(false, new ScalePageTransformer(.8f));
		weekPager.setOffscreenPageLimit(2);
		
		pageIndicator = (CirclePageIndicator) contentView.findViewById(R.id.epg_indicator);
		pageIndicator.setBackgroundColor( ConfigManager.getColor("title_bar") );
		
		weekButton = contentView.findViewById( R.id.epg_week );
		weekButton.setOnClickListener(this);
		
		weekBar = contentView.findViewById( R.id.epg_weekcontainer );
		weekBar.setBackgroundColor( ConfigManager.getColor("menu_background") );
		
		weekContainer = (LinearLayout) contentView.findViewById( R.id.epg_weekselector );
		
		contentView.findViewById( R.id.epg_titlebar )
			.setBackgroundColor( ConfigManager.getColor("title_bar") );
		
		contentView.findViewById( R.id.epg_right )
			.setBackgroundColor( ConfigManager.getColor("backgrounds") );
		
		contentView.findViewById( R.id.epg_left )
			.setBackgroundColor( ConfigManager.getColor("epg_background") );
		
		rightContainer = contentView.findViewById( R.id.epg_right_container );
		
		videosTab = contentView.findViewById( R.id.epg_vod );
		playlistsTab = contentView.findViewById( R.id.epg_playlists );
		videosTab.setSelected(true);
		videosTab.setOnClickListener(this);
		playlistsTab.setOnClickListener(this);
		
		contentView.findViewById( R.id.epg_close ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});
 
		((TextView)contentView.findViewById( R.id.epg_channels_title ))
			.setText( LanguageManager.getInstance().getValue("channels_title") );
		
		channelsGrid = (GridView) contentView.findViewById(R.id.epg_channels_grid);
		channelsGrid.setOnItemClickListener( this );
		
		buildWeekBar();
	}
	
	@Override
	protected void getContent()
	{
		super.getContent();
		
		// The channel grid is filled 300 ms after the base content request, from the channels the
		// playback controller's channel store holds at that moment.
		channelsGrid.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				channelAdapter = new ChannelGridAdapter( getContext()
						, PlaybackController.getInstance().getChannelStore().getChannels()
						, 10500 );
				channelsGrid.setAdapter( channelAdapter );
			}
		}, 300);
	}
	
	@Override
	public boolean canGoBack(int x, int y)
	{
		if (isBusy())
			return false;

		if (x < rightContainer.getX() || weekPager.getCurrentItem() == 0)
			return true;

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Grid taps are handled here; taps on any other adapter view go to the superclass.
		if (parent == channelsGrid)
		{
			Channel channel = channelAdapter.getItem(position); 
			
			if (channel.isPlayable())
			{
				PlaybackController.getInstance().playChannel( channel.ID, null );
				goBack();
			}
			else
			{
				// A channel that can't be played takes its upsell availability from its first
				// stream, so it needs at least one.
				UiUtils.showUpsellDialog( getContext(), channel.Streams.get(0).ConfigValue.availability );
			}
		}
		else
		{
			super.onItemClick(parent, view, position, id);
		}
	}

	@Subscribe
	public void onOpenGuide(OpenGuideEvent event)
	{
		// playlists true shows the playlists tab, false the videos tab.
		if (event.playlists)
			switchToPlaylistsMode();
		else
			switchToVideosMode();
	}
}
