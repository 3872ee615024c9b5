/*
 * Hosts the help screen and the feedback form in one container. onCreate replaces the container
 * with HelpFragment. showFeedbackFragment adds FeedbackFragment on top with a back-stack entry, so
 * Back pops it and shows the help screen again. Both commits allow state loss, and Back plays the
 * slide-out exit animation.
 */
package com.alibaba.aliedu.me.help;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.BaseFragmentActivity;

public class HelpFeedbackActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(HelpFeedbackActivity.class.getSimpleName());
        setContentView(R.layout.aliedu20_fragment_container);
        overridePendingTransition(R.anim.slide_left_enter, R.anim.no_slide);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new HelpFragment());
        transaction.commitAllowingStateLoss();
    }

    public void showFeedbackFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.no_slide, 0, R.anim.slide_left_exit);
        // The form is added rather than used as a replacement, so HelpFragment stays underneath
        // when the form is popped.
        transaction.add(R.id.fragment_container, new FeedbackFragment());
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_slide, R.anim.slide_left_exit);
    }
}
