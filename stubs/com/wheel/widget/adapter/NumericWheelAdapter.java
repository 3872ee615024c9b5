/*
 * Stand-in for the numeric wheel adapter of the android-wheel widget the app carried as an
 * obfuscated copy; no served jar has it. Only the members the app's TimeRangePicker calls or
 * overrides are here.
 */
package com.wheel.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter {

    protected Context context;

    /** The smallest value; item i shows minValue + i. */
    protected int minValue;

    private int maxValue;
    private String label;
    private int textSize = 16;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String label) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.label = label;
    }

    /** Sets the text size of the items, in sp. */
    public void setTextSize(int size) {
        textSize = size;
    }

    /** Styles one item's text view: size, centring and the colour of the other items. */
    protected void configureTextView(TextView view) {
        view.setTextSize(textSize);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(getItemTextColor());
        view.setLines(1);
    }

    /** Text colour of the current item. */
    public int getCurrentItemTextColor() {
        return Color.BLACK;
    }

    /** Text colour of the other items. */
    public int getItemTextColor() {
        return Color.GRAY;
    }

    /** The view of item index, reusing convertView when it is a text view. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : new TextView(context);
        configureTextView(view);
        CharSequence text = getItemText(index);
        view.setText(label == null ? text : text + label);
        return view;
    }

    /** The text of item index: the number minValue + index. */
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return Integer.toString(minValue + index);
        }
        return null;
    }

    /** The number of items, from minValue to the largest value. */
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }
}
