/*
 * Base activity for these screens: it plays transitions when opening, finishing or going back
 * unless animated is off, and keeps the soft keyboard hidden at start. It tracks AliEduController
 * event ids the same way BaseFragment does, registering while resumed and removing the controller
 * instance on destroy if anything was registered. A subclass turns animation off by calling
 * setAnimated(false) from canRefresh, because onCreate runs that hook before it reads animated.
 * The small public methods rename base-class title bar and page-name calls, and canSlide defers to
 * shouldInterceptTouch.
 */
package com.alibaba.aliedu.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentActivity extends AliEduActionBarBaseActivity implements AliEduController.EventHandler {

    protected List<Integer> eventIds;

    private boolean animated = true;

    private boolean registered = false;

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    // Hook called before super.onCreate()
    public void canRefresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so state a subclass sets here, such as animated, is in place
        // when the transition below is chosen.
        canRefresh();
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (animated) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (animated) {
            // Set right after finish so the leaving transition uses the reverse pair of animations
            // from the one used on entry.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (animated) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (eventIds!=null && eventIds.size()>0){
            AliEduController aec = AliEduController.getInstance(this);
            for(Integer eventId:eventIds){
                aec.registerHandler(eventId.intValue(), this);
            }
            // Set only when there were ids to register, which is what makes onDestroy call
            // removeInstance.
            registered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (eventIds!=null && eventIds.size()>0){
            AliEduController aec = AliEduController.getInstance(this);
            for(Integer eventId:eventIds){
                aec.unregisterHandler(eventId.intValue());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registered) {
            registered = false;
            AliEduController.removeInstance(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public long getEventMask() {
        return 0;
    }

    @Override
    public void handle(AliEduController.EventArgs args) {

    }

    /**
     * Names the page for the TBS page hooks; the same as setPageName.
     */
    public void setPageTag(String pageTag) {
        setPageName(pageTag);
    }

    /**
     * Title bar texts from string resources; -1 leaves a part blank.
     */
    public void initTitleBar(int backResId, int titleResId, int nextResId) {
        setTitleIds(backResId, titleResId, nextResId);
    }

    public void setBackText(String text) {
        setTitleBarLeftText(text);
    }

    public void setNextEnabled(boolean enabled) {
        setTitleBarFlag(enabled);
    }

    /**
     * Swipe-to-dismiss asks this first; a subclass returns false to keep its touches.
     */
    public boolean shouldInterceptTouch(float x, float y) {
        return true;
    }

    @Override
    public boolean canSlide(float start_x, float start_y) {
        return shouldInterceptTouch(start_x, start_y);
    }

    protected void registerEvent(int eventId) {
        if (eventIds == null) {
            eventIds = new ArrayList<Integer>();
        }

        if (!eventIds.contains(eventId)) {
            AliEduController aec = AliEduController.getInstance(this);
            aec.registerHandler(eventId, this);
            eventIds.add(Integer.valueOf(eventId));
        }
        registered = true;
    }

    protected void unregisterEvent(int eventId) {
        // Expects registerEvent to have run first, since eventIds may still be null.
        if (eventIds.contains(eventId)) {
            AliEduController aec = AliEduController.getInstance(this);
            aec.unregisterHandler(eventId);
            // Integer.valueOf makes this remove(Object); with a bare int, List.remove(int) would
            // treat the id as an index, so id 3 would drop the fourth entry instead.
            eventIds.remove(Integer.valueOf(eventId));
        }
    }
}
