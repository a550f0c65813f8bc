/*
 * Non-root channel grid page that inflates the channels layout, sets its localized title and hands
 * the grid to ChannelGridFunction with this view as the tap listener. With showsAsRoot false, back
 * removes this function.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.talnotor.vinson.managers.LanguageManager;

import nl.sbs.sbs6.utopia.R;

public class ChannelsFunction extends ChannelGridFunction
{
	public ChannelsFunction(Context context, Bundle args)
	{
		super(context, false, args);
	}

	@Override
	protected void inflateContent(ViewGroup parent)
	{
		// attachToRoot is false because the base createView adds contentView to this view.
		contentView = inflater.inflate(R.layout.function_channels, parent, false);
		((TextView) contentView.findViewById(R.id.channels_title)).setText(LanguageManager.getInstance().getValue("channels_title"));
        channelGrid = (GridView) contentView.findViewById(R.id.channels_grid);
        channelGrid.setOnItemClickListener(this);
	}

}
