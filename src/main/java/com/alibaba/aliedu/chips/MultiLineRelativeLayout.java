/*
 * Places children left to right and wraps to a new row when the next child would pass the usable
 * width. The usable width is the layout width minus its padding minus the recipient_chip_offset
 * dimension. Two passes share this wrapping test: updateRules rewrites each child's RelativeLayout
 * rules by child id, and onLayout positions the visible children directly. In single-line mode,
 * every child from the first overflowing one onward is set to GONE, and its former visibility is
 * kept in hiddenViews so it can be restored before each recomputation. The add and remove entry
 * points rerun this bookkeeping, and configured spacing becomes extra margin on each child as it
 * is attached.
 */
package com.alibaba.aliedu.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.aliedu.R;

import java.util.HashMap;

public class MultiLineRelativeLayout extends RelativeLayout {
    public static final String TAG = "MultiLineRelativeLayout";
    /**
     * Zero means unset. The setters accept one positive value only, and the spacing is added to a
     * child's margins when the child is attached, so it must be set before children are added.
     */
    private int horizontalSpace = 0;
    private int verticalSpace = 0;

    /**
     * Maps each child hidden by single-line mode to its visibility before hiding. It is null
     * whenever nothing is hidden.
     */
    private HashMap<View, Integer> hiddenViews;

    private LayoutMode layoutMode = LayoutMode.DEFAULT;

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public MultiLineRelativeLayout(Context context) {
        super(context);

    }

    public MultiLineRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MultiLineRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML get the spacing on their right and bottom margins. A child
        // without layout params first gets WRAP_CONTENT params.
        for (int i = 0; i < this.getChildCount(); i++) {
            View childView = this.getChildAt(i);
            LayoutParams childParams = (LayoutParams) childView.getLayoutParams();
            if (childParams == null) {
                childParams = new LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                childView.setLayoutParams(childParams);
            }
            childParams.rightMargin = childParams.rightMargin + horizontalSpace;
            childParams.bottomMargin = childParams.bottomMargin + verticalSpace;
        }
    }

    public void setHorizontalSpace(int space) {
        if (space <= 0) {
            logInfo("Horizontal space value to set should > 0 !");
        } else {
            // Only the first positive value sticks. For example, setHorizontalSpace(8) followed by
            // setHorizontalSpace(12) keeps 8, and a zero or negative value only logs.
            if (this.horizontalSpace != 0) {
                logInfo("Horizontal space has been set already !");
            } else {
                this.horizontalSpace = space;
            }
        }
    }

    public void setVerticalSpace(int space) {
        if (space <= 0) {
            logInfo("Vertical space value to set should > 0 !");
        } else {
            if (this.verticalSpace != 0) {
                logInfo("Vertical space has been set already !");
            } else {
                this.verticalSpace = space;
            }
        }
    }

    public void setSingleLine() {
        applyMode(LayoutMode.SINGLE_LINE);
    }

    public void setDefaultMode() {
        applyMode(LayoutMode.DEFAULT);
    }

    public boolean isSingleLine() {
        return LayoutMode.SINGLE_LINE == layoutMode;
    }

    public boolean isDefaultMode() {
        return LayoutMode.DEFAULT == layoutMode;
    }

    /**
     * A call with the current mode does nothing, so repeated setSingleLine calls never hide
     * children twice. The mode field changes only after the children have been hidden or restored.
     */
    private void applyMode(LayoutMode targetLayoutMode) {
        if (targetLayoutMode != this.layoutMode) {
            if (LayoutMode.SINGLE_LINE == targetLayoutMode) {
                hideOverflowViews();
            } else {
                restoreHiddenViews();
            }
            updateRules(true);
            this.layoutMode = targetLayoutMode;
        }
    }

    private void clearHiddenViews() {
        if (hiddenViews != null) {
            hiddenViews.clear();
            hiddenViews = null;
        }
    }

    /**
     * Returns false for an empty layout even though nothing overflows; otherwise it returns true
     * when every child fits in the first row.
     */
    public boolean fitsInOneLine() {
        if (this.getChildCount() == 0) {
            return false;
        }
        return findOverflowIndex() == -1;
    }

    /**
     * Returns the index of the first child whose width plus left and right margins would push the
     * running total past the usable width, or -1 if all children fit. Example: with a usable width
     * of 300 and margined widths 120, 120, 120, the totals are 120 and 240, then 360 exceeds 300,
     * so the result is 2.
     */
    private int findOverflowIndex() {
        if (this.getChildCount() == 0) {
            return -1;
        }

        // A measure spec of 0 is UNSPECIFIED with size 0, so each view reports its natural size
        // rather than a size constrained by its parent.
        this.measure(0, 0);

        int usedWidth = 0;
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight()
                - (int) getResources()
                        .getDimension(R.dimen.recipient_chip_offset);
        int visibleCount = 0;
        int ret = -1;
        int childTotalWidth = 0;
        for (visibleCount = 0; visibleCount < this.getChildCount(); visibleCount++) {
            View childAt = this.getChildAt(visibleCount);
            childAt.measure(0, 0);
            LayoutParams childParams = (LayoutParams) childAt.getLayoutParams();
            childTotalWidth = childAt.getMeasuredWidth() + childParams.leftMargin
                    + childParams.rightMargin;
            if (maxWidth < usedWidth + childTotalWidth) {
                return visibleCount;
            }
            usedWidth += childTotalWidth;
        }

        return ret;
    }

    public void addChipView(View chip) {
        addView(chip);
        attachChild(chip);
    }

    public void addChipView(View chip, int index) {
        addView(chip, index);
        attachChild(chip);
    }

    /**
     * Each removal override rewrites the remaining children's BELOW and RIGHT_OF rules against the
     * current children. In single-line mode it also recomputes which children are hidden.
     */
    @Override
    public void removeView(View chip) {
        if (chip == null) {
            return;
        }
        super.removeView(chip);
        refreshLayout();
    }

    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
        refreshLayout();
    }

    @Override
    public void removeViews(int start, int count) {
        super.removeViews(start, count);
        refreshLayout();
    }

    /**
     * Hidden views are restored before hiding again, so the overflow index is computed over every
     * child at its original visibility.
     */
    public void refreshLayout() {
        if (this.isSingleLine()) {
            restoreHiddenViews();
            hideOverflowViews();
        }
        updateRules(true);
    }

    /**
     * Unlike children inflated from XML, children attached here also get the vertical space on
     * their top margin. The spacing is added to whatever margins the view already has.
     */
    private void attachChild(View childAt) {
        if (childAt == null) {
            return;
        }
        if (this.isSingleLine()) {
            restoreHiddenViews();
            hideOverflowViews();
        }
        LayoutParams childParams = (LayoutParams) childAt.getLayoutParams();
        if (childParams == null) {
            childParams = new LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            childAt.setLayoutParams(childParams);
        }
        childParams.rightMargin = childParams.rightMargin + horizontalSpace;
        childParams.bottomMargin = childParams.bottomMargin + verticalSpace;
        childParams.topMargin = childParams.topMargin + verticalSpace;
        updateRules(true);
    }

    private void restoreHiddenViews() {
        if (hiddenViews != null) {
            for (View view : hiddenViews.keySet()) {
                view.setVisibility(hiddenViews.get(view));
            }
            clearHiddenViews();
        }
    }

    /**
     * Everything from the overflow index to the end is hidden, not just the first overflowing
     * child. For example, with 5 children and overflow index 2, children 2, 3 and 4 become GONE.
     */
    private void hideOverflowViews() {
        clearHiddenViews();
        int overflowIndex = findOverflowIndex();
        if (overflowIndex >= 0) {
            hiddenViews = new HashMap<View, Integer>();
            while (overflowIndex < getChildCount()) {
                View childAt = getChildAt(overflowIndex++);
                hiddenViews.put(childAt, childAt.getVisibility());
                childAt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps a running row width. When a child doesn't fit, it starts a new row and records the
     * previous child as the one every child of the new row sits BELOW; otherwise it goes RIGHT_OF
     * the preceding child. A subject of 0 clears a rule, and -1 (RelativeLayout.TRUE) turns on
     * ALIGN_PARENT_TOP or ALIGN_PARENT_LEFT. Example with a usable width of 300 and widths 200,
     * 150, 100: child 0 is at top-left; child 1 wraps, sitting below child 0 at the left; child 2
     * fits (150 + 100 = 250), sitting below child 0 and right of child 1.
     */
    public void updateRules(boolean needMeasure) {
        if (this.getChildCount() == 0) {
            return;
        }

        if (needMeasure) {
            this.measure(0, 0);
        }

        int usedWidth = 0;
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight()
                - (int) getResources()
                        .getDimension(R.dimen.recipient_chip_offset);
        // offset is the index of the preceding child in the same row, or -1 when this child starts
        // a row. lastChildId is the index of the last child of the previous row, and stays -1
        // while still on the first row.
        int offset = -1;
        int lastChildId = -1;
        int childTotalWidth = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            View childAt = this.getChildAt(i);
            childAt.measure(0, 0);
            LayoutParams childParams = (LayoutParams) childAt.getLayoutParams();
            childTotalWidth = childAt.getMeasuredWidth() + childParams.leftMargin
                    + childParams.rightMargin;
            if (maxWidth < usedWidth + childTotalWidth) {
                lastChildId = i - 1;
                usedWidth = 0;
                maxWidth = getWidth() - getPaddingLeft()
                        - getPaddingRight()
                        - (int) getResources()
                                .getDimension(R.dimen.recipient_chip_offset);
                offset = -1;
            } else {
                offset = i - 1;
            }
            usedWidth += childTotalWidth;
            if (lastChildId >= 0) {
                childParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                childParams.addRule(RelativeLayout.BELOW, this.getChildAt(lastChildId).getId());
            } else {
                childParams.addRule(RelativeLayout.BELOW, 0);
                childParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            }
            if (offset >= 0) {
                childParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                childParams.addRule(RelativeLayout.RIGHT_OF, this.getChildAt(offset).getId());
            } else {
                childParams.addRule(RelativeLayout.RIGHT_OF, 0);
                childParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rules are refreshed without measuring again. The manual pass then skips GONE children;
        // each new row starts at the left padding and drops by the tallest margined height of the
        // row before it.
        Log.d(TAG, "onLayout " + changed + " " + l + " " + t + " " + r + " " + b);
        updateRules(false);
        if (this.isSingleLine()) {
            restoreHiddenViews();
            hideOverflowViews();
        }

        int leftOffset = getLeft() + this.getPaddingLeft();
        int topOffset = getTop() + this.getPaddingTop();
        int maxRowHeight = 0;
        // This is the same recipient_chip_offset reserve the rule pass subtracts, so both passes
        // wrap against the same width limit.
        int border = (int) getResources().getDimension(R.dimen.recipient_chip_offset);

        for (int i = 0; i < this.getChildCount(); i++) {
            View childView = getChildAt(i);
            if (android.view.View.GONE == childView.getVisibility()) {
                continue;
            }
            LayoutParams childParams = (LayoutParams) childView.getLayoutParams();
            int offset = childView.getWidth() + childParams.leftMargin + childParams.rightMargin;
            int height = childView.getHeight() + childParams.topMargin + childParams.bottomMargin;

            if (leftOffset + offset > getRight() - this.getPaddingRight() - border) {
                leftOffset = getLeft() + this.getPaddingLeft();
                topOffset += maxRowHeight;
                maxRowHeight = 0;
            }
            childView.layout(leftOffset + childParams.leftMargin, topOffset + childParams.topMargin,
                    leftOffset + childParams.leftMargin + childView.getWidth(), topOffset
                            + childParams.topMargin + childView.getHeight());

            leftOffset += offset;
            if (height > maxRowHeight) {
                maxRowHeight = height;
            }
        }
        // RelativeLayout's own layout runs afterwards and lays the children out again from the
        // rules that updateRules wrote.
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private enum LayoutMode {
        SINGLE_LINE, DEFAULT
    }

}
