/*
 * Builds a plain dialog in code: a title bar hidden until setHeaderTitle gets text, above a
 * ListView whose ArrayAdapter reads the items list. setItems replaces that list's contents and
 * notifies the adapter, so the shown rows follow it. A row tap passes the matching MenuItem2 to
 * the listener, or closes the dialog when none is set.
 */
package com.alibaba.aliedu.menu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-press menu: an optional header title over a list of MenuItem2 entries. The items, title and
 * gravity may be set before or after show(). A tap goes to the OnMenuItemClickListener, which
 * decides whether to dismiss.
 */
public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(MenuItem2 menuItem, MenuDialog menuDialog);
    }

    /**
     * Caller data kept for the listener; the dialog itself never reads it.
     */
    private Object tag;
    private OnMenuItemClickListener listener;
    private final TextView headerView;
    private final ArrayAdapter<MenuItem2> adapter;
    /**
     * The adapter holds this same list, so it is changed in place rather than replaced.
     */
    private final List<MenuItem2> items = new ArrayList<MenuItem2>();

    public MenuDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, which comes at the end of the
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        headerView = new TextView(context);
        int padding = (int) (16 * density);
        headerView.setPadding(padding, padding, padding, padding / 2);
        headerView.setTextSize(18);
        headerView.setTextColor(Color.BLACK);
        headerView.setVisibility(View.GONE);
        root.addView(headerView);

        ListView listView = new ListView(context);
        // Each row shows an item's toString() in the stock one-line layout.
        adapter = new ArrayAdapter<MenuItem2>(context, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setHeaderTitle(String title) {
        headerView.setText(title);
        // A null or empty title hides the bar, so no blank header is shown.
        headerView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setWindowGravity(int gravity) {
        // Acts on this dialog's window, e.g. Gravity.BOTTOM places it at the foot of the screen.
        getWindow().setGravity(gravity);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<MenuItem2> menuItems) {
        items.clear();
        if (menuItems != null) {
            items.addAll(menuItems);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // position matches the index in items because the adapter shows that list in order.
            listener.onMenuItemClick(items.get(position), this);
        } else {
            dismiss();
        }
    }
}
