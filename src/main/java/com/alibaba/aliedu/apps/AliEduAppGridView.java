/*
 * A GridView that, after drawing its children, paints 1 dp divider lines between cells using the
 * column count in MoreAppsActivity.gridColumns. It walks the on-screen children by index, drawing
 * a vertical line right of cells outside the last column and a horizontal line under cells outside
 * the last row.
 */
package com.alibaba.aliedu.apps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.view.ViewUtils;

public class AliEduAppGridView extends GridView {

    public AliEduAppGridView(Context context) {
        super(context);
    }

    public AliEduAppGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AliEduAppGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Must be positive; zero makes the division and modulo below throw ArithmeticException.
        int gridColumns = MoreAppsActivity.gridColumns;
        // Item count rounded up to whole rows: 7 items in 3 columns gives 7/3=2 plus signum(1)=1,
        // so 3 rows times 3 = 9 cells; a missing or empty adapter gives 0 and nothing is drawn.
        int totalRowCount = getAdapter() == null ? 0 : (getAdapter().getCount() / gridColumns + (int) Math
                .signum((getAdapter().getCount() % gridColumns))) * gridColumns;
        int totalItemCount = getAdapter() == null ? 0 : getAdapter().getCount();

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.edu_actionbar_button_split_line_ios));
        paint.setStrokeWidth(ViewUtils.dpToPx(1.0F));
        // divider lines: right of each cell except the last column, below each cell except the last row
        for (int i = 0; i < totalRowCount; i++) {
            // Indices count on-screen children, so the loop ends at the first absent child when
            // fewer are visible than cells.
            View view = getChildAt(i);
            if (view == null) {
                break;
            }

            if ((i % gridColumns < gridColumns - 1) && (i <= totalItemCount)) {
                // The line sits one pixel right of the cell's right edge and spans the cell's
                // height minus its vertical padding.
                canvas.drawLine(
                        (view.getLeft() + (view.getRight() - view.getLeft()) + 1),
                        (view.getTop() + view.getPaddingTop()),
                        (view.getLeft() + (view.getRight() - view.getLeft()) + 1),
                        (view.getTop() + (view.getBottom() - view.getTop()) - view.getPaddingBottom()),
                        paint);
            }

            // With 9 cells in 3 columns, rows 0 and 1 (indices 0–5) get a line one pixel below,
            // inset by horizontal padding; row 2 gets none.
            if ((i / gridColumns < (totalRowCount / gridColumns) - 1)) {
                canvas.drawLine(
                        (view.getLeft() + view.getPaddingLeft()),
                        (view.getTop() + (view.getBottom() - view.getTop()) + 1),
                        (view.getLeft() + (view.getRight() - view.getLeft()) - view.getPaddingRight()),
                        (view.getTop() + (view.getBottom() - view.getTop()) + 1),
                        paint);
            }

        }
    }

}
