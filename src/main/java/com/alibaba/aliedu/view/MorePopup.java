/*
 * Shows a drop-down menu in a screen-filling PopupWindow. The inflated root covers the whole
 * window and holds a 160 dp wide item column pinned to the right edge, below a computed top
 * offset. Callers add rows with addItem before show, and each row carries its own click listener.
 * show arms the background so that a tap outside the column closes the popup, then scales the
 * column in from its top-right corner.
 */
package com.alibaba.aliedu.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;

public class MorePopup {

    private View anchorView;
    private RelativeLayout popupRoot;
    private LinearLayout itemContainer;
    private PopupWindow popupWindow;
    private Context context;
    private int itemCount;
    private int topMargin;
    private Animation showAnimation;
    private OnClickListener itemListener;

    public MorePopup(Context context, View v, int titleBarMaxTop) {
        this.context = context;
        this.anchorView = v;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupRoot = (RelativeLayout) inflater.inflate(R.layout.edu_more_popup, null);
        itemContainer = (LinearLayout) popupRoot.findViewById(R.id.pop_up);

        // The window fills the screen so that the background view set up in show can catch taps
        // anywhere outside the item column.
        popupWindow = new PopupWindow(popupRoot, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // With titleBarMaxTop 0, the column starts 75 dp down; otherwise it starts 50 dp plus that
        // value. At density 2.0 and titleBarMaxTop 30, that gives 100 + 30 = 130 px.
        if (titleBarMaxTop == 0) {
            topMargin = (int) (75 * Email.density);
        } else {
            topMargin = (int) (50 * Email.density) + titleBarMaxTop;
        }

        // The column is 160 dp wide with content height, and sits 12 dp from the right edge.
        RelativeLayout.LayoutParams picDialogLayoutParams = new RelativeLayout.LayoutParams(
                (int) (160 * Email.density),
                LayoutParams.WRAP_CONTENT);
        picDialogLayoutParams.setMargins(0, topMargin, (int) (12 * Email.density), 0);
        picDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        itemContainer.setLayoutParams(picDialogLayoutParams);
    }

    /**
     * Rows are appended in call order, and passing -1 as iconResId hides the icon. A row click
     * reaches only l; nothing here closes the popup, so the listener must call dismiss if the menu
     * should close.
     */
    public void addItem(String title, int iconResId, OnClickListener l) {
        // A separator precedes every row after the first, so three items produce two lines. Its
        // height is the density cast to int, for example 3 px at density 3.0.
        itemCount++;
        if (itemCount > 1) {
            View splitLine = new View(context);
            splitLine.setLayoutParams(
                    new LayoutParams(LayoutParams.MATCH_PARENT, (int) (1 * Email.getDensity())));
            splitLine.setBackgroundColor(context.getResources().getColor(R.color.edu_more_popline));
            itemContainer.addView(splitLine);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.edu_more_popup_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView textView = (TextView) view.findViewById(R.id.title);
        if (iconResId == -1) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconResId);
        }
        textView.setText(title);
        view.setOnClickListener(l);
        itemContainer.addView(view);
    }

    public void show() {
        RelativeLayout pop_bg = (RelativeLayout) popupRoot.findViewById(R.id.bg);
        // Set again on each show, replacing the previous listener.
        pop_bg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        popupWindow.setAnimationStyle(R.style.alpha_animation);
        // The item column's position comes from its layout params inside the full-size root, not
        // from this gravity.
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        // Built once and reused for later shows.
        if (showAnimation == null) {
            showAnimation = createShowAnimation();
        }
        itemContainer.startAnimation(showAnimation);
    }

    /**
     * Scales from 0 to 1 on both axes around the column's top-right corner, with the x pivot at
     * 100% of its width and the y pivot at 0%, over 150 ms. fillAfter holds the final full size.
     */
    private Animation createShowAnimation() {
        ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(150);
        anim.setFillAfter(true);
        anim.setInterpolator(new LinearInterpolator());
        return anim;
    }

    /**
     * Mirrors the show animation, shrinking toward the same corner. When it ends, the window is
     * closed only if it is still showing, so a window that is already gone is not dismissed twice.
     */
    private Animation createDismissAnimation() {
        ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 0,
                Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(150);
        anim.setFillAfter(true);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d("ActionBarMorePopWindow", "animation start");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d("ActionBarMorePopWindow", "animation end");
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d("ActionBarMorePopWindow", "animation repeat");
            }
        });
        return anim;
    }

    public boolean isShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing();
        } else {
            return false;
        }
    }

    /**
     * Closes immediately, without animation, and reports whether a showing window was actually
     * closed.
     */
    public boolean dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        } else {
            return false;
        }
    }

}
