/*
 * Clickable reply row that, while click handling is enabled and a ReplyHandler is set, reports its
 * screen bounds, reply id and list position to that handler. The row registers itself as its own
 * click listener after inflation. The caller sets the reply id and position before the row can be
 * clicked.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ReplyRelativeLayout extends RelativeLayout implements View.OnClickListener {

    private ReplyHandler clickListener;
    private boolean enabled = true;
    /**
     * -1 until setReplyId is called; passed as replyPosition in each click report.
     */
    private int replyId = -1;
    private int position = 0;

    public ReplyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOnReplyClickListener(ReplyHandler listener) {
        this.clickListener = listener;
    }

    public void setReplyId(int replyId) {
        this.replyId = replyId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Registered after inflation; a later setOnClickListener call from outside would replace
        // this handler.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (enabled && clickListener != null) {
            // Four slots: getLocationOnScreen fills left and top, and right and bottom are derived
            // below.
            int[] location = new int[4];
            getLocationOnScreen(location);
            // Example: a row at (40, 300) sized 600×120 yields [40, 300, 640, 420].
            location[2] = location[0] + getWidth();
            location[3] = location[1] + getHeight();
            ReplyHandler.ReplyInfo info = new ReplyHandler.ReplyInfo();
            info.view = v;
            info.replyPosition = replyId;
            info.location = location;
            // The row's list position goes as the first argument, and the reply id travels inside
            // the info.
            clickListener.sendReplyMessage(position, info);
        }
    }
}
