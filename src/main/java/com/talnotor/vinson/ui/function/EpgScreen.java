/*
 * Builds the week-based programme view of a VOD function. It inflates the layout and gives the
 * week pager a page transformer and a coloured page indicator. It binds the week button, the week
 * selector bar and the videos and playlists tabs to this screen as click listener, then builds the
 * week bar. An OpenGuideEvent posted on the bus switches between the two tabs.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.squareup.otto.Subscribe;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.OpenGuideEvent;
import com.talnotor.vinson.ui.views.viewpager.CirclePageIndicator;
import com.talnotor.vinson.ui.views.viewpager.DefaultPageTransformer;

import nl.sbs.sbs6.utopia.R;

public class EpgScreen extends VodFunction 
{
	public EpgScreen(Context context, Bundle args) 
	{
		super(context, args);
		// Registered on the bus at construction so onOpenGuide receives OpenGuideEvent events.
		BusProvider.getBus().register( this );
	}

	@Override
	protected void inflateContent(ViewGroup container)
	{
		// Inflated with no parent, so the root's layout parameters from the XML are not applied
		// here.
		this.contentView = inflater.inflate( R.layout.function_epg, null );
		
		titleView = (TextView) contentView.findViewById(R.id.epg_title);
		
		weekPager = (ViewPager) contentView.findViewById(R.id.epg_pager);
		// The true argument makes the pager draw its pages in reverse order while the transformer
		// runs.
		weekPager.setPageTransformer(true, new DefaultPageTransformer());
		
		pageIndicator = (CirclePageIndicator) contentView.findViewById(R.id.epg_indicator);
		pageIndicator.setBackgroundColor( ConfigManager.getColor("title_bar") );
		
		weekButton = contentView.findViewById( R.id.epg_week );
		weekButton.setOnClickListener(this);
		
		weekBar = contentView.findViewById( R.id.epg_weekcontainer );
		weekBar.setBackgroundColor( ConfigManager.getColor("menu_background") );
		
		weekContainer = (LinearLayout) contentView.findViewById( R.id.epg_weekselector );
		
		videosTab = contentView.findViewById( R.id.epg_vod );
		playlistsTab = contentView.findViewById( R.id.epg_playlists );
		// The videos tab starts selected.
		videosTab.setSelected(true);
		videosTab.setOnClickListener(this);
		playlistsTab.setOnClickListener(this);
		
		// Runs once every view above has been bound.
		buildWeekBar();
	}

	@Subscribe
	public void onOpenGuide(OpenGuideEvent event)
	{
		// playlists shows the playlists tab; otherwise the videos tab.
		if (event.playlists)
			switchToPlaylistsMode();
		else
			switchToVideosMode();
	}
}
