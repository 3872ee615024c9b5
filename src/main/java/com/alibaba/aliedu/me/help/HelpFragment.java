/*
 * Builds the help menu with a hotline row that shows the number and a feedback row. Tapping the
 * hotline opens a confirmation dialog whose confirm button starts a call intent to that number.
 * Tapping feedback casts the host to HelpFeedbackActivity and asks it to show the feedback form,
 * so this fragment only works inside that activity.
 */
package com.alibaba.aliedu.me.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.fragment.BaseSlideFragment;
import com.alibaba.aliedu.message.view.SweetAlertDialog;

public class HelpFragment extends BaseSlideFragment implements View.OnClickListener{

    /**
     * Used both for the number on screen and for the tel: URI, so a single edit changes both.
     */
    private static final String HOTLINE_NUMBER = "01012345678";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(HelpFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.aliedu20_help_fragment, null);

        //热线电话
        View vgTel = contentView.findViewById(R.id.vg_hot_line_tel);

        ((TextView)vgTel.findViewById(R.id.tv_text1)).setText(R.string.edu_settings_category_hotline);

        TextView tvText2 = (TextView)vgTel.findViewById(R.id.tv_text2);

        tvText2.setText(HOTLINE_NUMBER);
        tvText2.setVisibility(View.VISIBLE);

        vgTel.findViewById(R.id.tv_top_line).setVisibility(View.VISIBLE);

        //意见反馈
        View vgFeedback  = contentView.findViewById(R.id.vg_feedback);
        ((TextView)vgFeedback.findViewById(R.id.tv_text1)).setText(R.string.edu_settings_item_feedback);

        vgFeedback.findViewById(R.id.tv_top_line).setVisibility(View.VISIBLE);

        vgTel.setOnClickListener(this);
        vgFeedback.setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied again each time the fragment resumes, not only when it is first created.
        setTitleBarTexts(null, "帮助与反馈",null);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.vg_hot_line_tel){
            showHotlineDialog();
        }else if(v.getId() == R.id.vg_feedback){
            ((HelpFeedbackActivity)getActivity()).showFeedbackFragment();
        }
    }

    private void showHotlineDialog() {
        final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
        alertDialog.setTitleText(getString(R.string.edu_settings_category_hotline));
        // The confirmation text embeds the same hotline number the row shows.
        alertDialog.setContentText("是否拨打热线电话 " + HOTLINE_NUMBER + "？");
        alertDialog.setConfirmText(getString(R.string.okay_action));
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismiss();
                // ACTION_CALL dials at once instead of opening the dialer, which needs the
                // CALL_PHONE permission. The dialog is the user's only chance to confirm.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + HOTLINE_NUMBER));
                getActivity().startActivity(intent);
            }
        });
        alertDialog.setCancelText(getString(R.string.cancel_action));
        alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onBackClick(View v) {
        // Leaves through the activity's Back handling, then sets the slide-out exit animation
        // pair.
        mActivity.onBackPressed();
        mActivity.overridePendingTransition(R.anim.no_slide, R.anim.slide_left_exit);
    }
}
