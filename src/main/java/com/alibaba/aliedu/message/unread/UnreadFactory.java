package com.alibaba.aliedu.message.unread;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.alibaba.aliedu.chat.view.ContactView;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * The unread mark on a conversation's avatar: a red count in its top right corner, or a plain red
 * dot where the count is not shown (a conversation whose reminder is off, a notice domain with
 * only new replies). Nothing unread removes the mark.
 */
public abstract class UnreadFactory {

    public abstract void showUnread(ContactView view, AbsConversation conversation);

    public static UnreadFactory forType(ConversationType type) {
        if (type == ConversationType.Notification || type == ConversationType.HomeWork) {
            return NH_UNREAD;
        }
        return COUNT_UNREAD;
    }

    private static final UnreadFactory COUNT_UNREAD = new UnreadFactory() {
        @Override
        public void showUnread(ContactView view, AbsConversation conversation) {
            int count = conversation.getUnreadCount();
            if (count <= 0) {
                setBadge(view, null);
            } else if (conversation.isReminder()) {
                setBadge(view, new UnreadBadge(count, view.getResources().getDisplayMetrics().density));
            } else {
                setBadge(view, new UnreadBadge(0, view.getResources().getDisplayMetrics().density));
            }
        }
    };

    private static final UnreadFactory NH_UNREAD = new UnreadFactory() {
        @Override
        public void showUnread(ContactView view, AbsConversation conversation) {
            int count = conversation.getUnreadCount();
            float density = view.getResources().getDisplayMetrics().density;
            if (count > 0) {
                setBadge(view, new UnreadBadge(count, density));
            } else if (conversation instanceof BaseNHConversation
                    && ((BaseNHConversation) conversation).hasNewReply()) {
                setBadge(view, new UnreadBadge(0, density));
            } else {
                setBadge(view, null);
            }
        }
    };

    private static void setBadge(ContactView view, UnreadBadge badge) {
        view.setForeground(badge);
    }

    /**
     * The red mark, drawn over the avatar's top right corner. count 0 draws a dot; above 99 it
     * reads "99+".
     */
    public static class UnreadBadge extends Drawable {
        private final int count;
        private final float density;
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        UnreadBadge(int count, float density) {
            this.count = count;
            this.density = density;
            circlePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(10 * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        public int getCount() {
            return count;
        }

        public String getText() {
            if (count <= 0) {
                return "";
            }
            return count > 99 ? "99+" : String.valueOf(count);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float radius = (count > 0 ? 8 : 4) * density;
            float cx = bounds.right - radius;
            float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, circlePaint);
            if (count > 0) {
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                canvas.drawText(getText(), cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circlePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
