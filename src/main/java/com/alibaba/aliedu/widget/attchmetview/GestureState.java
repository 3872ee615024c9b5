/*
 * Mutable record of one touch gesture: a state, the down point, the current position, scale,
 * pivot, a timestamp and a dragging flag. Setters store values as given with no checks, so state
 * is not limited to the STATE_ constants. Every field starts at zero or false, so a new instance
 * is in STATE_NONE with scale 0.
 */
package com.alibaba.aliedu.widget.attchmetview;

public class GestureState {
    public static final int STATE_NONE = 0;

    public static final int STATE_DRAG = 1;

    public static final int STATE_ZOOM = 2;

    public static final int STATE_FLING = 3;

    /**
     * Holds one of the STATE_ constants by convention; its zero default equals STATE_NONE.
     */
    private int state;

    /**
     * Point where the gesture began, kept apart from positionX and positionY, which track the
     * latest point.
     */
    private float downX;
    private float downY;

    private float positionX;
    private float positionY;

    /**
     * Starts at 0 rather than 1, so callers must set a scale before multiplying by it.
     */
    private float scale;

    private float pivotX;
    private float pivotY;

    /**
     * Stored as given; this class attaches no unit or clock to it.
     */
    private long timestamp;

    /**
     * Independent of state: setting STATE_DRAG does not change this flag, and setting the flag
     * does not change state.
     */
    private boolean dragging;

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setDown(float downX, float downY) {
        this.downX = downX;
        this.downY = downY;
    }

    public void setPosition(float x, float y) {
        this.positionX = x;
        this.positionY = y;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getDownX() {
        return downX;
    }

    public float getDownY() {
        return downY;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setPivot(float pivotX, float pivotY) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setTimestamp(long l) {
        this.timestamp = l;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public boolean isDragging() {
        return dragging;
    }
}
