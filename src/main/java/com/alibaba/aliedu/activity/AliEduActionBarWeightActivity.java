/*
 * Title-bar activity whose three setContentView overloads each restyle the title bar, after the
 * wrapper is built, with the edu_top_location_weight background in non-dark mode, which gives a
 * light back item and a white title.
 */
package com.alibaba.aliedu.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.aliedu.R;

public class AliEduActionBarWeightActivity extends AliEduActionBarBaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Must follow super.setContentView, which creates the title bar this call changes.
		setTitleBarBackgroundStyle(R.color.edu_top_location_weight, false);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		setTitleBarBackgroundStyle(R.color.edu_top_location_weight, false);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setTitleBarBackgroundStyle(R.color.edu_top_location_weight, false);
	}
}
