/*
 * Inflates a list row once and stores itself as the row's tag, so when the row is reused get()
 * returns that stored holder with the new position. findView caches each child it finds by view
 * id, and the setters below use that cache instead of searching the row again.
 */
package com.alibaba.aliedu.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 列表行的通用ViewHolder：缓存findViewById的结果，保存在行视图的tag中，复用行时取回。
 */
public class ViewHolder {

    private final Context context;
    private final View itemView;
    /**
     * Filled lazily by findView. An id that is not found is never stored, so it is searched again
     * on each call.
     */
    private final SparseArray<View> views = new SparseArray<View>();
    private int position;

    private ViewHolder(Context context, int layoutId, int position) {
        this.context = context;
        this.position = position;
        this.itemView = LayoutInflater.from(context).inflate(layoutId, null);
        this.itemView.setTag(this);
    }

    /**
     * 取得行对应的ViewHolder。convertView为空（或不是本类创建的）时按layoutId新建一行。
     */
    public static ViewHolder get(Context context, View convertView, int layoutId, int position) {
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A reused row keeps its cached views and only its position changes; for example, a
            // row built for position 3 and recycled for 10 now reports 10.
            holder.position = position;
            return holder;
        }
        return new ViewHolder(context, layoutId, position);
    }

    public Context getContext() {
        return context;
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * 本行当前对应的列表位置
     */
    public int getPosition() {
        return position;
    }

    /**
     * 与findViewById一致，找到的view缓存起来
     */
    public View findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return view;
    }

    /**
     * The id must belong to a TextView in this row; findView returns null for an unknown id, and
     * the cast or call then throws.
     */
    public void setText(int viewId, CharSequence text) {
        ((TextView) findView(viewId)).setText(text);
    }

    public void setImageResource(int viewId, int resId) {
        ((ImageView) findView(viewId)).setImageResource(resId);
    }

    public void setVisibility(int viewId, int visibility) {
        findView(viewId).setVisibility(visibility);
    }
}
