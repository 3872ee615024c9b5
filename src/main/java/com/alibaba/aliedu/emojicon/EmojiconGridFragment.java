/*
 * Builds the emoji picker in code: an eight-column grid over Emojicon.DATA with a backspace key
 * below it. Taps on either go to the hosting activity, which is taken as the listener in onAttach
 * and dropped in onDetach. A host that does not implement the listener interface gets no
 * callbacks, and taps are then ignored.
 */
package com.alibaba.aliedu.emojicon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.emoji.Emojicon;

/**
 * 表情面板：表情网格加一个退格键，点击交给宿主页面（须实现OnEmojiconBackspaceClickedListener）。
 * 由聊天输入栏的布局（alm_chat_footer的emoji_layout）放入。
 */
public class EmojiconGridFragment extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * 表情面板的点击：退格键和表情
     */
    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);

        void onEmojiconClicked(Emojicon emojicon);
    }

    /**
     * Null before attach, after detach, or when the host does not implement the interface; both
     * click handlers check it.
     */
    private OnEmojiconBackspaceClickedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnEmojiconBackspaceClickedListener) {
            listener = (OnEmojiconBackspaceClickedListener) activity;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to an activity it has left.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        GridView grid = new GridView(context);
        // With the 64 code points in DATA, eight columns give eight rows.
        grid.setNumColumns(8);
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new EmojiAdapter());
        grid.setOnItemClickListener(this);
        // Height 0 with weight 1 makes the grid take all the height left over by the fixed-size
        // backspace key.
        root.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(22);
        backspace.setGravity(Gravity.CENTER);
        backspace.setOnClickListener(this);
        // The key's size is given in dp and turned into pixels by the screen density, e.g. 64 x 40
        // dp becomes 128 x 80 px at density 2.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (64 * density), (int) (40 * density));
        params.gravity = Gravity.RIGHT;
        root.addView(backspace, params);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The position indexes DATA directly because EmojiAdapter lists DATA in order.
            listener.onEmojiconClicked(Emojicon.DATA[position]);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onEmojiconBackspaceClicked(v);
        }
    }

    /**
     * Adapter over the shared Emojicon.DATA array; each item's id is its position.
     */
    private static class EmojiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return Emojicon.DATA.length;
        }

        @Override
        public Object getItem(int position) {
            return Emojicon.DATA[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a convertView passed back is a TextView made here, so only its
            // text is reset, while new views get their size and 6 dp vertical padding once.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(parent.getContext());
                view.setGravity(Gravity.CENTER);
                view.setTextSize(24);
                float density = parent.getContext().getResources().getDisplayMetrics().density;
                view.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
            }
            view.setText(Emojicon.DATA[position].getEmoji());
            return view;
        }
    }
}
