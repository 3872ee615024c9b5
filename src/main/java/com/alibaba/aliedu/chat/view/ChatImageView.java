/*
 * Image-bubble view for chat messages that takes its size from the first attachment of the
 * ShortMessage held in its tag, or from the drawable passed to setImageDrawable. updateSizeFromTag
 * sets the size from the attachment's scaled dimensions and switches on mask mode. In mask mode
 * onDraw paints a centered placeholder and nine-patch masks instead of the image; otherwise it
 * paints the stored drawable. Pressing rebuilds the bubble bitmap from ImageCache, falling back to
 * default bubbles. Every path that reads the tag requires it to be a ShortMessage.
 */
package com.alibaba.aliedu.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.ImageCache;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.util.BitmapUtils;

public class ChatImageView extends ImageView {

    private static final String LOG_TAG = "ChatImageView";
    private static final boolean DEBUG = true;
    /**
     * Shared by all instances; loaded once from the chat_img_max_size dimension by the first init
     * and reused afterwards.
     */
    private static int maxSize = 0;//本地最大尺寸
    private static boolean sizeLoaded = false;  //判断是否取到了最大尺寸
	private Drawable drawable;//图片文件
	/**
	 * Set by updateSizeFromTag when the size changes; while it is true, onDraw skips the stored
	 * drawable.
	 */
	private boolean maskEnabled;
	/**
	 * These are the sizes reported by onMeasure. They start at 0, so the view measures 0x0 until a
	 * drawable or tag size arrives.
	 */
	private int drawableWidth;
	private int drawableHeight;

	public ChatImageView(Context context) {
	    super(context);
	    init();
	}

	public ChatImageView(Context context, AttributeSet attrs) {
	    super(context, attrs);
        init();
	}

    void init() {
        this.setEnabled(true);
        if (!sizeLoaded) {//获取图片最大尺寸
            sizeLoaded = true;
            maxSize = getContext().getResources().getDimensionPixelSize(com.alibaba.aliedu.R.dimen.chat_img_max_size);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean retValue = super.onTouchEvent(event);
        // Forces the pressed state on touch down after the default handling; setPressed then
        // reaches dispatchSetPressed, which rebuilds the bubble.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.setPressed(true);
        }
        return retValue;
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // do the mask pressed
        ShortMessage message = (ShortMessage) getTag();
        if (message.mAttachments.size() > 0) {
            ShortMessageAttachment attachment = message.mAttachments.get(0);
            if (DEBUG) {
                Log.d(LOG_TAG, "dispatchSetPressed pressed = " + pressed);
            }
            int width = attachment.mImageWidth;
            int height = attachment.mImageHeight;
            if (DEBUG) {
                Log.d(LOG_TAG, "width = " + width + ", height = " + height);
            }

            // Zero dimensions mean the size is unknown, so the bitmap is left unchanged.
            if (width == 0 || height == 0)
            	return;

            int[] size = BitmapUtils.computeScaledSize(width, height, maxSize);
            int w = size[0];
            int h = size[1];
            if (DEBUG) {
                Log.d(LOG_TAG, "width = " + width + " height = " + height + ", w = "
                        + w + ", h = " + h);
            }

            // Bit 1 of mOwner marks an outgoing message here, while onDraw tests mOwner == 2 for
            // incoming.
            if ((message.mOwner & 1) != 0) {// sender

                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(attachment.mContentUri)) {
                    // Cache keys are the decimal hashCode of the content URI or of the attachment
                    // id. When a content URI exists it is tried first, and the attachment id
                    // second.
                    String key = String.valueOf(attachment.mContentUri
                            .hashCode());
                    bitmap = ImageCache.getInstance(getContext()).getBitmap(key);
                    if (bitmap == null && !TextUtils.isEmpty(attachment.mAttachmentId)) {
                        key = String.valueOf(attachment.mAttachmentId.hashCode());
                        bitmap = ImageCache.getInstance(getContext()).getBitmap(key);
                    }
                } else {
                    String key = String.valueOf(attachment.mAttachmentId
                            .hashCode());
                    bitmap = ImageCache.getInstance(getContext()).getBitmap(key);
                }
                // Nothing is cached yet, so a blank outgoing bubble of the scaled size w x h is
                // used.
                if (bitmap == null) {
                    bitmap = BitmapUtils
                            .createDefaultOutgoingBubble(getContext(),w, h);
                }
                // The pressed look comes from passing the bitmap through applyOutgoingBubble; when
                // released, the cached or default bitmap is shown as is.
                if (pressed) {
                    bitmap = BitmapUtils.applyOutgoingBubble(getContext(), bitmap,w, h);
                }
                setImageBitmap(bitmap);
            } else {
                // receiver
                    String key = String.valueOf(attachment.mAttachmentId
                            .hashCode());
                    Bitmap bitmap = ImageCache.getInstance(getContext()).getBitmap(key);
                    if (bitmap == null) {
                        bitmap = BitmapUtils
                                .createDefaultIncomingBubble(getContext(), w, h);
                    }
                    if (pressed) {
                        bitmap = BitmapUtils.applyIncomingBubble(getContext(), bitmap, w,
                                h);
                    }
                    setImageBitmap(bitmap);

            }
        }
    }

	@Override
	public void setImageDrawable(Drawable drawable) {
	    // super is not called, so ImageView keeps no drawable of its own and onDraw paints this
	    // field instead. A null drawable is stored and nothing else happens.
	    this.drawable = drawable;
	    if (drawable != null) {
            int srcWidth = drawable.getIntrinsicWidth();
            int srcHeight = drawable.getIntrinsicHeight();
            if (DEBUG) {
                Log.d(LOG_TAG, "requestSize mDrawableWidth = " + drawableWidth + " mDrawableHeight = " + drawableHeight
                        + ", w = " + srcWidth + ", h = " + srcHeight);
            }
            // A new intrinsic size needs a layout pass because onMeasure reports exactly these
            // values; an equal size only needs a redraw.
            if (srcWidth != drawableWidth || srcHeight != drawableHeight) {
                drawableWidth = srcWidth;
                drawableHeight = srcHeight;
                requestLayout();  //导致重新测量尺寸
            }
            invalidate();
        }
	}

	public void setMaskEnabled(boolean masked){
	    this.maskEnabled = masked;
	}

	/**
	 * Sets the view size from the tag's first attachment, scaled by computeScaledSize against
	 * maxSize, and turns on mask mode when that size differs from the current one.
	 */
	public void updateSizeFromTag() {
	    ShortMessage message = (ShortMessage) getTag();
	    if (message.mAttachments.size() > 0) {
	        ShortMessageAttachment attachment = message.mAttachments.get(0);
	        if (DEBUG)
	            Log.d(LOG_TAG, "attachment = " + attachment);
	        int width = attachment.mImageWidth;
	        int height = attachment.mImageHeight;

	        // Unknown dimensions leave the size and mode as they were.
	        if (width == 0 || height == 0) {
	            return;
	        }
	        int[] size = BitmapUtils.computeScaledSize(width, height, maxSize); //基准转化为maxsize
	        int w = size[0];
	        int h = size[1];
	        if (DEBUG)
	            Log.d(LOG_TAG, "requestSize width = " + width + " height = " + height + ", w = " + w + ", h = " + h);

	        if (drawableWidth != w || drawableHeight != h) {
	            setMaskEnabled(true);
	            drawableWidth = w;
	            drawableHeight = h;
	            requestLayout();
	        }
	        invalidate();
	    }

	}

	private int getDrawableWidth(int widthMeasureSpec) {
		return drawableWidth;
	}

	private int getDrawableHeight(int heightMeasureSpec) {
		return drawableHeight;
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent constraints are ignored, so the view is always exactly drawableWidth by
        // drawableHeight.
        setMeasuredDimension(getDrawableWidth(widthMeasureSpec),
                getDrawableHeight(heightMeasureSpec));
    }

	 @Override
	 protected void onDraw(android.graphics.Canvas canvas) {
		 if (maskEnabled) {

			 int width = this.getWidth();
			 int height = this.getHeight();

			 int maskId = 0;
			 int maskPressedId = 0;

			 ShortMessage message = (ShortMessage) getTag();
			 // Incoming messages (mOwner 2) get the "from" masks; any other owner gets the "to"
			 // masks.
			 if (message.mOwner == 2) {// receiver
				 maskId = R.drawable.chat_img_from_bg_mask;
				 maskPressedId = R.drawable.chat_img_from_bg_mask_press;
			 } else {
				 maskId = R.drawable.chat_img_to_bg_mask;
				 maskPressedId = R.drawable.chat_img_to_bg_mask_press;
			 }

			 Resources resource = this.getContext().getResources();
			 Rect maskRect = new Rect(0, 0, width, height);

			 Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					 R.drawable.adu_send_pressed);
			 int bmpWidth = bitmap.getWidth();
			 int bmpHeight = bitmap.getHeight();
			 // Centers the placeholder: a width of 200 and a bitmap width of 60 give x = (200 -
			 // 60) >> 1 = 70.
			 int x = (width - bmpWidth) >> 1;
			 int y = (height - bmpHeight) >> 1;

			 Rect dst = new Rect(x, y,
					 x + bmpWidth, y + bmpHeight);

			 Rect resBound = new Rect(0, 0, bmpWidth, bmpHeight);
			 canvas.drawBitmap(bitmap, resBound, dst, null);

			 // The mask is stretched over the whole view; the resource must be a nine-patch, or
			 // the cast fails.
			 NinePatchDrawable mask = (NinePatchDrawable) resource
					 .getDrawable(maskId);
			 if (mask != null) {
				 mask.setBounds(maskRect);
				 mask.draw(canvas);
			 }

			 // The pressed mask is layered on top of the normal mask, not drawn instead of it.
			 if (isPressed()) {
				 NinePatchDrawable maskPressed = (NinePatchDrawable) resource
						 .getDrawable(maskPressedId);
				 if (maskPressed != null) {
					 maskPressed.setBounds(maskRect);
					 maskPressed.draw(canvas);
				 }
			 }
		 } else {
			 // Plain mode draws the stored drawable scaled into drawableWidth x drawableHeight
			 // from the top-left corner.
			 if (drawable != null) {
				 drawable.setBounds(0, 0, drawableWidth, drawableHeight);
				 drawable.draw(canvas);
			 }
		 }
	 }

    private static Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        return paint;
    }
}
