/*
 * Attaches click, long-click and double-click callbacks to child views of a list row and reports
 * the row's current position. bind keeps one binder per root view in its R.id.event tag and reuses
 * it, refreshing only the position, so a recycled row reports its new position. Each listener
 * reads the position field when the event fires, not when it was registered. Child views are
 * looked up once per id and cached.
 */
package com.alibaba.aliedu.chat.event;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alibaba.aliedu.R;

/**
 * view事件的绑定器
 */
public class ViewEventBinder {
    private static final String TAG = ViewEventBinder.class.getSimpleName();

    /**
     * context对象
     */
    private Context context;
    /**
     * 根视图
     */
    private View rootView;
    /**
     * view的缓存
     */
    private SparseArray<View> viewCache;
    /**
     * 当前对应的位置
     */
    private int position;

    /**
     * @param context  context对象
     * @param rootView 根视图
     * @param position 对应的位置
     */
    public ViewEventBinder(Context context, View rootView, int position) {
        this.context = context;
        this.rootView = rootView;
        // Stored on the root so that bind can find and reuse this binder for the same view later.
        this.rootView.setTag(R.id.event, this);
        viewCache = new SparseArray<View>();
        this.position = position;
    }

    /**
     * 绑定事件
     *
     * @param context  context对象
     * @param rootView 根视图
     * @param position 对应的位置
     * @return view事件的绑定器
     */
    public static ViewEventBinder bind(Context context, View rootView, int position) {
        // A reused binder keeps the context and view cache from its creation; only the position is
        // refreshed.
        ViewEventBinder eventBinder = (ViewEventBinder) rootView.getTag(R.id.event);
        if (eventBinder == null) {
            eventBinder = new ViewEventBinder(context, rootView, position);
        }
        eventBinder.position = position;
        return eventBinder;
    }

    /**
     * @return context对象
     */
    public Context getContext() {
        return context;
    }

    /**
     * 绑定点击事件
     *
     * @param id       view的id
     * @param listener 回调
     */
    public void register(int id, final IClick listener) {
        View view = findView(id);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });
    }

    /**
     * 绑定长按事件
     *
     * @param id       view的id
     * @param listener 回调
     */
    public void register(int id, final ILongClick listener) {
        View view = findView(id);
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return listener.onItemLongClick(v, position);
            }
        });
    }

    /**
     * 绑定双击事件
     *
     * @param id       view的id
     * @param listener 回调
     */
    public void register(int id, final IDoubleClick listener) {
        View view = findView(id);
        // Double clicks are detected from raw touch events with a state machine held in this
        // anonymous listener, one per registered view.
        view.setOnTouchListener(new View.OnTouchListener() {

            private boolean processDoubleClick;
            /**
             * 上次点击的时间
             */
            private long lastDownTime = -1;
            /**
             * 第二次点击的时间
             */
            private long secondDownTime = -1;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                Log.d(TAG, "action = " + action);
                boolean needToSend = false;
                // Only ACTION_DOWN moves the state: the first down records its time, and a later
                // down is compared with it.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (-1 == lastDownTime) {
                        lastDownTime = System.currentTimeMillis();
                    } else {
                        secondDownTime = System.currentTimeMillis();
                        ViewConfiguration configuration = ViewConfiguration.get(context
                                .getApplicationContext());
                        // The gap in milliseconds is compared with the platform double-tap
                        // timeout. A second down within that timeout after the first counts.
                        int tap = ViewConfiguration.getDoubleTapTimeout();
                        Log.d(TAG, "tap = " + tap + ", mSecondDownTime - mLastDownTime = "
                                + (secondDownTime - lastDownTime));
                        // For example, with a 300 ms timeout, downs at 1000 and 1200 give a gap of
                        // 200, which is a double click. A second down at 1500 gives 500 and
                        // instead becomes the new first down.
                        if (secondDownTime - lastDownTime <= tap) {
                            processDoubleClick = true;
                            if (listener != null) {
                                Log.d(TAG, "process double click");
                                // Returning here skips the reset below, but processDoubleClick
                                // stays true, so the next event clears the times.
                                return listener.onDoubleClick(view, position);
                            }
                        } else {
                            processDoubleClick = false;
                            lastDownTime = System.currentTimeMillis();
                        }
                    }
                }
                // Resets after a double click or on cancel, so a third tap starts a fresh pair.
                if (processDoubleClick || MotionEvent.ACTION_CANCEL == action) {
                    processDoubleClick = false;
                    lastDownTime = -1;
                    secondDownTime = -1;
                }
                // Every event except a dispatched double click returns false, leaving it to the
                // view's normal click and long-click handling.
                return needToSend;
            }
        });
    }


    /**
     * 从缓存中查找view，与findViewById行为一致
     *
     * @param viewId view的id
     * @param <T>
     * @return T 代表父类view或者子类view
     */
    private <T extends View> T findView(int viewId) {
        // If findViewById finds nothing, the stored null reads back as absent, so the lookup
        // repeats on the next call.
        View view = viewCache.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return (T) view;
    }
}
