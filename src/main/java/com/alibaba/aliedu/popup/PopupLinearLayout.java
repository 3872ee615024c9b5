/*
 * Extends LinearLayout to paint a divider drawable between consecutive children after they are
 * drawn, reading the drawable, an inset for each side and the divider thickness from styled
 * attributes. dispatchDraw draws vertical lines for a horizontal layout and horizontal lines for a
 * vertical one. Each draw helper centers a dividerSize-thick strip on a child's far edge plus its
 * margin, trimmed by the insets along its length.
 */
package com.alibaba.aliedu.popup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.aliedu.AppAttrs;

public class PopupLinearLayout extends LinearLayout {
    private static final String TAG = "PopupLinearLayout";

    /**
     * Stays null with the one-argument constructor, which turns divider drawing off.
     */
    private Drawable divider;
    
    /**
     * These insets only shorten the divider strips; they are never applied as the view's own
     * padding.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    private int dividerSize;

    public PopupLinearLayout(Context context) {
        super(context);
    }

    
    public PopupLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.PopupLinearLayout);
        divider = a.getDrawable(0);
        paddingLeft = a.getDimensionPixelSize(1, 0);
        paddingTop = a.getDimensionPixelSize(2, 0);
        paddingRight = a.getDimensionPixelSize(3, 0);
        paddingBottom = a.getDimensionPixelSize(4, 0);
        // Thickness defaults to 1 pixel when the attribute is absent.
        dividerSize = a.getDimensionPixelSize(5, 1);

        // The TypedArray must be recycled once the values are read.
        a.recycle();
    }
    
    @Override
    protected void dispatchSetPressed(boolean pressed) {
    	super.dispatchSetPressed(pressed);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Dividers are drawn only above API level 11 and only when a drawable was supplied;
        // drawing after super puts them over the children.
        if (Build.VERSION.SDK_INT > 11 && divider != null) {
            if (getOrientation() == LinearLayout.HORIZONTAL) {
                drawVerticalDividers(canvas);
            } else {
                drawHorizontalDividers(canvas);
            }
        }
    }

    void drawVerticalDividers(Canvas canvas) {
        int n = getChildCount();
        // Stopping at n - 1 means the last child never gets a trailing divider, and a GONE child
        // draws none.
        for (int i = 0; i < n - 1; i ++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int x = child.getRight();
            x += lp.rightMargin;

            drawVerticalDivider(canvas, x);
        }
    }

    private void drawVerticalDivider(Canvas canvas, int x) {
        // Centers the strip on x: with dividerSize 3 and x 100, the bounds run from 99 to 102.
        x -= dividerSize/2;
        divider.setBounds(x, paddingTop, x + dividerSize, getHeight() - paddingBottom);
        divider.draw(canvas);
    }
    
    void drawHorizontalDividers(Canvas canvas) {
        int n = getChildCount();
        for (int i = 0; i < n - 1; i ++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            
            int y = child.getBottom();
            y += lp.bottomMargin;

            drawHorizontalDivider(canvas, y);
        }
    }
    
    private void drawHorizontalDivider(Canvas canvas, int y) {
        // Centers the strip the same way along y: dividerSize 2 and y 50 give 49 to 51, spanning
        // the width minus the left and right insets.
        y -= dividerSize/2;
        divider.setBounds(paddingLeft, y, getWidth() - paddingRight, y + dividerSize);
        divider.draw(canvas);
    }

}
