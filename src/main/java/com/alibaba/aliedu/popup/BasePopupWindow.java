package com.alibaba.aliedu.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Wraps a PopupWindow. Subclasses set the content view and position it in show(View).
 */
public abstract class BasePopupWindow {
	// PopupWindow
	protected PopupWindow popupWindow;

	// 弹层背景
	private Drawable background;

	// 弹层。由业务方自定义
	protected View contentView;

	// 记录业务方的的关联对象
	protected Object tag;

	protected Context context;

	protected PopupWindow.OnDismissListener dismissListener;

	/**
	 * Hook called by show() before the window is configured.
	 */
	protected void onPrepare() {
	}

	protected void onDismiss() {
	}

	public abstract void show(View anchor);

	public BasePopupWindow(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);

		// Touches outside the popup dismiss it and are consumed. ACTION_OUTSIDE arrives because
		// show() makes the window outside-touchable.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					handled = true;
					dismiss();
				}

				return handled;
			}
		});
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
		popupWindow.setContentView(contentView);
	}

	/**
	 * Listener that is called when this popup window is dismissed.
	 * 
	 * @param listener
	 *            Listener that is called when this popup window is dismissed.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	/**
	 * Show the popup menu.
	 */
	public void show() {
		// Fails fast when no content view has been set.
		if (contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		onPrepare();

		if (background != null) {
			popupWindow.setBackgroundDrawable(background);
		} else {
			// PopupWindow handles outside touches and the back key only when it has a background,
			// so an empty drawable is set when none was given.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}

		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// Outside-touchable plus focusable makes outside taps and the back key close the popup.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setContentView(contentView);

	}

	/**
	 * Dismiss the popup menu.
	 */
	public void dismiss() {
		// Safe to call repeatedly; dismissing a hidden window has no effect.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Set the object to be returned by {@link #getTag()}.
	 * 
	 * @param o
	 */
	public void setTag(Object o) {
		this.tag = o;
	}

	/**
	 * @see #setTag(Object)
	 * @return The tag object
	 */
	public Object getTag() {
		return this.tag;
	}

	/**
	 * 用户设置背景
	 * 
	 * @param background
	 */
	public void setBackground(Drawable background) {
		// Applied at the next show(), not immediately.
		this.background = background;
	}
	
	public Context getContext() {
		return context;
	}
}
