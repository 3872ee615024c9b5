package com.alibaba.aliedu.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The "+" drop-down of a title bar: one row per MessageEntry, its icon from getKind() and its
 * type from getCount() (the way the callers build the entries). A tap closes the window and
 * reports (window, row, type).
 */
public class LaunchWindow extends PopupWindow {

    public interface OnLauchItemClickListener {
        void onLauchItemClick(LaunchWindow lauchW, int position, int type);
    }

    private final Context context;
    private final LinearLayout container;
    private final List<MessageEntry> entries = new ArrayList<MessageEntry>();
    private OnLauchItemClickListener listener;

    public LaunchWindow(Context context) {
        super(context);
        this.context = context;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.parseColor("#FF333333"));
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void addItem(final MessageEntry entry) {
        final int position = entries.size();
        entries.add(entry);
        float density = context.getResources().getDisplayMetrics().density;
        TextView row = new TextView(context);
        row.setText(entry.getLabel());
        row.setTextColor(Color.WHITE);
        row.setTextSize(16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * density);
        row.setPadding(padding, padding, padding * 2, padding);
        row.setCompoundDrawablePadding(padding);
        if (entry.getKind() != 0) {
            row.setCompoundDrawablesWithIntrinsicBounds(entry.getKind(), 0, 0, 0);
        }
        row.setEnabled(entry.isEnabled());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onLauchItemClick(LaunchWindow.this, position, entry.getCount());
                }
            }
        });
        container.addView(row);
    }

    public void setOnLauchItemClickListener(OnLauchItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Drops down below the anchor, its right edge under the anchor's right edge.
     */
    public void show(View anchor) {
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOff = anchor.getWidth() - container.getMeasuredWidth();
        showAsDropDown(anchor, xOff, 0);
    }
}
