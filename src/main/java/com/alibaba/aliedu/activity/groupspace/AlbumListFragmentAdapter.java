/*
 * Supplies the two album tab pages, with their titles and icons, to a ViewPager and its
 * TabPageIndicator. getItem builds a timeline fragment for position 0 and a folder fragment for
 * position 1. Each gets the group server id and the matching list passed to the constructor.
 * Titles come from the tab items set by setTabItems, and icons come from iconResIds, which the
 * owning activity swaps on page changes.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.fragment.UserTrackFragment;
import com.alibaba.aliedu.message.MessageText;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	private List<MessageText> tabItems;
	private ArrayList<AlbumMessage> messages;
	private ArrayList<AlbumFolder> folders;
	private String groupServerId;
	/**
	 * The default marks the first tab as selected, matching the pager's initial page.
	 */
	private int[] iconResIds = { R.drawable.edu_album_recent_hover, R.drawable.edu_album_folder };

	public AlbumListFragmentAdapter(FragmentManager fm, ArrayList<AlbumMessage> msgs, ArrayList<AlbumFolder> folders, String groupServerId) {
		super(fm);
		messages = msgs;
		this.folders = folders;
		this.groupServerId = groupServerId;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions other than 0 and 1 return null.
		UserTrackFragment f = null;
		switch (position) {
		case 0:
			AlbumTimelineFragment ftl = AlbumTimelineFragment.newInstance(groupServerId);
			ftl.setAlbumMessages(messages);
			f = ftl;
			break;

		case 1:
			AlbumFolderFragment fl = AlbumFolderFragment.newInstance(groupServerId);
			fl.setAlbumFolders(folders);
			f = fl;
			break;
		}
		return f;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}
	@Override
	public CharSequence getPageTitle(int position) {
		// Without tab items the superclass title is used.
		if (tabItems != null) {
			MessageText tabItem = tabItems.get(position);
			return tabItem.toString();
		}
		return super.getPageTitle(position);
	}

	public void setGroupServerId(String groupServerId) {
		// Only fragments created after this call see the new id, since FragmentPagerAdapter reuses
		// fragments it has already added.
		this.groupServerId = groupServerId;
	}

	public void setTabItems(List<MessageText> items) {
		this.tabItems = items;
	}

	@Override
	public int getCount() {
		// With no tab items the pager shows a single page; otherwise one page per item.
		return tabItems == null ? 1 : tabItems.size();
	}

	@Override
	public int getIconResId(int index) {
		// index must be below the array length, which is two for the default set.
		return iconResIds[index];
	}

	public int[] getIconResIds() {
		return iconResIds;
	}

	public void setIconResIds(int[] iconResIds) {
		this.iconResIds = iconResIds;
	}

}
