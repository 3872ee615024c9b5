/*
 * Stand-in for the numeric wheel adapter of the android-wheel widget the app carried as an
 * obfuscated copy (com.wheel.widget.adapter.c, the NumericWheelAdapter of that library); no served
 * jar has these names. Only the members the app's TimeRangePicker calls or overrides are here:
 *   c(Context, int min, int max, String label)  a range of numbers from min to max
 *   c(int)                                      text size of the items
 *   a(TextView)                                 styles one item's text view
 *   a(), b()                                    text colours of the current item and of the others
 *   a(int, View, ViewGroup)                     the view of one item
 *   a(int)                                      the text of one item
 *   j()                                         the number of items
 *   m                                           the smallest value
 */
package com.wheel.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class c {

    protected Context context;

    /** The smallest value; item i shows m + i. */
    protected int m;

    private int maxValue;
    private String label;
    private int textSize = 16;

    public c(Context context, int minValue, int maxValue, String label) {
        this.context = context;
        this.m = minValue;
        this.maxValue = maxValue;
        this.label = label;
    }

    /** Sets the text size of the items, in sp. */
    public void c(int size) {
        textSize = size;
    }

    /** Styles one item's text view: size, centring and the colour of the other items. */
    protected void a(TextView view) {
        view.setTextSize(textSize);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(b());
        view.setLines(1);
    }

    /** Text colour of the current item. */
    public int a() {
        return Color.BLACK;
    }

    /** Text colour of the other items. */
    public int b() {
        return Color.GRAY;
    }

    /** The view of item index, reusing convertView when it is a text view. */
    public View a(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= j()) {
            return null;
        }
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : new TextView(context);
        a(view);
        CharSequence text = a(index);
        view.setText(label == null ? text : text + label);
        return view;
    }

    /** The text of item index: the number m + index. */
    public CharSequence a(int index) {
        if (index >= 0 && index < j()) {
            return Integer.toString(m + index);
        }
        return null;
    }

    /** The number of items, from m to the largest value. */
    public int j() {
        return maxValue - m + 1;
    }
}
