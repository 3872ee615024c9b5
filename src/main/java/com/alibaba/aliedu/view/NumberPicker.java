package com.alibaba.aliedu.view;

import android.content.Context;

/**
 * NumberPicker whose selection can also be read and set as its shown text, as DatePickerView
 * works with the labelled texts ("2014年", "5月") rather than indexes.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(listener == null ? null : new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }

    /**
     * A range wider than the texts still shown would make the platform picker read past them, so
     * the old texts are dropped first; the caller sets the new ones next.
     */
    @Override
    public void setMaxValue(int maxValue) {
        String[] shown = getDisplayedValues();
        if (shown != null && shown.length < maxValue - getMinValue() + 1) {
            setDisplayedValues(null);
        }
        super.setMaxValue(maxValue);
    }

    /** The text shown for the selected value. */
    public String getSelectedText() {
        String[] shown = getDisplayedValues();
        if (shown != null) {
            return shown[getValue() - getMinValue()];
        }
        return String.valueOf(getValue());
    }

    /** Selects the value shown as text; a text not shown leaves the selection as it is. */
    public void setSelectedText(String text) {
        String[] shown = getDisplayedValues();
        if (shown == null) {
            return;
        }
        for (int i = 0; i < shown.length; i++) {
            if (shown[i].equals(text)) {
                setValue(getMinValue() + i);
                return;
            }
        }
    }
}
