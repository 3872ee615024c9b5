/*
 * An emoji text view that, when tapped, sends its screen box and a clicked position to a
 * ReplyHandler, so the owner can open a reply input beside it. Owners set the handler, the message
 * code via setReplyPosition, and the item position. Taps do nothing while reply is disabled or no
 * handler is set.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alibaba.aliedu.emojicon.EmojiconTextView;

public class ReplyTextView extends EmojiconTextView implements View.OnClickListener {
    private ReplyHandler replyListener;
    private boolean replyEnabled = true;
    private int replyPosition;
    /**
     * Starts as 3 and is multiplied by display density in the constructor, truncated to int, e.g.
     * 6 pixels at density 2.0.
     */
    private int bottomOffset = 3;
    private int clickedPosition = -1;

    public ReplyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bottomOffset *= context.getResources().getDisplayMetrics().density;
    }

    public void setReplyEnabled(boolean enabled) {
        replyEnabled = enabled;
    }

    public void setOnReplyListener(ReplyHandler l) {
        replyListener = l;
    }

    public void setClickedPosition(int pos) {
        clickedPosition = pos;
    }

    public void setReplyPosition(int pos) {
        replyPosition = pos;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (replyEnabled && replyListener != null) {
            // left, top, right, bottom (plus offset) of this view on screen
            int[] location = new int[4];
            this.getLocationOnScreen(location);
            location[2] = location[0] + this.getWidth();
            location[3] = location[1] + this.getHeight() + bottomOffset;
            ReplyHandler.ReplyInfo info = new ReplyHandler.ReplyInfo();
            info.view = v;
            info.replyPosition = clickedPosition;
            info.location = location;
            // replyPosition becomes the message's what code, while clickedPosition travels inside
            // the ReplyInfo.
            replyListener.sendReplyMessage(replyPosition, info);
        }
    }

}
