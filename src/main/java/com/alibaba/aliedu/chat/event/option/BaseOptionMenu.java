/*
 * Shows an option dialog for one chat message. onItemClick(View, int) implements IClick: it stores
 * the message position, then inflates the subclass layout into a CustomDialog and shows it.
 * Subclasses wire their buttons in initContent through OptionMenuHelper. The helper's callback
 * reads the message by the stored position and dismisses the dialog.
 */
package com.alibaba.aliedu.chat.event.option;

import android.content.Context;
import android.view.View;

import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.chat.event.IClick;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.view.CustomDialog;

public abstract class BaseOptionMenu implements IClick, OptionMenuHelper.OnItemClickListener {

    protected CustomDialog popup;
    protected int position;

    @Override
    public void onItemClick(View view, int position) {
        // Stored before initContent runs, so a later button click still reads the message that
        // opened this dialog through getMessage.
        this.position = position;
        Context context = view.getContext();
        popup = new CustomDialog(context, true);
        View content = View.inflate(context, getLayoutId(), null);
        initContent(content);
        popup.setCustomView(content);
        popup.setCanceledOnTouchOutside(true);
        popup.setDialogBackground(null);
        popup.show();

    }

    protected abstract int getLayoutId();

    protected abstract void initContent(View view);

    protected ShortMessage getMessage(){
        ChatDataManager dataManager = ChatDataManager.getInstance();
        ShortMessage msg = dataManager.getMessage(position);
        return msg;
    }

    @Override
    public void onItemClick(int position, View view, OptionItem item) {
        // The null check makes a repeated callback harmless once the dialog has been dismissed and
        // cleared.
        if(popup != null && !popup.isDismissed()){
            popup.dismiss();
            popup = null;
        }
    }

}
