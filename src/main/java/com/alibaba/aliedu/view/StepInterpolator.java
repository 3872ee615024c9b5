package com.alibaba.aliedu.view;

import android.view.animation.Interpolator;

/**
 * 阶梯式时间插值器。
 * 
 */
public class StepInterpolator implements Interpolator {
	/**
	 * getInterpolation 将输入折算为角度（共360度），按每30度向下取整，使动画分格跳动。
	 * 
	 * @param input 时间
	 * @return 插值后的时间
	 */
	@Override
	public float getInterpolation(float input) {

		int param = 360; // 角度
		int fps = 30; // 每格角度
		// 角度转化
		Float fm = param * input;
		int im = fm.intValue();
		// Input 0.1 gives 36, floored to 30, so 30/360 ≈ 0.083 is returned; output steps by 1/12.
		im = im / fps; // 取整
		im = im * fps; // 求出所在格的起始角度
		fm = (float) im / param; // 再次算出时间

		return fm;
	}
}
