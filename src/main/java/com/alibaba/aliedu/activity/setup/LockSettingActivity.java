/*
 * Shows the lock settings screen: a switch row that turns the lock on or off, and a row that opens
 * LockSetupActivity to change the lock. start passes three title strings that onCreate reads back.
 * onCreate binds both rows, and onResume syncs the switch and the visibility of the modify row
 * with LockManager every time the screen is shown. A switch change either starts lock setup, when
 * no lock is enabled and no password is stored, or writes the switch state through LockManager.
 */
package com.alibaba.aliedu.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.guesturelock.LockManager;
import com.alibaba.aliedu.guesturelock.LockSetupActivity;

public class LockSettingActivity extends AccountSetupActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private View lockSettingRow;

    private View modifyLockRow;

    private TextView lockDescription;

    private TextView modifyLockDescription;

    private MailToggleBotton lockSwitch;

    /**
     * Does nothing for a null activity. The three titles go under the same extra keys that
     * onCreate reads.
     */
    public static void start(final Activity pActivity, final String leftTitle, final String centerTitle,
                               final String rightTitle) {
        if (pActivity != null) {
            Intent i = new Intent(pActivity, LockSettingActivity.class);
            i.putExtra("AccountTitleBarBaseActivity.title_back", leftTitle);
            i.putExtra("AccountTitleBarBaseActivity.title_info", centerTitle);
            i.putExtra("AccountTitleBarBaseActivity.title_next", rightTitle);
            pActivity.startActivity(i);
        }
    }


    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // The slide-in animation here pairs with the slide-out applied in onBackPressed.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.no_slide);
        setContentView(R.layout.lock_setting_layout);

        final Intent i = getIntent();

        setTitleTexts(i.getStringExtra("AccountTitleBarBaseActivity.title_back"),
                i.getStringExtra("AccountTitleBarBaseActivity.title_info"),
                i.getStringExtra("AccountTitleBarBaseActivity.title_next"));
        lockSettingRow = findViewById(R.id.lock_setting);
        modifyLockRow = findViewById(R.id.modify_lock);
        setupLockSwitch();
        canRefresh();
    }

    /**
     * Sets the modify row's label and sends its taps to onClick, which matches the modify_lock id.
     */
    private void canRefresh() {
        modifyLockDescription = (TextView) modifyLockRow.findViewById(R.id.description);
        modifyLockDescription.setText(getResources().getString(R.string.lock_modify_label));
        modifyLockRow.setOnClickListener(this);
    }

    private void setupLockSwitch() {
        lockDescription = (TextView) lockSettingRow.findViewById(R.id.description);
        lockDescription.setText(getResources().getString(R.string.lock_label));
        lockSwitch = (MailToggleBotton) lockSettingRow.findViewById(R.id.switch_btn);
        lockSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * The back label swaps to the hover icon on touch down. On up or cancel it restores the icon
     * and goes back, and it returns true to consume every event.
     */
    void setupActionBar() {
        View view = findViewById(R.id.actionbar);
        final TextView cancel = (TextView)view.findViewById(R.id.cancel);
        cancel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.alm_action_bar_back), null, null, null);
        cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View pView, final MotionEvent pEvent) {
                if (pEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    cancel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                            R.drawable.alm_action_bar_back_hover), null, null, null);
                } else if (pEvent.getAction() == MotionEvent.ACTION_UP
                        || pEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    cancel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                            R.drawable.alm_action_bar_back), null, null, null);
                    onBackPressed();
                }
                return true;
            }
        });
        final TextView content = ((TextView)view.findViewById(R.id.description));
        content.setText(R.string.lock_setting);
        findViewById(R.id.done).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation must be set after super.onBackPressed() so that it applies to the
        // closing transition.
        this.overridePendingTransition(R.anim.no_slide, R.anim.slide_left_exit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_lock:
                LockSetupActivity.start(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is read again on each resume, so returning from LockSetupActivity updates the
        // switch and the modify row.
        if (LockManager.isLockEnabled(this)) {
            modifyLockRow.setVisibility(View.VISIBLE);
            lockSwitch.setChecked(true);
        } else {
            // INVISIBLE keeps the modify row's space, so the layout does not shift when the lock
            // is turned off.
            modifyLockRow.setVisibility(View.INVISIBLE);
            lockSwitch.setChecked(false);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
        // Turning the switch on with no lock enabled and no stored password starts setup instead
        // of writing the switch; onResume then sets the switch from LockManager when setup
        // returns.
        if (!LockManager.isLockEnabled(this) && LockManager.getPassword(this) == null && pIsChecked) {
            LockSetupActivity.start(this);
        } else {
            if (pIsChecked) {
                // Otherwise the switch state is stored directly, and the modify row is shown only
                // while the lock is on.
                LockManager.setLockSwitch(this, true);
                modifyLockRow.setVisibility(View.VISIBLE);
            } else {
                LockManager.setLockSwitch(this, false);
                modifyLockRow.setVisibility(View.INVISIBLE);
            }
        }
    }

}
