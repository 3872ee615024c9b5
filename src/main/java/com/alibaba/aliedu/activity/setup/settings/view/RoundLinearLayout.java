/*
 * A LinearLayout that gives its visible children background resources by position: one for a lone
 * child, otherwise separate first, middle and last ones, read from four styled attributes. It
 * listens to its own child additions and removals to refresh them, and EduSetupEditView also
 * triggers a refresh when its visibility changes. A hierarchy listener set from outside is kept
 * and called after the refresh instead of replacing this layout's own listener.
 */
package com.alibaba.aliedu.activity.setup.settings.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.aliedu.AppAttrs;

import java.util.ArrayList;
import java.util.List;

public class RoundLinearLayout extends LinearLayout implements ViewGroup.OnHierarchyChangeListener {
    /**
     * 0 means no resource; setBackgroundResource(0) removes the child's background.
     */
    private static final int UNSET_RES = 0;
    private int firstItemBg = UNSET_RES;
    private int middleItemBg = UNSET_RES;
    private int lastItemBg = UNSET_RES;
    private int singleItemBg = UNSET_RES;

    protected ViewGroup.OnHierarchyChangeListener childChangeListener;

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        // Stores the outside listener rather than registering it, so the registration made in the
        // constructor stays in place.
        childChangeListener = listener;
    }

    public RoundLinearLayout(Context context) {
        // This constructor reads no attributes and registers no hierarchy listener, so all four
        // backgrounds stay 0 and child changes trigger no refresh.
        super(context);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // Only context and attrs go to super; defStyleAttr is used only in the styled-attribute
        // lookup below.
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AppAttrs.Styleable.RoundLinearLayout, defStyleAttr, 0);
        firstItemBg = typedArray.getResourceId(0, UNSET_RES);
        middleItemBg = typedArray.getResourceId(1, UNSET_RES);
        lastItemBg = typedArray.getResourceId(2, UNSET_RES);
        singleItemBg = typedArray.getResourceId(3, UNSET_RES);
        typedArray.recycle();
        // 监听子View的增删以更新背景
        super.setOnHierarchyChangeListener(this);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        updateChildBackgrounds();
        if(childChangeListener != null) {
            childChangeListener.onChildViewAdded(parent, child);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        updateChildBackgrounds();
        if(childChangeListener != null) {
            childChangeListener.onChildViewRemoved(parent, child);
        }
    }

    public void updateChildBackgrounds() {
        List<View> childrenSet = getVisibleChildren();
        int count = childrenSet.size();
        // With no visible children nothing changes. Hidden children keep whatever background they
        // already had.
        if (count > 0) {
            View child ;
            if (count == 1) {
                child = childrenSet.get(0);
                child.setBackgroundResource(singleItemBg);
            } else {
                // Three visible children get first, middle and last; two get first and last.
                // Positions count visible children only, so hiding the first view makes the next
                // one "first".
                for(int i = 0; i < count; i++) {
                    int bgRes = singleItemBg;
                    if(i == 0) {
                        bgRes = firstItemBg;
                    } else if(i == count - 1) {
                        bgRes = lastItemBg;
                    } else {
                        bgRes = middleItemBg;
                    }
                    child = childrenSet.get(i);
                    child.setBackgroundResource(bgRes);
                }
            }
        }
    }

    private List<View> getVisibleChildren() {
        List<View> visibleViews = new ArrayList<View>();
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Both INVISIBLE and GONE children are left out.
            if (child.getVisibility() == View.VISIBLE) {
                visibleViews.add(child);
            }
        }
        return visibleViews;
    }
}
