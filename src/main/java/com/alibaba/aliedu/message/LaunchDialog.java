/*
 * A plain dialog that shows the edu_launch_dialog layout and sizes its window from the width and
 * height given at construction. onCreate keeps a reference to the window's layout attributes, and
 * the position and size setters then write into those attributes and pass them back to the live
 * window.
 */
package com.alibaba.aliedu.message;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.alibaba.aliedu.R;

public class LaunchDialog extends Dialog {

    private int width;
    private int height;
    private WindowManager.LayoutParams windowParams;

    public LaunchDialog(Context context) {
        super(context);
    }

    public LaunchDialog(Context context, int measuredWidth, int measuredHeight) {
        super(context);
        width = measuredWidth;
        height = measuredHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edu_launch_dialog);

        windowParams = getWindow().getAttributes();
        // A width of zero or less falls back to matching the parent, and a height of zero or less
        // falls back to wrapping content. The one-argument constructor leaves both at 0, so it
        // always gets these fallbacks.
        windowParams.width = width > 0 ? width : WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = height > 0 ? height : WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public void setPosX(int x) {
        // windowParams is set only in onCreate, so a position set before the dialog is created is
        // dropped. setWidth and setHeight still store their value in the field that onCreate
        // reads.
        if (windowParams != null) {

            windowParams.x = x;
            getWindow().setAttributes(windowParams);
        }
    }

    public void setPosY(int y) {
        if (windowParams != null) {

            windowParams.y = y;
            getWindow().setAttributes(windowParams);
        }
    }

    public void setWidth(int value) {
        width = value;
        if (windowParams != null) {

            windowParams.width = width;
            getWindow().setAttributes(windowParams);
        }
    }

    public void setHeight(int value) {
        height = value;
        if (windowParams != null) {

            windowParams.height = height;
            getWindow().setAttributes(windowParams);
        }
    }
}
