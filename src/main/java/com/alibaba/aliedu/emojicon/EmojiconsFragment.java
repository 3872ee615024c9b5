/*
 * Static helpers the picker's host calls to edit an EditText.
 */
package com.alibaba.aliedu.emojicon;

import android.view.KeyEvent;
import android.widget.EditText;

import com.alibaba.aliedu.emoji.Emojicon;

/**
 * 表情面板对输入框的操作：插入表情、退格。由实现了
 * EmojiconGridFragment.OnEmojiconBackspaceClickedListener的页面调用。
 */
public class EmojiconsFragment {

    private EmojiconsFragment() {
    }

    /**
     * 在光标处插入表情，替换选中的文字
     */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // getSelectionStart is -1 when the field has no cursor, so the emoji goes at the end
        // instead.
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            // Start can exceed end after a backward selection; min and max put them in order, e.g.
            // start 5 and end 2 replace chars 2 to 5.
            editText.getText().replace(Math.min(start, end), Math.max(start, end),
                    emojicon.getEmoji(), 0, emojicon.getEmoji().length());
        }
    }

    /**
     * 删除光标前的一个字符（表情按一个字符删除），与按下删除键相同
     */
    public static void backspace(EditText editText) {
        if (editText == null) {
            return;
        }
        // Sending a down and then an up event makes a full key press, which the EditText's own key
        // handling then performs.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }
}
