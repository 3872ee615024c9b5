package com.alibaba.aliedu.chat.event;

import android.view.View;

/**
 * 点击回调
 */
public interface IClick {

    /**
     * 点击
     * @param v 被点击的view
     * @param position 位置
     */
    void onItemClick(View v, int position);
}
