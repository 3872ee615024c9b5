package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.util.ViewUtils;

/**
 * One tab with icon and title; draws an unread-count badge or a dot over the top-right corner of
 * the tab container.
 */
public class TabView extends RelativeLayout {

    private static final String TAG = "TabView";
    private static final boolean DEBUG = true;

    private View tabContainer;
    private ImageView iconView;
    private TextView titleView;

    public int tabIndex;

    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Static, so every TabView shares one bitmap, canvas and paints; the bitmap takes the size of
     * the first tab laid out with a nonzero size.
     */
    private static Bitmap badgeBitmap;
    private static Canvas badgeCanvas;
    private int badgeCount;
    private static int badgeColor;
    private static Paint clearPaint;
    private static final TextPaint textPaint = new TextPaint();
    private static int badgePadding = 10;
    private static int badgeOffsetY = 4;
    private static int textSize = 10;
    private static int badgeTextOffsetY = 4;
    private static int horizontalPadding = 10;
    private static int dotRadius = 5;
    private static int dotOffsetY = 2;
    private static int radiusX = 10;
    private static int radiusY = 10;
    private static boolean initialized = false;

    private int dotY;
    private int dotX;
    private boolean showDot;

    public int getDotX() {
        return dotX;
    }

    public void setDotX(int dotX) {
        this.dotX = dotX;
    }

    public int getDotY() {
        return dotY;
    }

    public void setDotY(int dotY) {
        this.dotY = dotY;
    }

    public TabView(final Context context) {
        super(context, null);
        LayoutInflater.from(context).inflate(R.layout.alm_tab_view, this, true);
        tabContainer = findViewById(R.id.tab_container);
        titleView = (TextView) findViewById(R.id.tv_tab_textview);
        iconView = (ImageView) findViewById(R.id.iv_tab_imageview);
        initResources(context);
    }

    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.alm_tab_view, this, true);
        tabContainer = findViewById(R.id.tab_container);
        titleView = (TextView) findViewById(R.id.tv_tab_textview);
        iconView = (ImageView) findViewById(R.id.iv_tab_imageview);
        initResources(context);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.alm_tab_view, this, true);
        tabContainer = findViewById(R.id.tab_container);
        titleView = (TextView) findViewById(R.id.tv_tab_textview);
        iconView = (ImageView) findViewById(R.id.iv_tab_imageview);
        initResources(context);
    }

    private void initResources(Context context) {
        // The flag makes the density scaling run once per process; without it each new tab would
        // scale the already-scaled values again.
        if (!initialized) {
            initialized = true;
            float density = context.getResources().getDisplayMetrics().density;
            // Values are in dp and become pixels here, e.g. at density 2 a radius of 10 becomes 20
            // px.
            if (density != 1) {
                radiusX = (int) (density * radiusX);
                radiusY = (int) (density * radiusY);
                textSize = (int) (density * textSize);
                badgeTextOffsetY = (int) (density * badgeTextOffsetY);
                horizontalPadding = (int) (density * horizontalPadding);
                dotRadius = (int) (density * dotRadius);
                dotOffsetY = (int) (density * dotOffsetY);
                badgeOffsetY = (int) (density * badgeOffsetY);
                badgePadding = (int) (density * badgePadding);
            }
            clearPaint = new Paint();
            clearPaint.setColor(getResources().getColor(android.R.color.transparent));
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            clearPaint.setAntiAlias(true);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Style.FILL);
            textPaint.setTextSize(textSize);
            badgeColor = context.getResources().getColor(R.color.unread_background);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (badgeBitmap == null) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            // Creation waits for a measured size, because createBitmap rejects a zero width or
            // height.
            if (w > 0 && h > 0) {
                badgeBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
                badgeBitmap.eraseColor(0);
                badgeCanvas = new Canvas(badgeBitmap);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }


    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setTextDrawableTop(int resId) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    public void setShowDot(boolean b) {
        showDot = b;
        invalidate();
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        invalidate();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleTextSize(int size) {
        titleView.setTextSize(size);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }


    public int measureTextHeight(float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        FontMetrics fm = paint.getFontMetrics();
        // Height from the font's top to its descent, rounded up, plus 2 px of slack.
        return (int) Math.ceil(fm.descent - fm.top) + 2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Before the first layout with a size there is no bitmap, so only the children are drawn.
        if (badgeCanvas == null || badgeBitmap == null) {
            super.dispatchDraw(canvas);
            return;
        }
        // With nothing to show, the shared bitmap is cleared to transparent and drawn under the
        // children.
        if (badgeCount <= 0 && !showDot) {
            badgeCanvas.drawColor(Color.argb(0, 0, 0, 0));
            badgeCanvas.drawRect(0, 0, getWidth(), getHeight(), clearPaint);
            canvas.drawBitmap(badgeBitmap, 0, 0, null);
            super.dispatchDraw(canvas);
            return;
        }
        // Children are drawn first so the badge or dot is painted on top of them.
        super.dispatchDraw(canvas);
        // textPaint is shared by all tabs, so its size is set again on every draw.
        textPaint.setTextSize(textSize);
        int w = this.getWidth();
        int h = this.getHeight();
        int top = tabContainer.getTop();
        int right = tabContainer.getRight();
        if (DEBUG) {
            Log.d(TAG, "w = " + w + " h = " + h + " top = " + top + " right = " + right);
        }
        if (badgeCount > 0) {
            final String text;
            // Counts above 99 are capped at "99+" so the text stays short.
            if (badgeCount > 99) {
                text = "99+";
            } else {
                text = String.valueOf(badgeCount);
            }
            int textWidth = (int) textPaint.measureText(text, 0, text.length());
            int offsetX = right;
            ViewUtils.getFontHeight(textSize);
            // The badge is a 2*badgePadding square with rounded corners, centred on the
            // container's right edge, badgeOffsetY below its top.
            int y = top + badgeOffsetY;
            int halfMsgW = badgePadding;
            int halfMsgH = badgePadding;
            if (DEBUG) {
                Log.d(TAG, "halfMsgW = " + halfMsgW + ", halfMsgH = " + halfMsgH);
            }
            textPaint.setColor(badgeColor);
            canvas.drawRoundRect(new RectF(offsetX - halfMsgW, y - halfMsgH, offsetX + halfMsgW, y + halfMsgH),
                    radiusX, radiusY, textPaint);

            textPaint.setColor(Color.WHITE);
            // Align.CENTER centres the text on offsetX, and badgeTextOffsetY lowers the baseline
            // toward the badge's middle.
            canvas.drawText(text, offsetX, y + badgeTextOffsetY, textPaint);
        } else {
            if (showDot) {
                int dotRealY = right + dotY;
                int dotRealX = top + dotOffsetY + dotX;

                textPaint.setColor(badgeColor);
                canvas.drawCircle(dotRealY, dotRealX, dotRadius, textPaint);
            }
        }
    }
}
