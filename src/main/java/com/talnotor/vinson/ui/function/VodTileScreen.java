/*
 * Shows a three-row board of tiles: up to six menu items across the first two rows and up to three
 * subcategories in the third. Two parallel requests load the categories and menu items, and their
 * success flags gate when the board becomes visible. The screen is on the bus only while active,
 * and each activation reloads unless both lists are already in, except the first activation as
 * root. Every tile uses this screen as its click listener, with its data object as the view tag.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.pojo.ApiResponse;
import com.talnotor.vinson.pojo.VideoCategory;
import com.talnotor.vinson.pojo.utopia.MenuItems;
import com.talnotor.vinson.ui.views.tiles.CategoryTile;

import java.util.ArrayList;
import java.util.List;

import nl.sbs.sbs6.utopia.R;

public class VodTileScreen extends NavigationFunction implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private LinearLayout tileView;
	private LinearLayout line1, line2, line3;
	
	/**
	 * loaded marks the skipped first root activation; hasCategories and hasMenuItems stay true
	 * once set, so later activations do not refetch.
	 */
	private boolean loaded = false, hasCategories, hasMenuItems;
	
	public VodTileScreen(Context context, Bundle args)
	{
		super(context, args);
	}

	@Override
	protected void inflateContent(ViewGroup container)
	{
		this.contentView = inflater.inflate(R.layout.function_tile, container, false);
		
		contentView.setBackgroundColor( ConfigManager.getColor("backgrounds") );
		
		tileView = (LinearLayout) contentView.findViewById(R.id.vod_tile_view);
		
		line1 = (LinearLayout) contentView.findViewById(R.id.vod_line1);
		line2 = (LinearLayout) contentView.findViewById(R.id.vod_line2);
		line3 = (LinearLayout) contentView.findViewById(R.id.vod_line3);
	}

	@Override
	public void onActivate(int currentTabIndex)
	{
		// Registered on each activation and unregistered in onDeactivate, so the two calls must
		// stay paired.
		BusProvider.getBus().register(this);
		
		// the first activation as root skips loading
		if (showsAsRoot && !loaded)
			loaded = true;
		else
			getContent();
	}

	@Override
	public void onDeactivate(int currentTabIndex)
	{
		BusProvider.getBus().unregister(this);
	}

	protected void getContent()
	{
		// Both requests run in parallel; the tiles stay hidden and the loader stays up until both
		// have succeeded. An error takes the loader down and leaves the flags false, so the next
		// activation retries.
		if (!hasCategories || !hasMenuItems)
		{
			tileView.setVisibility(View.INVISIBLE);
			showLoading();

			apiClient.getCategories(new Response.Listener<ApiResponse<VideoCategory>>()
			{
				@Override
				public void onResponse(ApiResponse<VideoCategory> response)
				{
					hasCategories = true;
					updateVisibility();

					showCategories(response.ResponseObject);
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					hideLoading();
				}
			});
			
			apiClient.getMenuItems(new Response.Listener<ApiResponse<MenuItems>>()
			{
				@Override
				public void onResponse(ApiResponse<MenuItems> response)
				{
					hasMenuItems = true;
					updateVisibility();

					showMenuItems(response.ResponseObject);
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					hideLoading();
				}
			});
		}
	}

	protected void showCategories(VideoCategory category)
	{
		// The subcategories are copied into a list; only the first three get tiles.
		List<VideoCategory> categories = new ArrayList<>();
		
		for (VideoCategory cat : category.SubCategories)
		{
			categories.add( cat );
		}

		// Only the third row is cleared, so reloading categories leaves the menu item rows alone.
		line3.removeAllViews();
        
		// Sizes come from line1's measured size, divided by three before scaling to 80%: a 900 by
		// 300 row gives 240 by 240 tiles. Before line1 is laid out both are 0.
		int max = 3;
		int width = (int) (line1.getMeasuredWidth() / max * .8f);
		int height = (int) (line1.getMeasuredHeight() * .8f);
		ImageLoader imageLoader = VinsonApp.getInstance().getImageLoader();
		
		for (int i = 0; i < max; i++)
		{
			if (i < categories.size())
			{
				CategoryTile tile = new CategoryTile( activity );
				tile.setOnClickListener( this );
				tile.setTag( categories.get(i) );
				line3.addView( tile );
				tile.setImageAndTitle(imageLoader, categories.get(i).Image, categories.get(i).Name);
				tile.setTileSize(width, height);
			}
		}
	}

	private void showMenuItems(MenuItems menuItems)
	{
		line1.removeAllViews();
		line2.removeAllViews();
        
		int max = 6;
		int width = (int) (line1.getMeasuredWidth() / 3 * .8f);
		int height = (int) (line1.getMeasuredHeight() * .8f);
		ImageLoader imageLoader = VinsonApp.getInstance().getImageLoader();
		
		for (int i = 0; i < max; i++)
		{
			if (i < menuItems.MenuItems.size())
			{
				CategoryTile tile = new CategoryTile( activity );
				tile.setOnClickListener( this );
				tile.setTag( menuItems.MenuItems.get(i) );
				
				// With max 6, items 0 to 2 go to the first row and 3 to 5 to the second; five
				// items give three plus two.
				if (i < max / 2)
					line1.addView( tile );
				else
					line2.addView( tile );
				
				tile.setMenuItem(imageLoader, menuItems.MenuItems.get(i));
				tile.setTileSize(width, height);
			}
		}
	}
	
	/**
	 * Called by both success listeners; whichever arrives second shows the board and hides the
	 * loader.
	 */
	private void updateVisibility()
	{
		if (hasCategories && hasMenuItems)
		{
			tileView.setVisibility( View.VISIBLE );
			hideLoading();
		}
	}

	@Override
	public boolean canGoBack(int x, int y)
	{
		return !isBusy();
	}

	@Override
	protected void onSetup()
	{
	}
}
