package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import nl.sbs.sbs6.utopia.R;

/**
 * Base for a full-screen function view. createView builds it, and subclasses supply the onAttach,
 * inflateContent and onSetup hooks.
 */
public abstract class BaseFunctionView extends FrameLayout
{
	protected LayoutInflater inflater;
	protected VinsonActivity activity;

	protected boolean isTablet;
	protected final boolean showsAsRoot;
	protected Bundle args;

	protected View backButton;
	protected View contentView;

	public BaseFunctionView(Context context, boolean showsAsRoot, Bundle args)
	{
		super(context);
		isTablet = context.getResources().getBoolean(R.bool.is_tablet);
		this.showsAsRoot = showsAsRoot;
		this.args = args;
	}

	/**
	 * create the root view and setup
	 * 
	 * @param activity
	 * @param parent
	 * @return this view
	 */
	public View createView(VinsonActivity activity, ViewGroup parent)
	{
		this.activity = activity;
		inflater = LayoutInflater.from(activity);

		// Order matters: onAttach fetches services before inflating, inflateContent must set
		// contentView, and onSetup and addView both rely on it.
		onAttach(activity);

		inflateContent(parent);
		onSetup();

		addView(contentView);

		//set back button listener if any
		backButton = contentView.findViewById(R.id.topbar_back);
		if (backButton != null)
		{
			backButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		}
		
		// findViewById returns null when the layout has no title bar, and the NullPointerException
		// that follows is swallowed.
		try
		{
			contentView.findViewById(R.id.title_bar).setBackgroundColor(ConfigManager.getColor("title_bar"));
		}
		catch(NullPointerException e)
		{
			// layout has no title bar
		}

		return this;
	}

	/**
	 * activate hook
	 */
	public abstract void onActivate(int currentTabIndex);

	/**
	 * deactivate hook
	 */
	public abstract void onDeactivate(int currentTabIndex);

	/**
	 * called to actually build the content view
	 * 
	 * @param parent
	 */
	protected abstract void inflateContent(ViewGroup parent);

	protected abstract void onAttach(VinsonActivity activity);

	protected abstract void onSetup();

	/**
	 * back and home button event bubble passthrough handler
	 * 
	 * @return whether or not the event was handled
	 */
	public boolean onBackPressed()
	{
		goBack();
		return true;
	}

	protected void goBack()
	{
		// Root functions return to the player page instead of being removed.
		if (showsAsRoot) activity.showPlayerPage();
		else activity.removeFunction(this);
	}

	public boolean canGoBack(int x, int y)
	{
		// By default, back is allowed from any touch position.
		return true;
	}
}
