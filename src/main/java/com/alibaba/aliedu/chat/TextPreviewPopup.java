/*
 * Shows text in a full-screen popup and closes it when a touch is released. The constructor
 * inflates the layout and puts a touch listener on its root that records where a press started. On
 * release or cancel it dismisses outright when the text cannot scroll vertically, and otherwise
 * only when the finger moved less than the system touch slop on both axes, so scrolling the text
 * does not close it. setPreviewText fills the text and showAt displays the popup.
 */
package com.alibaba.aliedu.chat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.FileTypeUtils;

public class TextPreviewPopup
{
    private Context     context;
    private PopupWindow popup;
    private ViewGroup   contentView;
    private TextView    textView;
    private ScrollView scrollView;
    /**
     * Scaled touch slop in pixels, compared with raw screen coordinates to tell a tap from a drag.
     */
    private float touchSlop;
    private float touchDownX;
    private float touchDownY;

    public TextPreviewPopup(Context context) 
    {
        this.popup   = new PopupWindow(context);
        this.context = context;
        this.contentView = (ViewGroup) View.inflate(this.context, R.layout.edu_preview_text, null);
        this.popup.setContentView(contentView);
        
        this.textView = (TextView) this.contentView.findViewById(R.id.show_text);
        this.scrollView = (ScrollView)this.contentView.findViewById(R.id.scroll_view);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.contentView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				float rawX = event.getRawX();
				float rawY = event.getRawY();
				if (action == MotionEvent.ACTION_DOWN) {
					touchDownX = event.getRawX();
					touchDownY = event.getRawY();
				} else if (MotionEvent.ACTION_UP == action||MotionEvent.ACTION_CANCEL == action) {
					if (FileTypeUtils.isVerticallyScrollable(scrollView)) {						
						// For example, with a slop of 16 px, a release 5 px right and 30 px down
						// from the press counts as a drag and keeps the popup open, while 5 px and
						// 3 px closes it.
						if (Math.abs(rawX - touchDownX) < touchSlop
								&& Math.abs(rawY - touchDownY) < touchSlop) {
							dismiss();
						}
					} else {
						dismiss();
					}
					// Up and cancel are reported as consumed; every other action returns false.
					return true;
				}
				return false;
			}
		});
    }
    
    public void dismiss() {
        if(this.popup != null && this.popup.isShowing()) {
            this.popup.dismiss();
        }
    }

    public void setPreviewText(CharSequence text) {
        // A null text is shown as empty.
        this.textView.setText(text == null ? "" : text);
    }

    public void showAt(View anchor) {
        int location[] = new int[]{0,0};
        anchor.getLocationOnScreen(location);
        int statusBarHeight = location[1];
        System.out.println("y = " + statusBarHeight);
        this.popup.setContentView(contentView);
        this.popup.setBackgroundDrawable(new BitmapDrawable());
        // MATCH_PARENT in both directions together with Gravity.FILL makes the popup cover the
        // whole window.
        this.popup.setWidth(LayoutParams.MATCH_PARENT);
        this.popup.setHeight(LayoutParams.MATCH_PARENT);
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        this.popup.setTouchable(true);
        this.contentView.measure(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.popup.setAnimationStyle(R.style.LaunchPopUpWindow);
        this.popup.showAtLocation(anchor, Gravity.FILL, 0, 0);
    }
}
