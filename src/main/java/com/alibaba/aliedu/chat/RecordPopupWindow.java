/*
 * Shows a wrap-content popup centred over an anchor during audio recording, which callers then
 * update through setVolume, setCancelMode and setCountdown. The constructor inflates the layout
 * once and caches its child views, and every later call changes those views in place. showAt
 * measures the content, so computeAnchorOffset has a measured height to add only after showAt has
 * run.
 */
package com.alibaba.aliedu.chat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.aliedu.R;

public class RecordPopupWindow {
    
    private static final String LOG_TAG = "RecordPopupWindow";
    
    /**
     * 距离下面文本框的距离
     */
    private static final int    OFFSET_DP        = 50;
    /**
     * Remaining-seconds threshold: setCountdown vibrates once on reaching it and shows the
     * remaining-time text at or below it.
     */
    private static final int COUNTDOWN_LIMIT = 10;

    private ImageView volumeLeft;
    private ImageView volumeRight;
    private PopupWindow popup;
    private View contentView;
    private Context context;
    private View recordLayout;
    private TextView descriptionText;

    /**
     * Swapped with recordLayout by setCancelMode, which after each call leaves exactly one of the
     * two visible.
     */
    private View cancelLayout;

    public RecordPopupWindow(Context context) {
        this.context = context;
        this.popup = new PopupWindow(context);
        contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edu_record_layout, null);
        this.recordLayout = contentView.findViewById(R.id.record_layout);
        this.cancelLayout = contentView.findViewById(R.id.cancel_record_layout);
        this.volumeLeft   = (ImageView)contentView.findViewById(R.id.volumn_left);
        this.volumeRight   = (ImageView)contentView.findViewById(R.id.volumn_right);
        this.descriptionText = (TextView) contentView.findViewById(R.id.record_description);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.popup.setContentView(contentView);
    }

    /**
     * 在屏幕中央显示本popup
     * 
     * @param anchor
     */
    public void showAt(View anchor) {
        this.popup.setWidth(LayoutParams.WRAP_CONTENT);
        this.popup.setHeight(LayoutParams.WRAP_CONTENT);
        this.popup.setContentView(contentView);

        // If not set this, popup will not dismiss after click outside.
        this.popup.setBackgroundDrawable(new BitmapDrawable());// 必须设置
        contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 60 is above COUNTDOWN_LIMIT, so each showing starts with the slide-up prompt and no
        // vibration.
        setCountdown(60);
        this.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public boolean isShowing() {
        return this.popup.isShowing();
    }

    public void dismiss() {
        if(this.popup != null && this.popup.isShowing()) {
            // An IllegalArgumentException from dismissing is swallowed, so callers never see it.
            try {
                this.popup.dismiss();
            }catch(IllegalArgumentException e) {}
        }
    }

    /**
     * 计算并返回PopupWindow应该显示的y位置
     * 
     * @param location
     * @return
     */
    public int[] computeAnchorOffset(int location[]) {
        // Fills location with the content view's screen position and moves y down by its measured
        // height plus OFFSET_DP in pixels; at density 2.0 the gap is 100 px, so a view at y 400
        // measured 300 tall gives y 800. Without a content view the array comes back unchanged.
        if(this.contentView != null) {
            // 垂直间隔
            int offset = (int)(OFFSET_DP * context.getApplicationContext().getResources().getDisplayMetrics().density);
            // 参考的锚点的y
            this.contentView.getLocationOnScreen(location);
            int anchorY = location[1];
            location[1] = anchorY + contentView.getMeasuredHeight() + offset;
        }
        return location;
    }

    /**
     * 设置音量
     * @param volume
     */
    public void setVolume(double volume) {
        // This is the default: the double is truncated toward zero, so 0 or 1 gives edu_volumn_0,
        // 2 or 3 edu_volumn_1, 4 or 5 edu_volumn_2, and 6 or more, or a negative result, keeps
        // edu_volumn_3. Both icons always get the same image.
        int imageRes = R.drawable.edu_volumn_3;
        switch((int)volume) {
        case 0:
        case 1:
            imageRes = R.drawable.edu_volumn_0;
            break;
        case 2:
        case 3:
            imageRes = R.drawable.edu_volumn_1;
            break;
        case 4:
        case 5:
            imageRes = R.drawable.edu_volumn_2;
            break;
        default:
            break;
        }
        this.volumeLeft.setImageResource(imageRes);
        this.volumeRight.setImageResource(imageRes);
    }
    
    public void setCancelMode(boolean cancelMode) {
        View visibleView = cancelMode ? this.cancelLayout : this.recordLayout;
        View goneView   = cancelMode ? this.recordLayout : this.cancelLayout;
        visibleView.setVisibility(View.VISIBLE);
        goneView.setVisibility(View.GONE);
    }

    public void setCountdown(int second) {
        Log.d(LOG_TAG, "second = " + second);
        // Equality, not a range, so counting down one second at a time gives a single 50 ms pulse,
        // and a sequence that skips 10 gives none.
        if(second == COUNTDOWN_LIMIT) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
        if(second <= COUNTDOWN_LIMIT) {
            this.descriptionText.setText(String.format(this.context.getString(R.string.edu_audio_left_time_format), String.valueOf(second)));
        } else {
            this.descriptionText.setText(R.string.edu_audio_pop_slide_up);
        }
    }
}
