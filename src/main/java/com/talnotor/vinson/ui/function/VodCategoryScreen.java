/*
 * Shows the videos passed in its arguments as a titled grid. The adapter is created on the grid's
 * first layout, then detached and reattached as the screen deactivates and activates. A tap either
 * plays the video and closes shortly after, or offers an upsell.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.talnotor.vinson.holders.ShowPlayerEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.adapters.VodCategoryAdapter;
import com.talnotor.vinson.util.UiUtils;

import nl.sbs.sbs6.utopia.R;

public class VodCategoryScreen extends BaseFunctionView implements AdapterView.OnItemClickListener
{
	protected GridView grid;
	private VodCategoryAdapter adapter;
	
	public VodCategoryScreen(Context context, Bundle args)
	{
		super(context, false, args);
	}

	@Override
	protected void inflateContent(ViewGroup container)
	{
		// Inflated against the container without attaching it, so the XML layout parameters apply.
		this.contentView = inflater.inflate( R.layout.function_vodcategory, container, false );
		
		((TextView) contentView.findViewById(R.id.vodcategory_title))
			.setText( args.getString("title") );
		
		grid = (GridView) contentView.findViewById( R.id.vodcategory_grid );
		grid.setOnItemClickListener(this);
	}

	@Override
	protected void onSetup()
	{
		// The adapter waits for the first global layout; the listener removes itself first, so it
		// runs once even if layout passes repeat.
		grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				adapter = new VodCategoryAdapter( getContext(), args.getParcelableArrayList("videos") );
				grid.setAdapter( adapter );
			}
		});
	}

	@Override
	public void onActivate(int currentTabIndex)
	{
		// Before the first layout there is no adapter yet.
		if (adapter != null)
			grid.setAdapter( adapter );
	}

	@Override
	public void onDeactivate(int currentTabIndex)
	{
		// The adapter is detached on deactivation and reattached by onActivate.
		grid.setAdapter( null );
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Playable only with the matching availability: plays, posts a ShowPlayerEvent and closes after
		// 300 ms; otherwise shows the upsell.
		if (UserManager.getInstance().hasAvailability( adapter.getItem(position).Availability ))
        {
        	PlaybackController.getInstance().playVideo( adapter.getItem(position)
					, null );
			
			BusProvider.getBus().post( new ShowPlayerEvent() );
	        
	        scheduleClose();
        }
        else
        {
        	UiUtils.showUpsellDialog( getContext(), adapter.getItem(position).Availability );
        }
	}
	
	/**
	 * Posted on the grid, so the close runs on the UI thread 300 ms later.
	 */
	private void scheduleClose()
	{
		grid.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				goBack();
			}
		}, 300);
	}

	/**
	 * Empty: the screen takes nothing from the activity at attach time.
	 */
	@Override
	protected void onAttach(VinsonActivity activity)
	{
	}
}
