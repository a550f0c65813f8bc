package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.pojo.ApiResponse;
import com.talnotor.vinson.pojo.VideoCategory;
import com.talnotor.vinson.ui.adapters.CategoryPagerAdapter;
import com.talnotor.vinson.ui.views.viewpager.CirclePageIndicator;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.sbs.sbs6.utopia.R;

/**
 * Video-on-demand page with two modes. With showingPlaylists true, all categories are listed. With
 * it false, the categories of the week picked in the sliding week bar are listed.
 */
public abstract class VodFunction extends NavigationFunction implements View.OnClickListener
{
	protected ViewPager weekPager;
	protected CirclePageIndicator pageIndicator;
	protected TextView titleView;

	protected View videosTab;
	protected View playlistsTab;
	protected View weekButton;

	// week bar
	protected View weekBar;
	protected LinearLayout weekContainer;
	protected View selectedWeek;
	private TextView thisWeekView;

	protected CategoryPagerAdapter pagerAdapter;
	private boolean showingPlaylists;

	public VodFunction(Context context, Bundle args)
	{
		super(context, args);
	}

	@Override
	protected void onSetup()
	{
		getContent();
	}

	@Override
	public void onActivate(int currentTabIndex)
	{
		Logger.info("PAGE", "Activate EPG");
	}

	@Override
	public void onDeactivate(int currentTabIndex)
	{
		Logger.info("PAGE", "Deactivate EPG");
	}

	@Override
	public boolean canGoBack(int x, int y)
	{
		// Back is allowed only with the drawer closed and the pager on its first page.
		if (!isDrawerOpen()) return weekPager.getCurrentItem() == 0;
		return false;
	}

	protected void getContent()
	{
		Response.Listener<ApiResponse<VideoCategory>> listener = new Response.Listener<ApiResponse<VideoCategory>>()
		{
			@Override
			public void onResponse(ApiResponse<VideoCategory> response)
			{
				// A null result in week mode (showingPlaylists false) opens or closes the week bar
				// so the user can pick another week. In the other mode it changes nothing.
				if (response.ResponseObject != null)
				{
					pagerAdapter = new CategoryPagerAdapter(activity.getSupportFragmentManager(), response.ResponseObject);
					weekPager.setAdapter(pagerAdapter);
					pageIndicator.setViewPager(weekPager);
					slidePager(false);
				}
				else if (!showingPlaylists)
				{
					//no content returned, toggle the week bar
					toggleWeekBar();
				}
			}
		};
		// The week request passes selectedWeek's week and year tags. The "this week" item is never
		// tagged, so both are null for it.
		if (showingPlaylists)
		{
			titleView.setVisibility(GONE);
			apiClient.getCategories(listener, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// errors are not shown; the pager slides back
					slidePager(false);
				}
			});
		}
		else
		{
			titleView.setVisibility(VISIBLE);
			apiClient.getCategoriesForWeek(listener, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// errors are not shown; the pager slides back
					slidePager(false);
				}
			}, (String) selectedWeek.getTag(R.id.weekselector_week), (String) selectedWeek.getTag(R.id.weekselector_year));
		}
	}

	private void slidePager(boolean slideOut)
	{
		// true slides the pager off to the right by this view's width, and false brings it back to
		// x = 0. Loads slide it out; a response with content or an error slides it back.
		weekPager.animate().x(slideOut ? getWidth() : 0f);
	}

	private void selectVideosTab()
	{
		playlistsTab.setSelected(false);
		videosTab.setSelected(true);
	}

	protected OnClickListener weekClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			selectedWeek.setSelected(false);
			// Tapping the selected week again falls back to the "this week" item.
			if (selectedWeek == v) selectedWeek = thisWeekView;
			else selectedWeek = v;

			selectedWeek.setSelected(true);
			titleView.setText(((TextView) selectedWeek).getText());

			showingPlaylists = false;
			selectVideosTab();
			getContent();
			toggleWeekBar();
			slidePager(true);
		}
	};

	private void toggleWeekBar()
	{
		// The bar's visibility decides the direction. Hiding slides right, then sets GONE at the
		// end. Showing sets VISIBLE at the start, then slides to 0.
		if (weekBar.getVisibility() == VISIBLE) weekBar.animate().x(getWidth()).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				weekBar.setVisibility(GONE);
			}
		});
		else weekBar.animate().x(0f).withStartAction(new Runnable()
		{
			@Override
			public void run()
			{
				weekBar.setVisibility(VISIBLE);
			}
		});
	}

	protected void buildWeekBar()
	{
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// Server time is in seconds: 1700000000 becomes 1700000000000 ms. Weeks start on Monday.
		calendar.setTimeInMillis(apiClient.getServerTime() * 1000L);

		int weekIndex = 0;
		int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
		int currentYear = calendar.getWeekYear();
		thisWeekView = (TextView) inflater.inflate(R.layout.vod_weekitem, weekContainer, false);
		thisWeekView.setText(LanguageManager.getInstance().getValue("weekbar_thisweek"));
		titleView.setText(LanguageManager.getInstance().getValue("weekbar_thisweek"));
		thisWeekView.setSelected(true);
		thisWeekView.setOnClickListener(weekClickListener);
		selectedWeek = thisWeekView;
		weekContainer.addView(selectedWeek);

		// The value is read as yyyyww. For example, "201850" gives year 2018 and week 50. A
		// shorter or non-numeric value throws.
		String startWeek = ConfigManager.getString("VODWeekStartDate2");
		int startYear = Integer.parseInt(startWeek.substring(0, 4));
		int startWeekOfYear = Integer.parseInt(startWeek.substring(4, 6));

		boolean yearChanged = (currentYear != startYear);
		int loopFrom, loopTo;
		// In the same year, the weeks run from the start week to the current week. Otherwise, the
		// start year runs from the start week to its last week, middle years run 1 to their last
		// week, and the current year runs 1 to the current week. Start 201850 in week 2 of 2019
		// gives 2018 weeks 50–52 and 2019 weeks 1–2, five items.
		Calendar yearCalendar = (Calendar) calendar.clone();
		for (int i = startYear; i <= currentYear; i++)
		{
			yearCalendar.setWeekDate(i, 1, Calendar.MONDAY);
			if (i == currentYear)
			{
				loopFrom = (yearChanged ? 1 : startWeekOfYear);
				loopTo = currentWeek;
			}
			else if (i == startYear)
			{
				loopFrom = startWeekOfYear;
				loopTo = yearCalendar.getWeeksInWeekYear();
			}
			else
			{
				loopFrom = 1;
				loopTo = yearCalendar.getWeeksInWeekYear();
			}

			for (int j = loopFrom; j <= loopTo; j++, weekIndex++)
			{
				TextView weekItem = (TextView) inflater.inflate(R.layout.vod_weekitem, weekContainer, false);
				// weekIndex counts from 0 in date order. Each item is inserted at position 1,
				// right after "this week", so the newest week comes first. In the example, the
				// labels read 4 down to 0.
				weekItem.setText(String.format(LanguageManager.getInstance().getValue("weekbar_week"), weekIndex));
				weekItem.setTag(R.id.weekselector_week, Integer.toString(j));
				weekItem.setTag(R.id.weekselector_year, Integer.toString(i));
				weekItem.setOnClickListener(weekClickListener);
				weekContainer.addView(weekItem, 1);
			}
		}

		// After the first layout, the bar is moved off-screen by its own width. The listener then
		// removes itself, so this runs once.
		ViewTreeObserver vto = weekBar.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				weekBar.setX(weekBar.getWidth());
				weekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	@Override
	public void onClick(View target)
	{
		if (target == weekButton) toggleWeekBar();
		else if (target == playlistsTab) switchToPlaylistsMode();
		else if (target == videosTab) switchToVideosMode();
		else super.onClick(target);
	}

	protected void switchToPlaylistsMode()
	{
		// Tapping the tab that is already active does nothing.
		if (!showingPlaylists)
		{
			playlistsTab.setSelected(true);
			videosTab.setSelected(false);
			showingPlaylists = true;
			// Full-list mode has no use for the week bar, so an open bar is closed.
			if (weekBar.getVisibility() == View.VISIBLE) toggleWeekBar();
			weekButton.setVisibility(View.GONE);
			slidePager(true);
			getContent();
		}
	}

	protected void switchToVideosMode()
	{
		if (showingPlaylists)
		{
			playlistsTab.setSelected(false);
			videosTab.setSelected(true);
			showingPlaylists = false;
			weekButton.setVisibility(View.VISIBLE);
			slidePager(true);
			getContent();
		}
	}
}
