/*
 * Holds references to one message row's views, from container and avatar through date, status,
 * badge, summary and attachment grid; it has no logic.
 */
package com.alibaba.aliedu.message;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.chat.view.ContactView;

class MessageItemHolder {
    public LinearLayout container;
    public View avatarArea;
    public View actionArea;
    public View dividerView;
    public TextView detailView;
    public TextView dateView;
    public TextView statusView;
    public TextView badgeView;
    public ContactView contactView;
    public TextView summaryView;
    public TextView senderView;
    public NoScrollGridView gridView;
    public TextView titleView;
}
