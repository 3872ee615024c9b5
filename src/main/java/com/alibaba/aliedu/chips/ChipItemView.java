/*
 * A single recipient chip: a RelativeLayout inflated from the chips_item_view layout. Its name
 * TextView shows the label, while the view itself keeps the address, a chosen flag and a style
 * value for the panel that owns it. Create it through inflate, so that onFinishInflate has looked
 * up the name view before setText, setNameColor or setNameTextSize dereference it.
 */
package com.alibaba.aliedu.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;

public class ChipItemView extends RelativeLayout {

    private String text;
    private String address;
    private boolean chosen;
    private float touchX;
    private float touchY;

    private int style = TYPE_PLAIN;

    /**
     * Style values the panel assigns: TYPE_CLICKABLE when it was given a chip click listener,
     * TYPE_PLAIN when chips fall back to its default listener.
     */
    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_CLICKABLE = 1;

    private TextView nameView;

    public ChipItemView(Context context) {
        super(context, null);
    }

    public ChipItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChipItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflating with a null root and attachToRoot false returns the layout's root view unattached.
     * The cast requires that root to be a ChipItemView, and the caller adds it to a parent.
     */
    public static ChipItemView inflate(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        return (ChipItemView) mInflater.inflate(R.layout.chips_item_view, null, false);
    }

    @Override
    protected void onFinishInflate() {
        // The name view is looked up only here, so a chip built through a constructor without
        // inflation has no name view, and the name setters would throw.
        if (nameView == null) {
            nameView = (TextView) findViewById(R.id.tv_chips_name);
        }
        super.onFinishInflate();
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setText(String text) {
        this.text = text;
        nameView.setText(text);
    }

    public String getText() {
        return text;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setNameColor(int color) {
        nameView.setTextColor(color);
    }

    public void setNameTextSize(int unit, float size) {
        nameView.setTextSize(unit, size);
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }

    public boolean isChosen() {
        return chosen;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    /**
     * Returning false reports every key press as unhandled, so the chip never consumes key events
     * and they continue to other handlers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

}
