package com.alibaba.aliedu.chat.event;

import android.view.View;

/**
 * 长按回调
 */
public interface ILongClick {

    /**
     * 长按事件
     * @param v 长按的view
     * @param position 位置
     * @return 返回true代表拦截派发
     */
    boolean onItemLongClick(View v, int position);
}
