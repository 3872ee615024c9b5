package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.modle.ModelManager;

import java.util.List;

/**
 * 身份切换adapter
 */
public class AccountRoleAdapter extends BaseListAdapter<Account> {

    /**
     * Recomputed from the previous row on every getView call, so it carries no state between rows.
     */
    private String lastSchoolName = "";
    private Account currentAccount;
    private RelativeLayout.LayoutParams dividerParams;
    private ContactController contactController;

    public AccountRoleAdapter(Activity activity, List<Account> accounts) {
        super(activity, accounts);
        contactController = ContactController.getInstance(activity);
        // The divider is 1dp tall, converted with Email.density (density 2.0 gives 2 px). It is
        // pinned to the bottom of the row.
        dividerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (1.0f * Email.density));
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Read once at construction, so a later account switch shows only in a newly built
        // adapter.
        currentAccount = ContactsAccountManager.getCurrentAccount(activity);
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {

        AccountRoleViewHolder holder;

        if (view == null) {

            holder = new AccountRoleViewHolder();

            view = LayoutInflater.from(activity).inflate(
                    R.layout.edu_account_role_item, null);

            holder.titleContainer = (RelativeLayout) view
                    .findViewById(R.id.title_container);

            holder.titleName = (TextView) view.findViewById(R.id.title_name);

            holder.centerContainer = (LinearLayout) view
                    .findViewById(R.id.center_container);

            holder.roleHeadIcon = (ImageView) view
                    .findViewById(R.id.edu_role_head_icon);

            holder.roleName = (TextView) view.findViewById(R.id.edu_role_name);

            holder.ruleStatus = (TextView) view
                    .findViewById(R.id.edu_rule_status);

            holder.usingStatus = (ImageView) view
                    .findViewById(R.id.edu_role_using_status);

            holder.line = view.findViewById(R.id.line);

            holder.unreadFlagView = view.findViewById(R.id.unread_flag_view);

            view.setTag(holder);
        } else {
            holder = (AccountRoleViewHolder) view.getTag();
        }

        Account account = items.get(position);

        if (account != null) {

            if (Email.debugMode) {
                Log.v("AccountRoleAdapter", "account role item email="
                        + account.getAccountName() + " accountName="
                        + account.getAccountDisplayName());
            }

            // The first row compares against an empty string, so its header shows unless its own
            // school name is empty.
            if (position == 0) {
                lastSchoolName = "";
            } else {
                lastSchoolName = items.get(position - 1).getSchoolName();
            }

            Log.v("schoolname", "schoolname=" + lastSchoolName + " postion="
                    + position);

            // A null school name on the previous row hides this row's header, whatever its own
            // name is.
            if (lastSchoolName == null
                    || lastSchoolName.equals(account.getSchoolName())) {
                Log.v("schoolname", "schoolname null =" + lastSchoolName
                        + " postion=" + position);

                holder.titleContainer.setVisibility(View.GONE);
                // The title is cleared so a recycled row does not keep the previous row's school
                // name.
                holder.titleName.setText("");
            } else {
                Log.v("schoolname",
                        "schoolname not null =" + account.getSchoolName()
                                + " postion=" + position);
                holder.titleContainer.setVisibility(View.VISIBLE);
                holder.titleName.setText(account.getSchoolName());
            }

            int leftPadding = 0;
            // 56dp indent in pixels, for example 168 px at density 3.0.
            int vindent = (int) (56.0f * Email.density);

            // The divider is indented only when the next row has the same non-empty school name.
            // At the end of a school group, on the last row, or when either name is empty, it runs
            // full width.
            if (position < items.size() - 1) {
                Account nextAccount = items.get(position + 1);

                if (nextAccount != null) {
                    if (account != null
                            && !TextUtils.isEmpty(nextAccount.getSchoolName())
                            && !TextUtils.isEmpty(account.getSchoolName())) {
                        if (nextAccount.getSchoolName().equals(
                                account.getSchoolName())) {
                            leftPadding = vindent;
                        } else {
                            leftPadding = 0;
                        }
                    }
                }
            }
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                    dividerParams.width, dividerParams.height);
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lineParams.setMargins(leftPadding, 0, 0, 0);
            holder.line.setLayoutParams(lineParams);

            contactController.displayPhoto(holder.roleHeadIcon,
                    currentAccount.getAccountName());

            holder.roleName.setText(account.getAccountDisplayName());

            // 毕业、禁用的账户设置相应的文字
            if (account.getAccountStatus() == 0) {

                holder.ruleStatus.setText(activity
                        .getString(R.string.edu_role_status_graduate));

            } else if (account.getAccountStatus() == 2) {

                holder.ruleStatus.setText(activity
                        .getString(R.string.edu_role_status_disabled));
            } else {

                // Statuses other than 0 and 2 clear the text so a recycled row does not show a
                // stale status.
                holder.ruleStatus.setText("");

            }
            // 当前正在使用的身份显示标识

            if (account.isUsingStatus()) {
                holder.usingStatus.setVisibility(View.VISIBLE);
            } else {
                holder.usingStatus.setVisibility(View.GONE);
            }

            // The unread dot combines unread conversations and unread notices for this role. Both
            // counts are queried on every bind.
            int conversationCount = ModelManager.getInstance(activity)
                    .getConversationModel()
                    .getUnreadCountByRole(account.getAccountName());
            int noticeCount = ModelManager.getInstance(activity)
                    .getNotificationModel()
                    .getUnreadNoticeCountByRole(account.getAccountName());
            boolean hasUnread = conversationCount + noticeCount > 0;
            holder.unreadFlagView.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    static class AccountRoleViewHolder {

        RelativeLayout titleContainer;
        TextView titleName;
        LinearLayout centerContainer;
        ImageView roleHeadIcon;
        TextView roleName;
        TextView ruleStatus;
        ImageView usingStatus;
        View line;
        View unreadFlagView;

    }
}
