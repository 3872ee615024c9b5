/*
 * EditText that caps its content by a weighted length, where characters 1 to 126 count half and
 * the rest count one. setMaxLength attaches a watcher that, after each edit, deletes characters
 * before the cursor until the weight fits. It then sends the weight to an optional Handler as arg1
 * of a message whose what is MAX_LENGTH. The handler only reaches the watcher if setHandler is
 * called after setMaxLength.
 */
package com.alibaba.aliedu.notification;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextExt extends EditText {

    private static final String TAG = "EditTextExt";

    private static final boolean DEBUG = true;

    private int maxLength;
    private MaxLengthWatcher watcher;
    private Handler handler;

    public static final int MAX_LENGTH = 200;

    public void setMaxLength(int length) {
        this.maxLength = length;
        watcher = new MaxLengthWatcher(this, maxLength);
        addTextChangedListener(watcher);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
        if (watcher != null) {
            watcher.setHandler(handler);
        }
    }

    public EditTextExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private class MaxLengthWatcher implements TextWatcher {

        private int maxLength;
        private EditText editText;
        private int selectionStart;
        private int selectionEnd;
        private Handler handler;

        public MaxLengthWatcher(EditText context, int length) {
            if (context == null) {
                throw new RuntimeException("destEditText can not be null");
            }
            this.editText = context;
            this.maxLength = length;
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = editText.getSelectionStart();
            selectionEnd = editText.getSelectionEnd();

            // Detached while trimming, since each s.delete would otherwise call afterTextChanged
            // again from inside this loop.
            editText.removeTextChangedListener(watcher);
            while (countWeight(s.toString()) > maxLength) {
                // With the cursor at the start there is nothing before it to delete, so trimming
                // moves to the end of the text.
                if (selectionStart <= 0) {
                    selectionStart = s.length();
                    selectionEnd = s.length();
                }
                // Example with maxLength 1 and the cursor after "abcd": weight 2 deletes 'd', then
                // "abc" rounds 1.5 to 2 and deletes 'c', and "ab" weighs 1 and stops.
                s.delete(selectionStart - 1, selectionEnd);
                selectionStart--;
                selectionEnd--;
            }
            editText.setSelection(selectionStart);
            editText.addTextChangedListener(watcher);
            int weight = countWeight(s.toString());

            if (handler != null) {
                int result;
                if (weight > maxLength) {
                    result = MAX_LENGTH;
                } else {
                    result = weight;
                }
                // The receiver reads the weight from arg1 and tells these messages apart by their
                // what value.
                Message msg = handler.obtainMessage(MAX_LENGTH);
                if (result <= 0) {
                    result = 0;
                }
                msg.arg1 = result;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /*
         * Weighted length: ASCII characters count as half, all others as one.
         */
        private int countWeight(final CharSequence value) {
            double result = 0;
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch > 0 && ch < 127) {
                    result += ((double) 1) / 2;
                } else {
                    result += 1;
                }
            }
            // Math.round rounds halves up, so one ASCII character weighs 1, two weigh 1, and three
            // weigh 2.
            return (int) Math.round(result);
        }
    }
}
