package com.alibaba.aliedu.me.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.fragment.BaseSlideFragment;
import com.alibaba.aliedu.guide.GuideActivity;
import com.alibaba.aliedu.version.VersionCheckTask;
import com.alibaba.aliedu.view.ViewUtils;

public class SettingAboutFragment extends BaseSlideFragment implements View.OnClickListener {

    /**
     * Counts logo taps that land inside the window after the last install or update. It starts at
     * 0 for each new fragment instance and goes back to 0 once it triggers.
     */
    private int clickCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(SettingAboutFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The about label and the app name are joined with no separator; SettingFragment builds
        // the same string for its About row.
        String title = getString(R.string.edu_settings_category_about) + getString(R.string.edu_app_name);
        setTitleBarTexts(" ", title, " ");

        View rootView = inflater.inflate(R.layout.aliedu20_setting_about, null);

        try {
            // The version name comes from the package manager for this app's own package. If the
            // lookup fails, the version text keeps whatever the layout gives it and only the stack
            // trace is printed.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            TextView tvAboutVersion = (TextView) rootView.findViewById(R.id.about_version);
            tvAboutVersion.setText(getString(R.string.edu_app_name) + " "
                + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Every row reuses the same item layout, so tv_text1 and tv_top_line are looked up inside
        // each row view; searching rootView would return the first matching child in the whole
        // tree.
        View vgAgreement = rootView.findViewById(R.id.vg_agreement);
        TextView tvText1 = (TextView) vgAgreement.findViewById(R.id.tv_text1);
        tvText1.setText(R.string.edu_settings_about_service_agreement);

        // Only the agreement and check-version rows make their top divider visible.
        View vgAgreementTopLine = vgAgreement.findViewById(R.id.tv_top_line);
        vgAgreementTopLine.setVisibility(View.VISIBLE);

        View vgDisclaimer = rootView.findViewById(R.id.vg_disclaimer);
        TextView tvDisClaimer = (TextView) vgDisclaimer.findViewById(R.id.tv_text1);
        tvDisClaimer.setText(R.string.edu_settings_about_copyright_description);

        View vgCheckVersion = rootView.findViewById(R.id.vg_check_version);
        TextView tvCheckVerText1 = (TextView) vgCheckVersion.findViewById(R.id.tv_text1);
        tvCheckVerText1.setText(R.string.edu_settings_about_check_update_version);

        View vgCheckVerTopLine = vgCheckVersion.findViewById(R.id.tv_top_line);
        vgCheckVerTopLine.setVisibility(View.VISIBLE);

        // The guide row label is set from a literal string rather than a string resource.
        View vgGuide = rootView.findViewById(R.id.vg_guide);
        ((TextView)vgGuide.findViewById(R.id.tv_text1)).setText("引导页");

        TextView tvDebug = (TextView) rootView.findViewById(R.id.tv_debug);
        // tv_debug keeps its layout visibility unless IS_DEV_ENV is true.
        if (ApiUrls.IS_DEV_ENV) {
            tvDebug.setText("Test Version");
            tvDebug.setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.about_logo).setOnClickListener(this);


        vgCheckVersion.setOnClickListener(this);
        vgAgreement.setOnClickListener(this);
        vgDisclaimer.setOnClickListener(this);
        vgGuide.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // This is the manual update check. It is skipped when ViewUtils.isFastClick reports a
        // rapid repeat tap, so quick double taps do not each start a VersionCheckTask.
        if (v.getId() == R.id.vg_check_version) {
            if (!ViewUtils.isFastClick()) {
                new VersionCheckTask(getActivity(), true).execute();
            }
        } else if (v.getId() == R.id.vg_agreement) {
            ((SettingActivity) mActivity).showProtocolFragment(SettingProtocolFragment.TYPE_AGREEMENT);
        } else if (v.getId() == R.id.vg_disclaimer) {
            ((SettingActivity) mActivity).showProtocolFragment(SettingProtocolFragment.TYPE_DISCLAIMER);
        } else if (v.getId() == R.id.about_logo) {
            try {
                // The lookup goes through the application-wide Email.instance. Any exception from
                // this block, including a failed lookup, is caught and ignored.
                PackageInfo packgeInfo = Email.instance.getPackageManager().getPackageInfo(Email.instance.getPackageName(), 0);
                // Hidden trigger: only counts taps within five minutes of the last install/update
                long sinceUpdate = System.currentTimeMillis() - packgeInfo.lastUpdateTime;
                long sinceUpdateAgain = System.currentTimeMillis() - packgeInfo.lastUpdateTime;
                boolean isInOneHour = sinceUpdate > 0 && sinceUpdate < 5 * 60 * 1000;
                boolean isInHalfHour = sinceUpdateAgain > 0 && sinceUpdateAgain < 5 * 60 * 1000;
                // A tap outside the window leaves clickCount as it is; it is not reset.
                if (isInOneHour || isInHalfHour) {
                    clickCount++;
                    // Counted taps one to four fall through. On the fifth, clickCount becomes 5,
                    // which is greater than 4, so it is reset to 0 and a VersionCheckTask is
                    // started with the extra true argument.
                    if (clickCount > 4) {
                        clickCount = 0;
                        new VersionCheckTask(getActivity(), true, true).execute();
                    }
                }
            } catch (Exception e) {
            }
        }else if(v.getId() == R.id.vg_guide){
            // Opens GuideActivity with false as its second argument.
            GuideActivity.start(getActivity(),false);
        }
    }
}
