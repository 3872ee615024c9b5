/*
 * Binds views to OptionItem entries. Each addItem installs a click listener that reports the
 * item's index, its view and the item to the one registered OnItemClickListener.
 */
package com.alibaba.aliedu.chat.event.option;

import android.view.View;

import java.util.ArrayList;

public class OptionMenuHelper {

    private ArrayList<OptionItem> items;
    private OnItemClickListener listener;

    public OptionMenuHelper(){
        items = new ArrayList<>();
    }

    public void addItem(final View view, final OptionItem item){
        // The index is taken before the add, so the first item gets 0. setListener must run before
        // any click, because the listener field is read at click time.
        final int position = items.size();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position, view, item);
            }
        });
        items.add(item);
    }

    public void setListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public static interface OnItemClickListener{
        public void onItemClick(int position, View view, OptionItem item);
    }
}
