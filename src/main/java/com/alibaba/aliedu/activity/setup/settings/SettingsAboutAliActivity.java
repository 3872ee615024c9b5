/*
 * Shows the About settings screen. It sets the layout and title, fills in the installed app's
 * version name, and shows a "Test Version" label when the development API flag is on. Clicks on
 * the agreement and disclaimer rows open SettingsProtocolActivity with the matching type, and the
 * update row runs a version check. Repeated taps on the logo within five minutes of the last
 * install or update start a version check built with an extra third argument. The tap counter is
 * an instance field, so it lasts only as long as this activity object.
 */
package com.alibaba.aliedu.activity.setup.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.AccountSetupActivity;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.version.VersionCheckTask;

public class SettingsAboutAliActivity extends AccountSetupActivity
        implements View.OnClickListener {
    private View serviceAgreementView;
    private View disclaimerView;
    private View checkUpdateView;
    private TextView debugLabel;
    /**
     * Counts logo taps made inside the five-minute window after an install or update. It is reset
     * to zero each time it triggers a check.
     */
    private int clickCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edu_settings_version);
        setTitleTexts(" ", getResources().getString(R.string.edu_settings_category_about), null);

        serviceAgreementView = findViewById(R.id.edu_settings_about_service_agreement_view);
        disclaimerView = findViewById(R.id.edu_settings_about_disclaimer_description_view);
        checkUpdateView = findViewById(R.id.edu_settings_about_check_update_version_view);
        debugLabel = (TextView) findViewById(R.id.tv_debug);

        serviceAgreementView.setOnClickListener(this);
        disclaimerView.setOnClickListener(this);
        checkUpdateView.setOnClickListener(this);

        //连续点击设置界面内的logo几次会触发版本检查。（仅在安装或更新后不久有效）
        findViewById(R.id.setting_email_logo).setOnClickListener(this);

        if (ApiUrls.IS_DEV_ENV) {
            debugLabel.setText("Test Version");
            debugLabel.setVisibility(View.VISIBLE);
        }

        String versionName;
        try {
            // Reads the versionName of this app's own package. If the lookup throws, the version
            // text keeps whatever the layout gave it.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView tvVersionNow = (TextView) (checkUpdateView.findViewById(R.id.edu_settings_item_version));
            tvVersionNow.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Slides this screen in from the left while the previous one stays still; onBackPressed
        // plays its own pair of animations on the way out.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.no_slide);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_enter,R.anim.slide_left_exit);
    }

    @Override
    public void onClick(View v) {
        // Looks the three rows up again on every click. The switch below compares only the clicked
        // view's id, so these assignments do not affect which case runs.
        serviceAgreementView = findViewById(R.id.edu_settings_about_service_agreement_view);
        disclaimerView = findViewById(R.id.edu_settings_about_disclaimer_description_view);
        checkUpdateView = findViewById(R.id.edu_settings_about_check_update_version_view);

        switch (v.getId()) {
            case R.id.edu_settings_about_service_agreement_view:
                SettingsProtocolActivity.start(SettingsProtocolActivity.TYPE_AGREEMENT, this);
                break;
            case R.id.edu_settings_about_disclaimer_description_view:
                SettingsProtocolActivity.start(SettingsProtocolActivity.TYPE_DISCLAIMER, this);
                break;
            case R.id.edu_settings_about_check_update_version_view:
                new VersionCheckTask(this, true).execute();
                break;
            case R.id.setting_email_logo:
                try {
                    // lastUpdateTime and currentTimeMillis are both milliseconds since the epoch,
                    // so their difference is how long ago the app was installed or last updated.
                    PackageInfo info = Email.instance.getPackageManager().getPackageInfo(Email.instance.getPackageName(), 0);
                    long lastUpdateTime = info.lastUpdateTime;
                    long currTime = System.currentTimeMillis();
                    long isInstall = currTime - lastUpdateTime;
                    long isUpdate = currTime - lastUpdateTime;
                    // 5 * 60000 ms is five minutes. A difference of 120000 ms (two minutes)
                    // passes, 300000 does not, and a negative difference from a clock set back
                    // fails the > 0 test.
                    boolean isNewInstalled = isInstall > 0 && isInstall < 5 * 60000;
                    boolean isNewUpdated = isUpdate > 0 && isUpdate < 5 * 60000;
                    if (isNewInstalled || isNewUpdated) {
                        clickCount++;
                        // The fifth tap inside the window makes clickCount 5, which passes > 4,
                        // resets the counter and starts the check. Taps outside the window are not
                        // counted at all.
                        if (clickCount > 4) {
                            clickCount = 0;
                            new VersionCheckTask(this, true, true).execute();
                        }
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

}
