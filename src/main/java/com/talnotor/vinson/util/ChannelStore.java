/*
 * Keeps channels both in an ordered list and in an ID-keyed SparseArray that hold the same
 * objects; addChannel fills both, while sortChannels reorders only the list.
 */
package com.talnotor.vinson.util;

import android.util.SparseArray;

import com.app.common.base.util.ListUtils;
import com.talnotor.vinson.pojo.Channel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChannelStore {

	/**
	 * Sorts by ascending Position: comparing Position 1 with Position 3 gives -2, so the first
	 * channel is placed ahead.
	 */
	private static Comparator<Channel> positionComparator = new Comparator<Channel>() {

		@Override
		public int compare(Channel lhs, Channel rhs) {
			return comparePositions(lhs, rhs);
		}

		public int comparePositions(Channel lhs, Channel rhs) {
			return lhs.Position - rhs.Position;
		}
	};

	private List<Channel> channels = ListUtils.newList();
	private SparseArray<Channel> channelsById = new SparseArray<>();

	public ChannelStore() {

	}

	public void addChannel(Channel channel) {
		channels.add(channel);
		// On a repeated ID the list keeps both entries, but lookup by ID returns only the one
		// added last.
		channelsById.put(channel.ID, channel);
	}

	public Channel getChannel(int id) {
		return channelsById.get(id);
	}

	public List<Channel> getChannels() {
		// The live list is returned, so a caller's changes to it change the store's order and
		// contents.
		return channels;
	}

	public void sortChannels() {
		Collections.sort(channels, positionComparator);
	}
}
