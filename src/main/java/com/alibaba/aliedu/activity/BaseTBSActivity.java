/*
 * Plain Activity base that creates a TBS page in setPageName and reports enter in onResume, leave
 * in onPause and destroy in onDestroy under that simplified name.
 */
package com.alibaba.aliedu.activity;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.aliedu.util.ComponentNames;
import com.taobao.statistic.TBS;

public class BaseTBSActivity extends Activity {
    /**
     * Package-private and null until setPageName is called.
     */
    String pageName ;
    public void setPageName(String pageName){
        this.pageName = ComponentNames.simplifyName(pageName);
        TBS.Page.create(this.pageName);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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

}
