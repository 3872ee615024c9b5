/*
 * Drives a ChatFooter inside a small FragmentActivity under Robolectric, where the host forwards
 * each emoji tap and backspace press from the panel to EmojiconsFragment's static helpers on the
 * chat_content EditText. The single test first checks that the panel starts hidden and that the
 * emoji icon shows it. It then types one character, clicks the first cell of the first GridView
 * found by walking the panel, and presses the grid's sibling view, checking the input's text after
 * each step.
 */
package com.alibaba.aliedu.chat;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.view.ChatFooter;
import com.alibaba.aliedu.emoji.Emojicon;
import com.alibaba.aliedu.emojicon.EmojiconGridFragment;
import com.alibaba.aliedu.emojicon.EmojiconsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The chat input bar's emoji panel: the emoji icon opens the panel, a tapped emoji goes into the
 * input at the cursor and the backspace key removes it again, through the hosting screen as
 * ChatActivity does it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFooterEmojiTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    /** Hosts the footer the way ChatActivity does: it is the emoji panel's listener. */
    public static class Host extends FragmentActivity
            implements EmojiconGridFragment.OnEmojiconBackspaceClickedListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The footer is the whole content view, so every findViewById on the host searches
            // only the footer's views.
            setContentView(new ChatFooter(this));
        }

        @Override
        public void onEmojiconBackspaceClicked(View v) {
            // The input is looked up again on each press rather than kept in a field, so both
            // listener methods act on whatever chat_content view the footer holds at that moment.
            EmojiconsFragment.backspace((EditText) findViewById(R.id.chat_content));
        }

        @Override
        public void onEmojiconClicked(Emojicon emojicon) {
            EmojiconsFragment.input((EditText) findViewById(R.id.chat_content), emojicon);
        }
    }

    @Test
    public void emojiGoesIntoTheInputAndBackspaceRemovesIt() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Runs whatever setup posted to the main looper, so the panel is in its settled state
        // before its visibility is read.
        ShadowLooper.idleMainLooper();
        View panel = host.findViewById(R.id.emoji_layout);
        assertEquals(View.GONE, panel.getVisibility());

        host.findViewById(R.id.emoji_icon).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        EditText input = (EditText) host.findViewById(R.id.chat_content);
        input.setText("好");
        // The cursor sits after the single character, so an emoji inserted at the cursor ends up
        // appended: the expected text is that character followed by the first emoji's string.
        input.setSelection(1);
        GridView grid = findGrid((ViewGroup) panel);
        assertNotNull(grid);
        // Position 0 is expected to be the first entry of Emojicon.DATA, which is what the
        // assertion below compares against; the view argument may be null because only the
        // position and id are used.
        grid.performItemClick(null, 0, 0);
        assertEquals("好" + Emojicon.DATA[0].getEmoji(), input.getText().toString());

        ViewGroup gridParent = (ViewGroup) grid.getParent();
        // The child at index 1 of the grid's parent is taken as the backspace key; the assertion
        // shows that one press removes the whole emoji string, leaving only the original
        // character.
        gridParent.getChildAt(1).performClick();
        assertEquals("好", input.getText().toString());
    }

    /**
     * Depth-first search in child order that returns the first GridView it meets, or null when the
     * tree holds none; the caller asserts the result is not null.
     */
    private static GridView findGrid(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof GridView) {
                return (GridView) child;
            }
            if (child instanceof ViewGroup) {
                GridView found = findGrid((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
