/*
 * A 3x3 pattern-lock view. A touch-down clears the old pattern and starts a new one, each move
 * adds the dot under the finger if it is not taken yet, and lifting reports the finished cells to
 * the OnPatternListener. The pattern list and the drawn grid are changed only by addCell and
 * clearPattern, so they stay in step. onDraw paints from both, plus the last touch point. The
 * static patternToString and stringToPattern convert between cell lists and stored strings.
 */
package com.alibaba.aliedu.guesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码的九宫格：按下后滑过的点依次连成图案，抬起时把图案交给监听者。
 * A pattern is kept in preferences as the string of its cells' indexes (row * 3 + column), e.g.
 * "0124" for the top row followed by the centre.
 */
public class LockPatternView extends View {

    /**
     * Grid side. Index and hashCode use row * SIZE + column, and stored indexes stay single digits
     * only while SIZE * SIZE is at most 10.
     */
    private static final int SIZE = 3;

    /**
     * One point of the grid. Two cells are equal when row and column match, so a drawn list can
     * be compared with a stored one by List.equals.
     */
    public static class Cell {
        public final int row;
        public final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Cell)) {
                return false;
            }
            Cell other = (Cell) o;
            return row == other.row && column == other.column;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal cells get the same index from 0 to 8, with no two grid
            // cells sharing one.
            return row * SIZE + column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Cells in the order they were taken; drawn marks the same cells by position so the repeat
     * check needs no list search.
     */
    private final List<Cell> pattern = new ArrayList<Cell>();
    private final boolean[][] drawn = new boolean[SIZE][SIZE];
    private OnPatternListener listener;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX;
    private float touchY;
    /**
     * True between a touch-down and its lift; while it is false, moves are ignored and the loose
     * line is not drawn.
     */
    private boolean inProgress;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotPaint.setColor(Color.GRAY);
        linePaint.setColor(0xff3d9bf0);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * The pattern as stored: the index of each cell in drawing order.
     */
    public static String patternToString(List<Cell> cells) {
        if (cells == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Cell cell : cells) {
            // For a 3x3 grid each index is one digit, e.g. cells (2,0), (1,1), (0,2) give "642".
            sb.append(cell.row * SIZE + cell.column);
        }
        return sb.toString();
    }

    /**
     * The cells of a stored pattern; characters that are not grid indexes are skipped.
     */
    public static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<Cell>();
        if (string == null) {
            return result;
        }
        for (int i = 0; i < string.length(); i++) {
            // Subtracting '0' maps the digits '0' to '8' onto 0 to 8, and other characters fall
            // outside the range, e.g. "0a48" gives (0,0), (1,1), (2,2).
            int index = string.charAt(i) - '0';
            if (index >= 0 && index < SIZE * SIZE) {
                result.add(new Cell(index / SIZE, index % SIZE));
            }
        }
        return result;
    }

    public void clearPattern() {
        pattern.clear();
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                drawn[r][c] = false;
            }
        }
        // Also ends any stroke in progress, so moves are ignored until the next touch-down.
        inProgress = false;
        invalidate();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /**
     * The cell whose dot is under the point, or null. The hit area is the inner part of the cell,
     * so a stroke passing between dots does not take them.
     */
    private Cell hitCell(float x, float y) {
        // Hit circles have a radius of 0.35 of a cell, so neighbouring circles never overlap. For
        // example, in a 300 px square without padding the centres sit at 50, 150 and 250 with
        // radius 35, and a touch at x 100 between two dots hits neither.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                float dx = x - centerX(c);
                float dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) {
                    return new Cell(r, c);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        drawn[cell.row][cell.column] = true;
        pattern.add(cell);
        if (listener != null) {
            // The listener gets a copy, so later strokes do not change a list it keeps.
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square, as wide as it may be.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false and takes no part in the gesture.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts from an empty grid: listeners hear cleared, then start,
                // then a first cell if the touch landed on a dot.
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                touchCell(x, y);
                // Returning true on down makes the view receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    touchCell(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    // Redraws so the loose line to the finger disappears; the pattern itself stays
                    // on screen until it is cleared.
                    invalidate();
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void touchCell(float x, float y) {
        touchX = x;
        touchY = y;
        Cell cell = hitCell(x, y);
        // A dot already taken is skipped, so each cell appears at most once in a pattern.
        if (cell != null && !drawn[cell.row][cell.column]) {
            addCell(cell);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.12f;
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                // One paint serves all dots, so its colour is set for each dot, and taken dots use
                // the line colour.
                dotPaint.setColor(drawn[r][c] ? linePaint.getColor() : Color.GRAY);
                canvas.drawCircle(centerX(c), centerY(r), radius, dotPaint);
            }
        }
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
        }
        if (inProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
        }
    }
}
