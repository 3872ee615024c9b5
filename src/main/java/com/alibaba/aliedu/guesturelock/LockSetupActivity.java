/*
 * Lets the user set a pattern lock by drawing it twice. Only onPatternDetected acts: firstPattern
 * holds the first accepted drawing. The second drawing either saves that pattern and closes the
 * screen or, if it differs, starts the process over.
 */
package com.alibaba.aliedu.guesturelock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.alibaba.aliedu.R;

import java.util.List;

/**
 * 设置手势密码：先画一次，再画一次确认；两次一致时存进 LockManager 的 lock_key 并打开锁开关。
 */
public class LockSetupActivity extends FragmentActivity implements LockPatternView.OnPatternListener {

    /** A pattern needs at least this many points. */
    private static final int MIN_CELLS = 4;

    private LockPatternView patternView;
    private TextView tipView;
    /** The first drawing, waiting for its confirmation; null while the first one is drawn. */
    private String firstPattern;

    public static void start(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LockSetupActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edu_lock_setup);
        tipView = (TextView) findViewById(R.id.lock_setup_tip);
        tipView.setText(R.string.lock_setup_draw);
        patternView = (LockPatternView) findViewById(R.id.lock_pattern);
        patternView.setOnPatternListener(this);
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> cells) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> cells) {
        // Patterns are compared as strings, so the same cells in another order count as different,
        // e.g. "0124" and "4210".
        String drawn = LockPatternView.patternToString(cells);
        if (firstPattern == null) {
            // A first drawing that is too short keeps firstPattern null, e.g. three cells still
            // ask for the first drawing again.
            if (cells.size() < MIN_CELLS) {
                tipView.setText(getString(R.string.lock_setup_too_short, MIN_CELLS));
            } else {
                firstPattern = drawn;
                tipView.setText(R.string.lock_setup_confirm);
            }
        } else if (firstPattern.equals(drawn)) {
            // commit writes synchronously, before the lock switch is turned on and listeners are
            // told.
            getSharedPreferences(LockManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putString(LockManager.PASSWORD_KEY, drawn).commit();
            LockManager.setLockSwitch(this, true);
            LockManager.clearForgotFlag(this);
            LockManager.getInstance().notifyLockUpdated();
            setResult(RESULT_OK);
            finish();
            // Returning here skips clearPattern, since the activity is finishing.
            return;
        } else {
            // A confirmation that differs starts again from the first drawing.
            firstPattern = null;
            tipView.setText(R.string.lock_setup_mismatch);
        }
        // Every path that stays on this screen wipes the grid for the next drawing.
        patternView.clearPattern();
    }
}
