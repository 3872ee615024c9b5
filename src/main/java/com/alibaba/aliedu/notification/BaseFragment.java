/*
 * Base fragment that registers itself with AliEduController as the handler for a list of event ids
 * while it is resumed. registerEvent adds an id and registers it at once. onResume registers every
 * listed id again, and onPause unregisters them while keeping the list. onDestroy removes the
 * controller instance for the context if anything was ever registered. The context comes from
 * onAttach, so registerEvent belongs after attach, and the remaining callbacks are empty defaults
 * for subclasses.
 */
package com.alibaba.aliedu.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.chat.view.ChatResizeLayout;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements AliEduController.EventHandler,
        ChatResizeLayout.OnKeyboardListener {

    public static final boolean ENABLED = true;
    public static final String TAG = "BaseFragment";

    protected Context context;
    /**
     * Null until the first registerEvent; it survives onPause so onResume can register the same
     * ids again.
     */
    protected List<Integer> eventIds;

    /**
     * Set by any registration and cleared in onDestroy, where it decides whether removeInstance is
     * called.
     */
    private boolean registered = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view by default; subclasses that show UI override this.
        return null;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (eventIds != null && eventIds.size() > 0) {
            AliEduController aec = AliEduController.getInstance(context);
            for (Integer eventId : eventIds) {
                aec.registerHandler(eventId.intValue(), this);
            }
            registered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (eventIds != null && eventIds.size() > 0) {
            AliEduController aec = AliEduController.getInstance(context);
            for (Integer eventId : eventIds) {
                aec.unregisterHandler(eventId.intValue());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registered) {
            registered = false;
            AliEduController.removeInstance(context);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public long getEventMask() {
        return 0;
    }

    @Override
    public void handle(AliEduController.EventArgs args) {
    }

    protected void registerEvent(Integer eventId) {
        if (eventIds == null) {
            eventIds = new ArrayList<Integer>();
        }

        // An id already in the list is neither registered again nor added twice, but registered is
        // still set.
        if (!eventIds.contains(eventId)) {
            AliEduController aec = AliEduController.getInstance(context);
            aec.registerHandler(eventId.intValue(), this);
            eventIds.add(eventId);
        }
        registered = true;
    }

    protected void unregisterEvent(Integer eventId) {
        // Reads eventIds without a null check, so it expects registerEvent to have run first;
        // remove(Object) here drops the id by value.
        if (eventIds.contains(eventId)) {
            AliEduController aec = AliEduController.getInstance(context);
            aec.unregisterHandler(eventId.intValue());
            eventIds.remove(eventId);
        }
    }

    public void onNextClick() {
    }

    @Override
    public void onLayoutStateChanged(int oldState) {
    }

    @Override
    public void onKeyboardResized(int oldValue, int newValue) {
    }

    public boolean isBackAllowed() {
        return true;
    }
}
