/*
 * Shows a full-screen gesture-lock screen that reads the stored pattern from the preferences file
 * LockManager uses, and finishes at once if none is stored. Each drawn pattern is compared with
 * the stored one: a match tells LockManager's listeners the lock has started and closes the
 * screen, while a mismatch counts a failure and shows how many tries remain. After maxAttempts
 * failures, or a tap on the forget-password view, all lock settings are wiped, the forgot flag is
 * set and account setup is opened.
 */
package com.alibaba.aliedu.guesturelock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.AccountSetupBasics;

import java.util.List;

public class LockActivity extends FragmentActivity implements View.OnClickListener, LockPatternView.OnPatternListener {
    private static final String TAG = "LockActivity";
    private LockPatternView patternView;
    private TextView errorMessage;
    private List<LockPatternView.Cell> savedPattern;
    private View forgetPasswordView;
    /**
     * Counts failed tries; it is kept in the saved instance state so it survives recreation of
     * the activity.
     */
    private int errorCount = 0;
    private static final String STATE_ERROR_COUNT = "error_count";
    /**
     * Static and non-final, so one value is shared by every instance.
     */
    private static int maxAttempts = 5;

    public static void start(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LockActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window dialogWindow = getWindow();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Reads the same key as LockManager.getPassword but ignores the on/off switch. Finishing
        // before setContentView means no views or listeners are ever wired when no pattern is
        // stored.
        String pattern = getSharedPreferences(LockManager.PREF_NAME, Context.MODE_PRIVATE).getString(LockManager.PASSWORD_KEY, null);
        if (pattern == null) {     // no lock set.
            finish();
            return;
        }
        savedPattern = LockPatternView.stringToPattern(pattern);
        if (savedInstanceState != null) {
            errorCount = savedInstanceState.getInt(STATE_ERROR_COUNT, 0);
        }
        setContentView(R.layout.activity_lock);

        errorMessage = (TextView) findViewById(R.id.error_message);

        forgetPasswordView = findViewById(R.id.forget_lock_password);
        forgetPasswordView.setOnClickListener(this);
        patternView = (LockPatternView) findViewById(R.id.lock_pattern);
        patternView.setOnPatternListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ERROR_COUNT, errorCount);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is swallowed so the lock screen cannot be skipped
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPatternStart() {
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        Log.d(TAG, "onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> cells) {
        Log.d(TAG, "onPatternCellAdded");
    }

    /**
     * setForgotFlag clears the stored pattern and switch before setting the forgot flag. The next
     * LockManager.navigateIfLocked call therefore opens account setup rather than this screen.
     */
    private void forgetPassword() {
        LockManager.setForgotFlag(LockActivity.this);
        AccountSetupBasics.startWithTitle(this, null);
        finish();
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> cells) {
        Log.d(TAG, "onPatternDetected");
        // List.equals compares cells pairwise in order, so the right cells drawn in a different
        // order count as a failure.
        if (cells.equals(savedPattern)) {
            LockManager.getInstance().notifyLockStart();
            finish();
        } else {
            errorCount++;
            Toast.makeText(this, R.string.lockpattern_error, Toast.LENGTH_LONG).show();
            // The remaining count is computed after the increment. With maxAttempts 5, a second
            // failure shows 3 and a fifth shows 0 and triggers forgetPassword.
            errorMessage.setText(getResources().getString(R.string.lock_error_times, maxAttempts - errorCount));
            errorMessage.setVisibility(View.VISIBLE);
            if (errorCount >= maxAttempts) {
                forgetPassword();
            }
            // This still runs after forgetPassword, because finish only schedules the close and
            // does not return from this method.
            patternView.clearPattern();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forget_lock_password:
                forgetPassword();
                break;
            default:
                break;
        }
    }
}
