/*
 * Builds the tile entirely in code as a vertical, centred stack: a two-line name label above a
 * smaller grey size label on a light grey background. Callers fill it after construction through
 * the name and size setters.
 */
package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tile for a non-image attachment in the notice editor: the file name over its size.
 */
public class FileAttachmentView extends LinearLayout {

    private final TextView nameView;
    private final TextView sizeView;

    public FileAttachmentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#EEEEEE"));
        // Four density-independent pixels converted to pixels; at density 2.0 this gives 8 px on
        // every side.
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        nameView = new TextView(context);
        nameView.setMaxLines(2);
        // Long names keep their start and extension, with the middle elided.
        nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nameView.setTextSize(12);
        nameView.setTextColor(Color.DKGRAY);
        nameView.setGravity(Gravity.CENTER);
        addView(nameView);

        sizeView = new TextView(context);
        sizeView.setTextSize(10);
        sizeView.setTextColor(Color.GRAY);
        sizeView.setGravity(Gravity.CENTER);
        addView(sizeView);
    }

    public void setFileName(String name) {
        nameView.setText(name);
    }

    public void setFileSize(long size) {
        // A size of zero or less clears the label rather than showing a formatted zero.
        sizeView.setText(size > 0 ? Formatter.formatShortFileSize(getContext(), size) : "");
    }
}
