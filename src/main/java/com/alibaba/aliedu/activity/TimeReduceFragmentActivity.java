/*
 * Runs a once-per-second countdown from 60 for the fragment set as current, passing each new
 * remaining value to it while it is a VerifyCodeFragment. The timer thread only posts work to the
 * UI thread, where the count, isTimeReduce and the fragment calls are handled. When the count
 * reaches 0 or isTimeReduce is cleared, the timer is cancelled and launchCamera is called on that
 * fragment.
 */
package com.alibaba.aliedu.activity;

import android.support.v4.app.Fragment;

import com.alibaba.aliedu.login.VerifyCodeFragment;

import java.util.Timer;
import java.util.TimerTask;

public class TimeReduceFragmentActivity extends BaseFragmentActivity {
	private Timer timer;
	private int remainingSeconds;
	private Fragment currentFragment;
	private boolean isTimeReduce;
	
	public void setCurrentFragment(Fragment currentFragment) {
		this.currentFragment = currentFragment;
	}
	
	public Fragment getCurrentFragment() {
		return currentFragment;
	}
	/**
	 * The first tick runs at once with delay 0 and reports 59. The task keeps its own counter and
	 * copies it to the activity field on each tick, so getRemainingSeconds returns the latest
	 * value.
	 */
	public void startCountdown(){
		timer = new Timer();
		isTimeReduce = true;
		timer.schedule(new TimerTask() {
			int remainingSeconds = 60;

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (remainingSeconds < 1 || !isTimeReduce) {
							timer.cancel();
							isTimeReduce = false;
							if (getCurrentFragment() != null && getCurrentFragment() instanceof VerifyCodeFragment) {
								((VerifyCodeFragment) (getCurrentFragment())).launchCamera();
							}
							return;
						}
						remainingSeconds--;
						TimeReduceFragmentActivity.this.remainingSeconds = remainingSeconds;
						if (getCurrentFragment() != null && getCurrentFragment() instanceof VerifyCodeFragment) {
							((VerifyCodeFragment) (getCurrentFragment())).getOutputUri(remainingSeconds);
						}
					}
				});
			}
		}, 0, 1000);
	}
	
	public boolean isCountingDown() {
		return isTimeReduce;
	}
	
	public int getRemainingSeconds() {
		return remainingSeconds;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer so no further ticks are scheduled after the activity is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	
	

}
