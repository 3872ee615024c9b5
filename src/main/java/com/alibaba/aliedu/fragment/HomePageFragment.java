package com.alibaba.aliedu.fragment;

import android.app.Activity;
import android.view.View;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.IRefresh;
import com.alibaba.aliedu.activity.HomePageActivity;

public class HomePageFragment extends ActionBarBaseFragment implements IRefresh {
	protected HomePageActivity homeActivity;
	/**
	 * The application, which keeps state shared by the tabs such as the last push sync time.
	 */
	protected Email appContext = Email.instance;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		homeActivity = (HomePageActivity) activity;
	}

	@Override
	public boolean onAddClick(View v) {
		return false;
	}

	@Override
	public boolean onSearchClick(View v) {
		return false;
	}

	@Override
	public boolean onMoreClick(View v) {
		return false;
	}

	@Override
	public void refresh() {

	}

	/**
	 * Called by the home screen when its current tab is tapped again. The message tab scrolls to
	 * the next conversation with news; the other tabs do nothing.
	 */
	public void capturePhoto() {

	}
}
