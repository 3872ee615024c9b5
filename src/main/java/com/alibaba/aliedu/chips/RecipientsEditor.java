/*
 * Text input that lives inside a RecipientsPanel. It delays autocomplete filtering by half a
 * second, and when delete is pressed on empty text it forwards the key to the owning panel so the
 * panel can select or remove a chip. Filtering is reposted through filterRunnable on a Handler
 * created on the constructing thread, and filterRequested tells performFiltering whether the
 * current call is the delayed one.
 */
package com.alibaba.aliedu.chips;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

public class RecipientsEditor extends AutoCompleteTextView {

    private static final String TAG = "Email/RecipientsEditor";

    /**
     * RecipientsPanel that holds this instance.
     */
    private RecipientsPanel panel;

    private CharSequence pendingText;
    private int pendingKeyCode;

    private boolean filterRequested = false;

    private Runnable filterRunnable = new Runnable() {
        public void run() {
            filterRequested = true;
            performFiltering(pendingText, pendingKeyCode);
        }
    };

    private Handler handler = new Handler();

    public RecipientsEditor(Context context) {
        this(context, null);
    }

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        String text = getText().toString();
        // In this case the key is reported as unhandled and is not passed to the superclass, even
        // when a panel received it.
        if (keyCode == KeyEvent.KEYCODE_DEL && TextUtils.isEmpty(text)) {
            if (panel != null) {
                panel.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * 延迟筛选
     */
    @Override
    protected void performFiltering(CharSequence constraint, int keyCode) {
        Log.i(TAG, "performFiltering, text:" + constraint + ",keyCode:" + keyCode + ",needStartQuery:" + filterRequested);
        /*
         * 首次调用只延迟执行，延迟后的再次调用直接筛选
         */
        if (filterRequested) {
            super.performFiltering(constraint, keyCode);
            filterRequested = false;
        } else {
            // delay half a second
            pendingKeyCode = keyCode;
            pendingText = constraint;
            handler.removeCallbacks(filterRunnable);
            handler.postDelayed(filterRunnable, DateUtils.SECOND_IN_MILLIS / 2);
        }
    }

    public RecipientsPanel getPanel() {
        return panel;
    }

    public void setPanel(RecipientsPanel panel) {
        this.panel = panel;
    }

}
