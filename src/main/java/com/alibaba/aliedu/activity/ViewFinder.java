package com.alibaba.aliedu.activity;

import android.view.View;

/**
 * Looks a child view up by id under a root that is not yet the activity's content view. The same
 * job as FileTypeUtils.findChildView.
 */
public class ViewFinder {

    /**
     * Throws IllegalStateException when the root holds no view with this id, so a layout that
     * lacks a required view fails where it is read rather than at a later call.
     */
    public static View find(View root, int id) {
        View view = root.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("no view with id 0x" + Integer.toHexString(id));
        }
        return view;
    }
}
