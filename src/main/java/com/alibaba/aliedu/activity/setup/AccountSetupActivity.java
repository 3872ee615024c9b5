/*
 * Base screen for the account setup flow that keeps the shared SetupData state across activity
 * recreation. It restores that state from the saved bundle before the parent's onCreate runs and
 * writes it back after the parent has saved its own state.
 */
package com.alibaba.aliedu.activity.setup;

import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;

public class AccountSetupActivity extends AliEduActionBarBaseActivity {
    private TextView titleView;

    // Debugging
    private static final boolean debugEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so that parent setup code already sees the restored setup
        // state.
        SetupData.loadFromBundle(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SetupData.saveToBundle(outState);
    }

    @Override
    public void setTitle(int resId) {
        // titleView takes precedence; the framework title is used only when it is null.
        if (this.titleView != null) {
            this.titleView.setText(resId);
        } else {
            super.setTitle(resId);
        }
    }
}
