/*
 * Process-wide registry that fans refresh requests out to listeners by bit mask. Listeners are
 * added to and removed from a shared list under its lock. notifyRefresh calls, on the caller's
 * thread and while holding that lock, each listener whose getRefreshTypes() mask shares at least
 * one bit with the requested type.
 */
package com.alibaba.aliedu.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 刷新通知管理器
 *
 */
public class TabRefreshManager {
    /**
     * Each value is a single bit, so values can be OR-ed: a listener returning 0x5 is notified for
     * TYPE_BIT_1 or TYPE_BIT_4 but not for TYPE_BIT_2.
     */
    public static interface RefreshType {
        /** 第0号位的刷新类型 */
        long TYPE_BIT_1 = 0x00000001;
        /** 第1号位的刷新类型 */
        long TYPE_BIT_2 = 0x00000002;
        /** 第2号位的刷新类型 */
        long TYPE_BIT_4 = 0x00000004;
        /** 第3号位的刷新类型 */
        long TYPE_BIT_8 = 0x00000008;
    }

    public static interface OnRefreshListener {
        /**
         * 刷新
         * @param type 刷新的类型，由TabRefreshManager.RefreshType定义
         * @see TabRefreshManager.RefreshType
         */
        public void onRefresh(long type);

        /**
         * 返回注册该Listener需要监听的事件
         */
        public long getRefreshTypes();
    }

    private static TabRefreshManager instance;

    private List<OnRefreshListener> listeners = new ArrayList<OnRefreshListener>();

    private TabRefreshManager() {

    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized TabRefreshManager getInstance() {
        if (instance == null) {
            instance = new TabRefreshManager();
        }
        return instance;
    }

    public void addListener(OnRefreshListener l) {
        synchronized (listeners) {
            if (l != null) {
                listeners.add(l);
            }
        }
    }

    public void removeListener(OnRefreshListener l) {
        synchronized (listeners) {
            if (l != null) {
                listeners.remove(l);
            }
        }
    }

    public void notifyRefresh(long type) {
        synchronized (listeners) {
            for (OnRefreshListener l : listeners) {
                if (l != null && (l.getRefreshTypes() & type) != 0) {
                    l.onRefresh(type);
                }
            }
        }
    }
}
