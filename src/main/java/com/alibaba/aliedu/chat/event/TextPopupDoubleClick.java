/*
 * On double-click, looks up the message at the position in ChatDataManager and shows its snippet
 * in a TextPreviewPopup anchored to the clicked view. It returns true so the double-click counts
 * as handled.
 */
package com.alibaba.aliedu.chat.event;

import android.view.View;

import com.alibaba.aliedu.chat.TextPreviewPopup;
import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.modle.ShortMessage;

/**
 * 文本双击弹出事件
 */
public class TextPopupDoubleClick implements IDoubleClick {

    /**
     * 双击事件
     * @param v 双击的view
     * @param position 位置
     * @return 是否拦截
     */
    @Override
    public boolean onDoubleClick(View v, int position) {
        ShortMessage msg = ChatDataManager.getInstance().getMessage(position);
        TextPreviewPopup pop = new TextPreviewPopup(v.getContext().getApplicationContext());
        pop.setPreviewText(msg.mSnippet);
        pop.showAt(v);
        return true;
    }
}
