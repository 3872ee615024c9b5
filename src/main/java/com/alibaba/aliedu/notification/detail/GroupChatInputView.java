/*
 * Turns the inherited chat footer into a plain text reply bar. On inflation it hides the footer's
 * send image and audio switch and shows a text send button that is enabled only while the input
 * holds text. A click on that button reaches the OnActionListener, which reads the text with
 * getInputText and then calls clearInput. Keyboard show and hide go through the InputMethodManager
 * fetched at construction. Each layout pass compares the view's top edge with the largest top seen
 * so far, and tells the ReplyHandler when the view sits higher than that.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.view.ChatFooter;
import com.alibaba.aliedu.util.DensityUtil;

public class GroupChatInputView extends ChatFooter implements View.OnClickListener {

    private static final String TAG = "InputView";
    private static final boolean DEBUG = true;

    private static final int MARGIN_DP = 12;

    private View sendButton;
    private ReplyHandler softInputCallback;
    private OnActionListener actionListener;
    private InputMethodManager inputMethodManager;

    /**
     * Kept so the input method service can be looked up from the constructor's context.
     */
    private Context context;

    private View audioSwitch;

    /**
     * Largest top edge seen in any layout pass, in parent coordinates; -1 until the first pass.
     */
    private int lastHeight = -1;


    public GroupChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initInputMethod();
    }

    private void initInputMethod() {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setSoftInputCallback(ReplyHandler handler) {
        this.softInputCallback = handler;
    }

    public void setInputHint(String hint) {
        chatInput.setHint(hint);
    }

    public void setActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void onFinishInflate() {
        // The footer's own send image is hidden; the send_text button shown below takes its place.
        findViewById(R.id.send_img).setVisibility(View.GONE);

        audioSwitch = findViewById(R.id.keyboard_audio_switch);
        audioSwitch.setVisibility(GONE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.input_layout).getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
        }
        // 12 dp becomes pixels for the current screen density, for example 24 px at density 2.0,
        // and is written straight into the input layout's existing params object.
        params.leftMargin = DensityUtil.dpToPx(getContext(), MARGIN_DP);
        findViewById(R.id.send_text_layout).setVisibility(View.VISIBLE);

        // sendButton is only assigned further down, but the watcher runs on later edits, so the
        // field is set by the time it is used.
        chatInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // length() counts every character, so a single space is enough to enable send.
                if (chatInput.length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        sendButton = findViewById(R.id.send_text);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setOnClickListener(this);
        // Starts disabled because the input is empty right after inflation.
        sendButton.setEnabled(false);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (DEBUG) {
            Log.d(TAG, "mOldHeight:" + oldh + ",mCurHeight:" + h);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (DEBUG) {
            Log.d(TAG, "onLayout," + "changed:" + changed + "," + "left:" + left + "," + "top:" + top + "," + "right:" + right + "," + "bottom:" + bottom);
        }

        if (DEBUG) {
            Log.d(TAG, "onLayout," + "left:" + left + "," + "top:" + top + "," + "right:" + right + "," + "bottom:" + bottom);
        }
        // Example: the first pass records top 1800; a later pass with top 1100 is below that
        // maximum, so the handler gets message 2. This repeats on every pass while the top stays
        // under 1800.
        if (lastHeight != -1) {
            if (top < lastHeight) {
                if (softInputCallback != null) {
                    softInputCallback.sendReplaceableReplyMessage(2, null, true);
                }
                Log.d(TAG, "CALLBACK_MESSAGE_TYPE_SOFTINPUT," + "changed:" + changed + "," + "left:" + left + "," + "top:" + top + "," + "right:" + right + "," + "bottom:" + bottom);
            }
        }

        // 只记录最大高度
        if (lastHeight == -1) {
            lastHeight = top;
        } else {
            // The maximum only grows, so after the view returns to top 1800, lower tops keep
            // firing the callback.
            if (top > lastHeight) {
                lastHeight = top;
            }
        }
    }

    /**
     * Shows the view first, because focus and the keyboard need a visible input.
     */
    public void showKeyboard() {
        setVisibility(VISIBLE);
        chatInput.requestFocus();
        inputMethodManager.showSoftInput(chatInput, 0);
    }

    public void showKeyboardDelayed() {
        setVisibility(VISIBLE);
        // The 100 ms post gives the visibility change a layout pass before focus is requested and
        // the keyboard is shown.
        chatInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                chatInput.requestFocus();
                inputMethodManager.showSoftInput(chatInput, 0);
            }
        }, 100L);
    }

    /**
     * Empties the text and drops the keyboard before the bar disappears, so it reopens empty.
     */
    public void hide() {
        clearInput(true);
        setVisibility(GONE);
    }

    public String getInputText() {
        return chatInput.getText().toString();
    }

    public void clearInput(boolean hideKeyboard) {
        // Emptying the text runs the watcher, which disables the send button again.
        chatInput.setText(null);
        if (hideKeyboard) {
            hideKeyboard();
        }
    }

    public void hideKeyboard() {
        // Only hides when the input method is active for this window; the window token ties the
        // request to the input's window.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        // The footer handles its own buttons first; this class only adds handling for send_text.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.send_text:
                if (actionListener != null) {
                    actionListener.onSend();
                }
                break;
            default:
                break;
        }
    }


    public interface OnActionListener {
        public void onSend();
    }
}
