/*
 * Shows a bottom sheet inside a full-screen PopupWindow over a half-transparent black backdrop.
 * Given texts, it builds its own vertical list: an optional title, one button per text, and a
 * cancel button, all sharing the caller's click listener. Without texts, it pins the caller's
 * LinearLayout to the bottom of a full-screen frame. show() slides the content up from below over
 * 250 ms. dismiss() slides it back down and closes the popup only once that animation ends.
 */
package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 底部菜单。
 * <p>
 * 
 */
public class ActionSheet {
	/** 顶层layout，仅为popupwindow提供contentview。 */
	private FrameLayout rootLayout;
	/** 根节点指整个popup，子节点构成主要内容。 */
	private LinearLayout contentLayout;
	/** popup控件。 */
	private PopupWindow popupWindow;
	/** anchior view。 */
	private View anchorView;
	/** context. */
	private Context context;
	/** 动画类。 */
	private Animation animation;

	/**
	 * 构造函数。
	 * 
	 * @param context
	 *            context
	 * @param anchorView
	 *            anchior view
	 * @param contentTexts
	 *            contentTexts
	 * @param clickListener
	 *            clickListener
	 */
	public ActionSheet(Context context, View anchorView, String[] contentTexts, View.OnClickListener clickListener) {
		// No title, so buildContent adds only the item and cancel buttons.
		this(context, anchorView, null, contentTexts, clickListener);
	}

	/**
	 * 构造函数。
	 * 
	 * @param context
	 *            context
	 * @param anchorView
	 *            anchior view
	 * @param title
	 *            title
	 * @param contentTexts
	 *            contentTexts
	 * @param clickListener
	 *            clickListener
	 */
	public ActionSheet(Context context, View anchorView, String title, String[] contentTexts,
			View.OnClickListener clickListener) {
		// A null layout is fine here because non-null contentTexts makes the constructor build its
		// own layout.
		this(context, anchorView, null, title, contentTexts, clickListener);
	}

	/**
	 * 构造函数。
	 * 
	 * @param context
	 *            context
	 * @param anchorView
	 *            anchior view
	 * @param contentLayout
	 *            contentLayout
	 * @param title
	 *            title
	 * @param contentTexts
	 *            contentTexts
	 * @param clickListener
	 *            clickListener
	 */
	public ActionSheet(Context context, View anchorView, LinearLayout contentLayout, String title,
			String[] contentTexts, View.OnClickListener clickListener) {
		this.context = context;
		this.anchorView = anchorView;
		// The choice hangs on contentTexts alone: non-null texts ignore the contentLayout
		// argument, and null texts rely on a non-null contentLayout being passed in.
		if (contentTexts != null) {
			buildContent(title, contentTexts, clickListener);
		} else {
			rootLayout = new FrameLayout(this.context);
			rootLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			this.contentLayout = contentLayout;
			android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Bottom gravity inside the full-screen frame keeps the sheet at the screen's foot,
			// leaving the dimmed area above it.
			params.gravity = Gravity.BOTTOM;
			rootLayout.addView(this.contentLayout, params);
		}
		// Must follow the branch above, since initPopup hands rootLayout to the popup as its
		// content view.
		initPopup();

		// 初始化动画
		animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		// The Y delta runs from 1.0 to 0 of the content's own height, so the sheet starts one full
		// height lower and slides up into place.
		animation.setDuration(250);
	}

	/**
	 * 展示。
	 */
	public void show() {
		// The guard keeps a second call from re-showing the popup and restarting the slide-in.
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			// Only the content animates, so the dim backdrop appears at once while the sheet
			// moves.
			contentLayout.startAnimation(animation);
			popupWindow.update();
		}
	}

	/**
	 * 消失。
	 */
	public void dismiss() {
		// The reverse of the show animation: Y goes from 0 to 1.0 of the content's height, sliding
		// the sheet down out of view.
		Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Closing waits for the animation's end so the slide-out stays visible; until then
				// the popup is still showing.
				popupWindow.dismiss();
			}
		});
		// There is no isShowing check, so a call on a hidden sheet still runs the animation and
		// then calls popupWindow.dismiss().
		contentLayout.startAnimation(animation);
	}

	/**
	 * 初始化。
	 */
	private void initPopup() {
		// Full width and height let the backdrop cover the screen and let rootLayout's touch
		// listener see taps above the sheet.
		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(rootLayout);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// In ARGB, the alpha byte 0x7f makes the black roughly half transparent.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x7f000000));
	}

	/**
	 * 构造Content。
	 * 
	 * @param title
	 *            title
	 * @param contentTexts
	 *            contentTexts
	 * @param clickListener
	 *            clickListener
	 */
	private void buildContent(final String title, final String[] contentTexts,
			final View.OnClickListener clickListener) {
		rootLayout = new FrameLayout(context);
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		contentLayout.setLayoutParams(params);
		// The gray shows through the empty TextView spacers added below, which draws thin
		// separator lines between the light buttons.
		contentLayout.setBackgroundColor(Color.GRAY);
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 标题不为空
		if (!TextUtils.isEmpty(title)) {
			// The title is a Button for a matching look but gets no listener, so tapping it does
			// nothing.
			Button buttonTitle = new Button(context);
			buttonTitle.setText(title);
			buttonTitle.setBackgroundColor(0xfff5f5f5);
			buttonTitle.setTextColor(Color.GRAY);
			buttonTitle.setLayoutParams(itemParams);
			contentLayout.addView(buttonTitle);
			// 分隔条
			TextView view = new TextView(context);
			// Height is in pixels, so this gap is 4 px at any density.
			view.setHeight(4);
			contentLayout.addView(view);
		}
		if (contentTexts != null) {
			for (String contentText : contentTexts) {
				Button fontButton = new Button(context);
				fontButton.setText(contentText);
				// The shared listener can tell items apart by this tag; the cancel button gets no
				// tag.
				fontButton.setTag(contentText);
				fontButton.setBackgroundColor(0xfff5f5f5);
				fontButton.setTextColor(Color.BLACK);
				fontButton.setLayoutParams(itemParams);
				fontButton.setOnClickListener(clickListener);
				contentLayout.addView(fontButton);
				// 分隔条
				TextView view = new TextView(context);
				// A 2 px gap follows every item, the last one included, so the cancel button sits
				// after that gap plus its own 4 px top margin.
				view.setHeight(2);
				contentLayout.addView(view);
			}
		}
		Button cancelButton = new Button(context);
		cancelButton.setText("取消");
		cancelButton.setBackgroundColor(0xfff5f5f5);
		cancelButton.setTextColor(Color.GRAY);
		LinearLayout.LayoutParams itemParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		itemParams2.topMargin = 4;
		cancelButton.setLayoutParams(itemParams2);
		contentLayout.addView(cancelButton);
		rootLayout.addView(contentLayout);
		// Cancel only calls the caller's listener; the sheet closes on cancel only if that
		// listener calls dismiss().
		cancelButton.setOnClickListener(clickListener);
		// Only the built list gets this listener; a caller-supplied layout has no
		// tap-above-to-close handling here.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both values are in rootLayout's coordinates. Example: on a 1920 px tall root
				// with a 600 px sheet, top is 1320, so a tap lifting at y 800 closes the popup and
				// one at y 1400 does not.
				int height = contentLayout.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						// This closes at once, without the slide-out animation that dismiss()
						// plays.
						popupWindow.dismiss();
					}
				}
				// Every touch is consumed, so nothing under the popup receives it.
				return true;
			}
		});
	}
}
