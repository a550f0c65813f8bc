/*
 * Shows each menu item's name in a list row. The root of the menu_item layout is itself the
 * TextView, and a ViewHolder stored as the view tag lets recycled rows skip the cast.
 */
package com.talnotor.vinson.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.common.base.adapter.ListAdapter;
import com.talnotor.vinson.pojo.utopia.MenuItem;

import java.util.List;

import nl.sbs.sbs6.utopia.R;

public class MenuAdapter extends ListAdapter<MenuItem> {

	public MenuAdapter(Context context, List<MenuItem> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_item, parent, false);
			viewHolder = new ViewHolder();
			// Requires the root view of menu_item to be a TextView.
			viewHolder.label = (TextView) convertView;
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final MenuItem menuItem = getItem(position);
		// Text is set on every call because a recycled row still shows the previous item's name.
		viewHolder.label.setText(menuItem.getName());
		
		// Stores the holder on new rows so the else branch can read it back.
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	static class ViewHolder {

		TextView label;
	}
}
