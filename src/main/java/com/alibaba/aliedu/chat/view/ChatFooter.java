/*
 * Chat input footer that inflates the text box and emoji panel and switches between the panel and
 * the soft keyboard. When inputMode is not 2, clicking the emoji icon toggles the panel directly.
 * When inputMode is 2, the click hides the keyboard and marks the panel as pending.
 * updateEmojiOnScroll later shows a pending panel when its state argument rises, and hides the
 * panel when the state falls.
 */
package com.alibaba.aliedu.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alibaba.aliedu.R;

public class ChatFooter extends RelativeLayout implements View.OnClickListener {

    /**
     * whether the emoji layout is to be shown once the keyboard is hidden
     */
    protected boolean emojiPending;

    /**
     * Defaults to 1; only the value 2 changes how the emoji icon behaves.
     */
    protected int inputMode = 1;

    protected EditText chatInput;

    public View emojiLayout;

    private int pendingState;

    private boolean unusedFlag;

    public ChatFooter(Context context) {
        super(context);
        initViews(context);
    }

    public ChatFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alm_chat_footer, this, true);
        view.findViewById(R.id.emoji_icon).setOnClickListener(this);
        emojiLayout = view.findViewById(R.id.emoji_layout);
        chatInput = (EditText) view.findViewById(R.id.chat_content);
    }

    public void setInputMode(int inputMode){
        this.inputMode = inputMode;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Compares two caller-supplied states. A drop always hides the panel; a rise shows it only if
     * emojiPending was set, and clears the flag so the panel shows once.
     */
    public void updateEmojiOnScroll(int mScrollState, int lastState) {

        if (mScrollState < lastState) {
            emojiLayout.setVisibility(View.GONE);
        } else if (mScrollState > lastState && emojiPending) {
            emojiPending = false;
            emojiLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * return true,if the emoji layout is already hidden.
     */
    public boolean hideEmojiLayout() {

        boolean result = false;
        // Returns true when nothing was hidden, and false when this call just closed the panel.
        if (emojiLayout.getVisibility() == View.GONE) {
            result = true;
        } else {

            emojiLayout.setVisibility(View.GONE);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emoji_icon:

                // Focus moves to the text box first, so the keyboard calls below act on the chat
                // input.
                chatInput.requestFocus();

                InputMethodManager mgr = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMode == 2) {
                    // The panel is not shown yet; it stays pending until updateEmojiOnScroll sees
                    // a rising state.
                    mgr.hideSoftInputFromWindow(findViewById(R.id.chat_content).getWindowToken(), 0);
                    emojiPending = true;
                } else {
                    if (emojiLayout.getVisibility() == View.GONE) {
                        emojiLayout.setVisibility(View.VISIBLE);
                    } else {
                        // toggleSoftInput flips the keyboard, so with the panel open and the
                        // keyboard down this swaps the panel for the keyboard.
                        mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        emojiLayout.setVisibility(View.GONE);
                    }
                }

                break;
        }
    }

    public boolean getEmojiPending() {
        return emojiPending;
    }

    public void setEmojiPending(boolean emojiPending) {
        this.emojiPending = emojiPending;

    }

}
