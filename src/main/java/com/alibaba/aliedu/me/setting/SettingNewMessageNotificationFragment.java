/*
 * Edits notification preferences: new-message notifications, message detail in notifications,
 * do-not-disturb, and the DND time range. The three switches read and write their state through
 * ContactsAccountManager, while the range is stored directly in the "Email" shared preferences
 * under DNDStart and DNDEnd. launchCamera binds every row from the current stored values and runs
 * both at creation and after each toggle change. That rerun shows or hides the detail section and
 * the interval row to match the new state. preferences and rootView are set in createContentView
 * and must exist before launchCamera runs.
 */
package com.alibaba.aliedu.me.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.fragment.BaseSlideFragment;
import com.alibaba.aliedu.view.TimeRangePicker;

public class SettingNewMessageNotificationFragment extends BaseSlideFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * onCheckedChanged compares the three toggle references by identity to tell which setting
     * changed.
     */
    private MailToggleBotton recvMessageToggle;
    private MailToggleBotton showDetailToggle;
    /**
     * The "Email" preference file, which holds DNDStart and DNDEnd; readers fall back to 22:00 and
     * 08:00 when a key is unset.
     */
    private android.content.SharedPreferences preferences;

    /**
     * Kept so launchCamera can look rows up again when it rebinds after a toggle change.
     */
    private View rootView;
    private View detailView;
    private MailToggleBotton dndToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(SettingNewMessageNotificationFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opened before launchCamera, which reads the DND range from it.
        preferences = mActivity.getSharedPreferences("Email", Context.MODE_PRIVATE);
        rootView = inflater.inflate(R.layout.aliedu20_setting_new_message_notification_fragment, null);

        launchCamera();

        return rootView;
    }

    private void launchCamera(){
        // Each setting is read again from ContactsAccountManager on every run, so a rebind shows
        // the stored value rather than the toggle's previous state.
        final boolean newNotificationEnabled = ContactsAccountManager.isNewNotificationEnabled(getActivity());
        View vgrecvMessage = rootView.findViewById(R.id.rl_recv_message_notification);
        TextView tvText1 = (TextView) vgrecvMessage.findViewById(R.id.tv_text1);
        tvText1.setText("接受新消息通知");

        recvMessageToggle = (MailToggleBotton) vgrecvMessage.findViewById(R.id.btn_toggle);
        recvMessageToggle.setVisibility(View.VISIBLE);
        // The listener is attached before setChecked, so applying the stored state can call
        // onCheckedChanged, which writes the same value back and runs this method again.
        recvMessageToggle.setOnCheckedChangeListener(this);
        recvMessageToggle.setChecked(newNotificationEnabled);

        ImageView imageView = (ImageView) vgrecvMessage.findViewById(R.id.iv_arrow);
        imageView.setVisibility(View.GONE);

        View topLine = vgrecvMessage.findViewById(R.id.tv_top_line);
        topLine.setVisibility(View.VISIBLE);

        detailView = rootView.findViewById(R.id.ll_recv_msg_notification_detail);
        // The detail section is visible only while new-message notifications are enabled.
        detailView.setVisibility(newNotificationEnabled ? View.VISIBLE : View.GONE);

        final boolean detailEnabled = ContactsAccountManager.isNotificationMsgDetailEnabled(getActivity());
        View vgshowDetail = rootView.findViewById(R.id.rl_show_notification_detail);
        TextView tvShowDetailText = (TextView) vgshowDetail.findViewById(R.id.tv_text1);
        tvShowDetailText.setText("通知显示消息详情");

        showDetailToggle = (MailToggleBotton) vgshowDetail.findViewById(R.id.btn_toggle);
        showDetailToggle.setVisibility(View.VISIBLE);
        showDetailToggle.setOnCheckedChangeListener(this);
        showDetailToggle.setChecked(detailEnabled);

        ImageView ivShowDetailArrow = (ImageView) vgshowDetail.findViewById(R.id.iv_arrow);
        ivShowDetailArrow.setVisibility(View.GONE);


        final boolean dndEnabled = ContactsAccountManager.isDndEnabled(getActivity());
        View vgdnd = rootView.findViewById(R.id.rl_dnd);
        TextView tvDnd = (TextView) vgdnd.findViewById(R.id.tv_text1);
        tvDnd.setText(R.string.edu_settings_item_dnd);

        dndToggle = (MailToggleBotton) vgdnd.findViewById(R.id.btn_toggle);
        dndToggle.setVisibility(View.VISIBLE);
        dndToggle.setOnCheckedChangeListener(this);
        dndToggle.setChecked(dndEnabled);

        ImageView ivDndArrow = (ImageView) vgdnd.findViewById(R.id.iv_arrow);
        ivDndArrow.setVisibility(View.GONE);

        View vgTopLine2 = vgdnd.findViewById(R.id.tv_top_line);
        vgTopLine2.setVisibility(View.VISIBLE);

        View dndInterval = rootView.findViewById(R.id.rl_dnd_interval);
        TextView dndIntervalText1 = (TextView) dndInterval.findViewById(R.id.tv_text1);
        dndIntervalText1.setText("免打扰时段");

        TextView dndIntervalText2 = (TextView) dndInterval.findViewById(R.id.tv_text2);
        // When nothing is stored, the label reads 22:00 ~ 08:00; showDndIntervalDialog opens the
        // picker with the same defaults.
        String dndStartStr = preferences.getString("DNDStart", "22:00");
        String dndEndStr = preferences.getString("DNDEnd", "08:00");
        dndIntervalText2.setText(dndStartStr + " ~ " + dndEndStr);
        dndIntervalText2.setVisibility(View.VISIBLE);

        dndInterval.setOnClickListener(this);
        // The interval row is shown only while DND is on, although its click listener is set
        // either way.
        dndInterval.setVisibility(dndEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleBarTexts(" ", getString(R.string.edu_group_notification_tip), " ");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Identity comparison against the stored toggle fields; a button that matches none of them
        // writes nothing but still triggers the rebind below.
        if (buttonView == recvMessageToggle) {
            ContactsAccountManager.setNewNotificationEnabled(getActivity(), isChecked);

        } else if (buttonView == showDetailToggle) {
            ContactsAccountManager.setNotificationMsgDetailEnabled(getActivity(), isChecked);

        } else if (buttonView == dndToggle) {
            ContactsAccountManager.setDndEnabled(getActivity(), isChecked);
        }

        // Rebinding after any change refreshes the dependent rows; for example, turning DND off
        // hides rl_dnd_interval.
        launchCamera();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_dnd_interval) {
            // The clicked view is the interval row itself, so its tv_text2 is the label the dialog
            // later updates.
            TextView tv = (TextView) v.findViewById(R.id.tv_text2);
            showDndIntervalDialog(tv);
        }
    }

    /**
     * The picker opens at the stored range. Its OK listener writes both keys and updates the
     * passed label, so the row reflects the new range without a rebind.
     */
    private void showDndIntervalDialog(final TextView textView) {
        String startStr = preferences.getString("DNDStart", "22:00");
        String endStr = preferences.getString("DNDEnd", "08:00");
        final TimeRangePicker picker = new TimeRangePicker(getActivity(), startStr, endStr);
        picker.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getStartTime() gives the start value stored under DNDStart. Each key is written
                // with its own synchronous commit, and the shown text is built from the same two
                // picker values.
                preferences.edit().putString("DNDStart", picker.getStartTime()).commit();
                preferences.edit().putString("DNDEnd", picker.getEndTime()).commit();
                String timeRange = picker.getStartTime() + " ~ " + picker.getEndTime();
                textView.setText(timeRange);
            }
        });
        picker.show();
    }

    private void parseDndTimes(TextView textView, String startStr, String endStr) {
        // Each string is split at the colon into hour and minute, so "22:00" gives 22 and 0. A
        // part that is not numeric makes Integer.valueOf throw, and a string without a colon makes
        // index 1 throw.
        int startHour = Integer.valueOf(startStr.split(":")[0]);
        int startMinute = Integer.valueOf(startStr.split(":")[1]);
        int endHour = Integer.valueOf(endStr.split(":")[0]);
        int endMinute = Integer.valueOf(endStr.split(":")[1]);
    }

}
