/*
 * Keeps a generic list of row items for Android list adapters and answers the count, item and id
 * queries from it, leaving each subclass to build its row views in getView. Subclasses read the
 * protected items and activity fields directly, and the ListView reference is only stored and
 * returned.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * list 列表 对应的adapter基类
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> items = null;

    protected ListView listView;

    protected Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public BaseListAdapter(Activity activity) {
        this.activity = activity;
        // The default list is an empty, growable ArrayList, so addItems can append to it.
        this.items = new ArrayList<T>();
    }

    public BaseListAdapter(Activity activity, List<T> items) {
        this.activity = activity;
        // The caller's list is kept as given, so later changes made to it show up in the adapter.
        this.items = items;
    }

    public int getCount() {
        // A null list counts as zero rows, so getView is not asked for any position.
        return items == null ? 0 : items.size();
    }

    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    public long getItemId(int position) {
        // The row id is the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> list) {
        this.items = list;
    }

    public void setItems(T[] arrays) {
        List<T> list = new ArrayList<T>(arrays.length);
        for (T item : arrays) {
            list.add(item);
        }
        setItems(list);
    }

    /**
     * Appends to the current list in place and ignores a null argument; notifyDataSetChanged is
     * not called here.
     */
    public void addItems(List<T> list) {
        if (list != null) {
            items.addAll(list);
        }
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }
}
