/*
 * Base for pages shown over the video. It fetches the shared ApiClient on attach, reports whether
 * an ad or an animation is running, and routes taps on video tiles either to playback or to the
 * upsell. Subclasses report whether they show the action bar and react to level changes.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.managers.AdvertisementManager;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.network.ApiClient;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.util.UiUtils;

/**
 * Root page of the pager that shows over the video.
 */
public abstract class FunctionView extends BaseFunctionView implements View.OnClickListener
{
	protected ApiClient apiClient;

	public FunctionView(Context context, Bundle args)
	{
		super(context, true, args);
	}

	@Override
	protected void onAttach(VinsonActivity activity)
	{
		// apiClient stays null until onAttach runs; getDataManager supplies the ApiClient.
		apiClient = VinsonApp.getInstance().getDataManager();
	}

	@Override
	public void onActivate(int currentTabIndex)
	{
	}

	/**
	 * True while an ad plays over the video.
	 */
	public boolean isAdPlaying()
	{
		return AdvertisementManager.getInstance().isPlaying();
	}

	public boolean isAnimating()
	{
		return isAnimating(contentView);
	}

	/**
	 * Walks the whole view tree; an animation counts only between its start and its end, so one
	 * that is set but not yet started returns false.
	 */
	private boolean isAnimating(View view)
	{
		Animation animation = view.getAnimation();
		if (animation != null && animation.hasStarted() && !animation.hasEnded())
			return true;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				if (isAnimating(((ViewGroup) view).getChildAt(i)))
					return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View view)
	{
		// a video tile plays when the user may watch it, else offers the upsell
		if (view.getTag() instanceof Video)
		{
			Video video = (Video) view.getTag();
			// Availability is checked against the user before playing; otherwise the upsell offers
			// the tiers in that video's availability.
			if (UserManager.getInstance().hasAvailability(video.Availability)) PlaybackController.getInstance().playVideo(video, null);
			else UiUtils.showUpsellDialog(getContext(), video.Availability);
		}
	}

	public abstract boolean showsActionBar();

	public abstract void onLevelChanged(int level);
}
