/*
 * Shows a list popup anchored to the bottom of the screen, with its rows and row clicks supplied
 * by a DialogListAdapter and a cancel button that closes it. A caller creates it with newInstance
 * and must call setAdapter before showing it. onCreateDialog styles the window and onCreateView
 * inflates the layout. onActivityCreated runs after both and binds the adapter to the list and the
 * cancel button to onClick.
 */
package com.alibaba.aliedu.notification;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.alibaba.aliedu.R;

public class BaseDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The list uses this object both as its adapter and as its item click listener. It is a plain
     * field, so it is lost when the fragment is recreated.
     */
    private DialogListAdapter adapter;

    public static BaseDialogFragment newInstance() {
        return new BaseDialogFragment();
    }

    public void setAdapter(DialogListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aliedu_fragment_base_dialog, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new BitmapDrawable());
        // requestFeature has to be called before the dialog gets its content view, which is why
        // the title bar is removed here while the dialog is being built.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setWindowAnimations(R.style.PopupAnimation);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is never stored in savedInstanceState, so it must be set on every instance
        // before this point. A dialog the system restored after a recreation has none and closes.
        if (adapter == null) {
            if (savedInstanceState != null) {
                dismiss();
                return;
            }
            throw new RuntimeException("adapter can not be null");
        }
        ListView lv = (ListView) getDialog().findViewById(R.id.operate_list);
        lv.setAdapter(adapter);
        // The adapter takes both roles, so one subclass both draws the rows and reacts when one is
        // tapped.
        lv.setOnItemClickListener(adapter);
        getDialog().findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                getDialog().dismiss();
                break;
        }
    }

    /**
     * Its defaults report an empty list and ignore clicks; a subclass overrides the members it
     * needs.
     */
    public static abstract class DialogListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }
}
