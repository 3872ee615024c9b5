package com.alibaba.aliedu.message.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning wheel shown while a dialog or a list waits for work to finish. Callers only show
 * and hide it, so it is the platform's indeterminate progress spinner.
 */
public class MatProgressWheel extends ProgressBar {

    public MatProgressWheel(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public MatProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public MatProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setIndeterminate(true);
    }
}
