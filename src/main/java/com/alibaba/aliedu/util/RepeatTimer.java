/*
 * Runs a callback again and again at fixed steps measured from a base time, on this handler's
 * looper. start() runs the first callback at once and posts a TickRunnable that calls tick()
 * again. stop() clears every pending post.
 */
package com.alibaba.aliedu.util;

import android.os.Handler;
import android.os.SystemClock;

public class RepeatTimer extends Handler {
	private Runnable callback;
	private boolean running;
	private long baseTime;
	private long interval;
	private Runnable tickTask;

	class TickRunnable implements Runnable {

		@Override
		public void run() {
			tick();
		}
	}

	public RepeatTimer(Runnable callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback can not be null");
		}
		this.callback = callback;
		baseTime = 0;
		running = false;
		interval = 0;
		tickTask = new TickRunnable();
	}

	public void start(long interval) {
		if (interval <= 0) {
			return;
		}
		// Stopping first drops any tick left from an earlier start, so only one chain of posts is
		// active.
		stop();

		baseTime = SystemClock.uptimeMillis();
		this.interval = interval;
		running = true;
		tick();
	}

	// 将下一次触发时间对齐到间隔的整数倍，再执行回调
	private void tick() {
		long now = SystemClock.uptimeMillis();
		long next = baseTime + interval;
		// Missed steps are skipped, not replayed. With base 1000, interval 300 and now 1650, next
		// goes 1300, 1600, then 1900, which is the first time later than now.
		while (now >= next) {
			next += interval;
		}
		postAtTime(tickTask, next);
		baseTime = next;
		callback.run();
	}

	public void stop() {
		removeCallbacksAndMessages(null);
		running = false;
	}

}
