/*
 * Opens a one-item copy popup when a view is long-pressed, and puts the view's tag text on the
 * clipboard when that item is chosen. onLongClick builds the popup, hands it the view's tag and
 * vibrates briefly. onItemClick reads the tag back from the popup, so the view's tag must be a
 * String for the copy to work.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.view.View;

import com.alibaba.aliedu.popup.PopupItem;
import com.alibaba.aliedu.popup.PopupWindowImpl;
import com.alibaba.aliedu.util.ToastHelper;

public class ReplyLongClickListener implements View.OnLongClickListener, PopupWindowImpl.OnPopupItemClickListener {

    /* (non-Javadoc)
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public boolean onLongClick(View v) {
        Context context = v.getContext().getApplicationContext();
        Resources resuorces = context.getResources();

        PopupWindowImpl menu = new PopupWindowImpl(context);
        menu.setOnItemClickListener(this);
        // Item id 1 is the value onItemClick switches on, so the two must change together.
        PopupItem item = new PopupItem(0, resuorces.getString(android.R.string.copy), 1);
        item.setDismissOnClick(true);
        menu.addItem(item);
        
        // The popup carries the text to copy, and onItemClick reads it from the popup rather than
        // from the view.
        menu.setTag(v.getTag());
        menu.setAnimationMode(3);
        menu.show(v);

        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // A 50 ms vibration as feedback for the long press.
        vibrator.vibrate(50);
        return false;
    }
    
    @Override
    public void onItemClick(PopupWindowImpl popup, int position, int id) {
        Context context = popup.getContext();

        switch (id) {
        case 1:
            // A tag that is not a String, or a missing clipboard service, lands in the catch
            // branch, which shows the failure toast instead of the success one.
            try {
                String str = (String)popup.getTag();
                ClipboardManager cmb = (ClipboardManager)context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(str);
                ToastHelper.show("\u5df2\u590d\u5236\u5230\u7cfb\u7edf\u526a\u8d34\u677f");
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.show("\u590d\u5236\u5931\u8d25");
            }
            break;
        }
    }

}
