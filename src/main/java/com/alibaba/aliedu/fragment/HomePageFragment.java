package com.alibaba.aliedu.fragment;

import android.app.Activity;
import android.view.View;

import com.alibaba.aliedu.IRefresh;
import com.alibaba.aliedu.activity.HomePageActivity;

public class HomePageFragment extends ActionBarBaseFragment implements IRefresh {
	protected HomePageActivity homeActivity;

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
}
