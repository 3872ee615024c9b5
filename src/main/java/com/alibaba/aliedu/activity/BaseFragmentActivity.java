/*
 * FragmentActivity base with no window title that reports page enter, leave and destroy to TBS
 * under the name given to setPageName, and registers with AppForegroundStateManager from onStart
 * until onStop.
 */
package com.alibaba.aliedu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.alibaba.aliedu.util.AppForegroundStateManager;
import com.alibaba.aliedu.util.ComponentNames;
import com.taobao.statistic.TBS;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Null until setPageName runs, so TBS receives null in the lifecycle callbacks if a subclass
	 * never sets it.
	 */
	private String pageName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set, so subclasses must call
        // setContentView after this onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TBS.Page.enter(pageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TBS.Page.leave(pageName);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TBS.Page.destroy(pageName);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        AppForegroundStateManager.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        AppForegroundStateManager.getInstance().unregister(this);
        super.onStop();
    }
	
	public void setPageName(String pageName) {
		this.pageName = ComponentNames.simplifyName(pageName);
		TBS.Page.create(this.pageName);
	}

}
