/*
 * Shows one role's photo, name, school and class, and for role type 1 a relation row that opens a
 * rename screen. Values come from the arguments Bundle that RolesFragment writes under the
 * RolesActivity keys. The class name is replaced by a group title found through ContactController
 * when one exists. When the rename screen returns OK with a non-empty name, the name is updated
 * and the relation is derived again from role_name_list.
 */
package com.alibaba.aliedu.me.role;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.RoleNameChangeActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.fragment.BaseSlideFragment;

public class RolesDetailFragment extends BaseSlideFragment implements View.OnClickListener {

    private TextView nameView;
    private TextView relationView;
    /**
     * The relation shown on screen. onActivityResult keeps the previous value when no list entry
     * matches the new name.
     */
    private String relationStr;
    private String roleEmail;
    private Bundle arguments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(RolesDetailFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setTitleBarTexts(" ", getString(R.string.edu_role_detail), " ");
        View contentView = inflater.inflate(R.layout.aliedu20_roles_detail_fragment, null);
        // The arguments are set by RolesActivity.showRoleDetail before the fragment is added.
        String name = getArguments().getString(RolesActivity.KEY_NAME);
        String schoolName = getArguments().getString(RolesActivity.KEY_SCHOOL);
        String groupName = getArguments().getString(RolesActivity.KEY_CLASS);
        relationStr = getArguments().getString(RolesActivity.KEY_RELATION);
        int roleType = getArguments().getInt(RolesActivity.KEY_ROLE_TYPE);
        roleEmail = getArguments().getString(RolesActivity.KEY_ROLE_EMAIL);

        ImageView iv_role_headIcon = (ImageView) contentView.findViewById(R.id.iv_role_headIcon);
        ContactController.getInstance(getActivity()).displayPhotoWithSize(iv_role_headIcon,
                roleEmail, 60);

        nameView = (TextView) contentView.findViewById(R.id.tv_role_name);
        nameView.setText(name);

        ContactController contactController = ContactController.getInstance(getActivity());
        // A group found for this account overrides the class name taken from the arguments.
        Group oriGroup = contactController.findGroup(2,
                contactController.getAccountByName(roleEmail));
        if (oriGroup != null) {
            groupName = oriGroup.getGroupTitle();
        }
        TextView tv_role_school_class = (TextView) contentView
                .findViewById(R.id.tv_role_school_class);
        // Example: school "A" and group "B" show as "A B".
        tv_role_school_class.setText(schoolName + " " + groupName);

        LinearLayout vg_relation = (LinearLayout) contentView.findViewById(R.id.vg_relation);
        // Only role type 1 gets the relation row made visible, labelled and clickable, and only
        // then is relationView assigned. The lines below restyle the row's dividers for every
        // type.
        if (roleType == 1) {
            vg_relation.setVisibility(View.VISIBLE);
            vg_relation.setOnClickListener(this);
            ImageView imageView = (ImageView) vg_relation.findViewById(R.id.iv_icon);
            imageView.setVisibility(View.GONE);
            ((TextView) vg_relation.findViewById(R.id.tv_text1))
                    .setText(getString(R.string.edu_role_relation));
            relationView = (TextView) vg_relation.findViewById(R.id.tv_text2);
            relationView.setText(relationStr);
            relationView.setVisibility(View.VISIBLE);

        }

        ((TextView) vg_relation.findViewById(R.id.tv_top_line)).setVisibility(View.VISIBLE);

        TextView tv_bottom_line = ((TextView) vg_relation.findViewById(R.id.tv_bottom_line));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tv_bottom_line
                .getLayoutParams();
        // Zeroing the left margin makes the bottom divider start at the row's left edge.
        params.leftMargin = 0;
        tv_bottom_line.setLayoutParams(params);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.vg_relation) {
            // The fragment's own startActivityForResult is used, so the result comes back to this
            // fragment's onActivityResult.
            startActivityForResult(
                    RoleNameChangeActivity.createIntentWithAccount(getActivity(), roleEmail),
                    RolesActivity.REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RolesActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String newName = data.getStringExtra("role_name");
                if (TextUtils.isEmpty(newName)) {
                    return;
                }
                nameView.setText(newName);
                // The first list entry contained in the new name wins. Example: with entries X and
                // Y and a name that contains Y but not X, the relation becomes Y.
                String[] roleNameList = getResources().getStringArray(R.array.role_name_list);
                if (roleNameList != null) {
                    for (String role : roleNameList) {
                        if (newName.contains(role)) {
                            relationStr = role;
                            break;
                        }
                    }
                    // The rename request only starts from the relation row, which is clickable
                    // only for role type 1, so relationView is already assigned when this runs.
                    relationView.setText(relationStr);
                }
            }
        }
    }
}
