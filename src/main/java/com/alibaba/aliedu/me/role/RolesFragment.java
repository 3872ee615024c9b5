/*
 * Lists every account from ContactController as a role row, sorted by school name, and opens the
 * detail page for rows of role type 1. onActivityCreated builds the RoleItem list, taking a
 * relation for parent accounts from role_name_list and a status label from the account status. It
 * then attaches RoleAdapter, which reads the same roleItems list. Taps go to
 * RolesActivity.showRoleDetail with a Bundle keyed by the RolesActivity constants. Rows of other
 * types are disabled in the adapter and show no arrow.
 */
package com.alibaba.aliedu.me.role;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.fragment.BaseSlideFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RolesFragment extends BaseSlideFragment implements AdapterView.OnItemClickListener {
    private Map<String, List<RoleItem>> roleMap;
    private ListView listView;
    /**
     * Shared by the adapter and onItemClick, so a list-view position indexes straight into it.
     */
    private List<RoleItem> roleItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(RolesFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.aliedu20_roles_fragment, null);
        listView = ((ListView) contentView.findViewById(R.id.lv_list));
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setBackgroundResource(R.color.edu_line_light);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitleBarTexts(" ", "我的角色", " ");

        // Rebuilt from scratch each time onActivityCreated runs, so items do not pile up when the
        // view is recreated.
        roleItems = new ArrayList<RoleItem>();

        List<Account> accounts = ContactController.getInstance(getActivity()).getAccounts();
        for (Account account : accounts) {
            RoleItem roleItem = new RoleItem();
            roleItem.displayName = account.getAccountDisplayName();
            roleItem.schoolName = account.getSchoolName();
            roleItem.roleType = account.getAccountType();
            roleItem.email = account.getAccountName();
            // Only parent accounts get a relation; every other account keeps the default empty
            // string.
            if (account.getAccountType() == Account.TYPE_PARENT) {

                String[] roleNameList = getResources().getStringArray(R.array.role_name_list);
                if (roleNameList != null) {
                    int len = roleNameList.length;
                    // falls back to "not set" when no role name matches
                    String entry = "未设置";
                    // The first list entry in order that the display name contains wins. Example:
                    // if the name contains the second entry but not the first, entry becomes the
                    // second. No match leaves the fallback.
                    for (int i = 0; i < len; i++) {
                        if (account.getAccountDisplayName().contains(roleNameList[i])) {
                            entry = roleNameList[i];
                            break;
                        }
                    }
                    roleItem.relation = entry;
                }
            }
            // Status 2 and status 0 each add a label to the empty statusText. Any other status
            // leaves it empty, which the adapter treats as having no footer.
            if (account.getAccountStatus() == 2) {
                roleItem.statusText += "禁用";
            } else if (account.getAccountStatus() == 0) {
                roleItem.statusText += "离校";
            }

            roleItems.add(roleItem);
        }

        // A new RoleItem serves only as the comparator. Ordering uses String.compareTo on
        // schoolName, which is case-sensitive. Collections.sort is stable, so accounts from the
        // same school keep the order getAccounts gave them.
        Collections.sort(roleItems, new RoleItem());


        // Created after sorting, so rows appear in school order.
        RoleAdapter roleAdapter = new RoleAdapter();
        listView.setAdapter(roleAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RoleItem item = roleItems.get(position);
        // Matches RoleAdapter.isEnabled, so only rows that show an arrow open the detail page.
        if (item.roleType == 1) {
            Bundle arguments = new Bundle();
            arguments.putString(RolesActivity.KEY_NAME, item.displayName);
            arguments.putString(RolesActivity.KEY_SCHOOL, item.schoolName);
            arguments.putString(RolesActivity.KEY_CLASS, item.groupName);
            arguments.putString(RolesActivity.KEY_RELATION, item.relation);
            arguments.putInt(RolesActivity.KEY_ROLE_TYPE, item.roleType);
            arguments.putString(RolesActivity.KEY_ROLE_EMAIL, item.email);
            ((RolesActivity) mActivity).showRoleDetail(arguments);
        }
    }


    @Override
    public void onBackClick(View v) {
        mActivity.onBackPressed();
        mActivity.overridePendingTransition(R.anim.no_slide, R.anim.slide_left_exit);
    }

    @Override
    public void onNextClick(View v) {

    }

    @Override
    public void onLeftNextClick(View v) {

    }

    private static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView iconView;
        public ImageView arrowView;
        public TextView footerView;
    }

    /**
     * Acts both as a row model and, through compare, as the Comparator that sorts the rows. The
     * fields with no modifier are visible only inside the package.
     */
    public static class RoleItem implements Comparator {
        public String schoolName;
        public String displayName;
        public String email;
        public String relation = "";
        public int roleType;
        String groupName;
        String statusText = "";

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSchool((RoleItem) lhs, (RoleItem) rhs);
        }

        public int compareSchool(RoleItem lh, RoleItem rh) {
            return lh.schoolName.compareTo(rh.schoolName);
        }
    }

    private class RoleAdapter extends BaseAdapter {
        /**
         * Set up when the adapter is constructed, so the fragment must be attached at that point.
         * onActivityCreated, where the adapter is built, meets that condition.
         */
        private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        public RoleAdapter() {
        }

        @Override
        public int getCount() {
            return roleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return roleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is also the id, so ids follow the sorted order.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return roleItems.get(position).roleType == 1;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new row inflates the layout and caches its child views in a
            // ViewHolder tag, and a recycled row reuses that tag. Every view state below is
            // therefore set on both branches, to clear what the previous item left.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.aliedu20_me_big_icon_item, null);
                holder.titleView = ((TextView) convertView.findViewById(R.id.tv_text1));
                holder.subtitleView = ((TextView) convertView.findViewById(R.id.tv_text2));
                holder.footerView = ((TextView) convertView.findViewById(R.id.tv_text3));
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RoleItem item = roleItems.get(i);
            holder.titleView.setText(item.displayName);
            holder.subtitleView.setText(item.schoolName);
            ContactController.getInstance(getActivity()).displayPhoto(holder.iconView, item.email);

            if (item.roleType == 1) {
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.arrowView.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(item.statusText)) {
                holder.footerView.setText(item.statusText);
                holder.footerView.setVisibility(View.VISIBLE);
            } else {
                holder.footerView.setText("");
                holder.footerView.setVisibility(View.GONE);
            }

            // The last row hides its bottom divider. Every other row shows it, which also restores
            // the divider on a recycled row that was last before.
            if (i == roleItems.size() - 1) {
                convertView.findViewById(R.id.tv_bottom_line).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.tv_bottom_line).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Rounds dp times display density to the nearest pixel for non-negative input. For example, 10
     * dp at density 2.0 gives 20.5, truncated to 20, and 3 dp at density 1.5 gives 5.0, which is
     * 5.
     */
    public int dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = dp * metrics.density + 0.5f;
        return (int) px;
    }

}
