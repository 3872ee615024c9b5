package com.alibaba.aliedu.chat.event;

import android.view.View;

/**
 * 双击回调
 */
public interface IDoubleClick {

    /**
     * 双击
     * @param v 双击的view
     * @param position 位置
     * @return 返回true代表拦截派发
     */
    boolean onDoubleClick(View v, int position);
}
