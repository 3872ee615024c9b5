/*
 * Builds a full-screen popup from a layout holding a row container and a cancel button. Callers
 * add text rows with addOperateItem, may set a cancel listener, then call show, which places the
 * window at the bottom of the anchor view's window. Tapping the popview area, or by default the
 * cancel button, dismisses it.
 */
package com.alibaba.aliedu.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;

public class OperatePopup {
    
    private Context context;
    private View anchorView;
    private RelativeLayout popupView;
    private LinearLayout operateContainer;
    private PopupWindow popupWindow;
    private int itemCount;
    private View.OnClickListener cancelListener;
    
    public OperatePopup(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
        popupView = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.alm_contact_popview, null);
        operateContainer = (LinearLayout) popupView.findViewById(R.id.operate_container);
        // -1 is MATCH_PARENT for width and height, so the popup covers the whole window.
        popupWindow = new PopupWindow(popupView, -1, -1);
    }

    public void addOperateItem(String txt, View.OnClickListener listener) {
        // The first row gets no divider and each later one is preceded by a 1dp line, so three
        // items give two lines; with density 1.5 the line is 1px and the row 72px after
        // truncation.
        itemCount++;
        if (itemCount > 1) {
            View line = new View(context);
            line.setLayoutParams(new ViewGroup.LayoutParams(-1, (int) (1.0f * Email.getDensity())));
            line.setBackgroundColor(context.getResources().getColor(R.color.alm_contact_line));
            operateContainer.addView(line);
        }
        TextView txtView = new TextView(context);
        txtView.setLayoutParams(new ViewGroup.LayoutParams(-1, (int) (48.0f * Email.getDensity())));
        txtView.setText(txt);
        txtView.setGravity(Gravity.CENTER);
        txtView.setTextColor(context.getResources().getColorStateList(R.color.alm_color_text_btn_selector));
        txtView.setTextSize(16.0f);
        txtView.setOnClickListener(listener);
        operateContainer.addView(txtView);
    }
    
    public void show() {
        TextView txtView = (TextView) popupView.findViewById(R.id.cancel);
        RelativeLayout relativeLayout = (RelativeLayout) popupView.findViewById(R.id.popview);
        // Listeners are installed on each show, so a cancel listener only takes effect if set
        // before show.
        relativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A custom cancel listener replaces the default rather than adding to it, so it must call
        // dismiss itself to close the popup.
        if (cancelListener != null) {
            txtView.setOnClickListener(cancelListener);
            
        } else {
            txtView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        popupWindow.setAnimationStyle(R.style.alpha_animation);
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    public boolean isShowing() {
        return popupWindow != null ? popupWindow.isShowing() : false;
    }

    /**
     * Returns true only when a showing popup was closed; calling it again returns false.
     */
    public boolean dismiss() {
        boolean dismiss = false;
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                dismiss = true;
            }
        }
        return dismiss;
    }
}
