/*
 * Renders contact directory rows, where each ContactViewModel is either a custom group or a
 * person. Group rows get a forward arrow and a full-width divider. Person rows get a photo loaded
 * through ContactController and a divider indented past the avatar. With showCheckBox on, rows
 * also show the class name and a check box that follows the selection, and when the adapter is
 * selectable, selected rows show a removal tip. The Scrollable methods feed a quick-scroll bar
 * from each item's indicator string.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.UserType;
import com.andraskindler.quickscroll.Scrollable;

import java.util.ArrayList;

/**
 * 通讯录父列表adapter
 */
public class ContactListAdapter extends BaseListAdapter<ContactViewModel> implements Scrollable {

    private ContactController contactController;
    /**
     * Changed from outside after construction; getView reads it on every bind, so a change shows
     * only when rows are bound again.
     */
    private boolean selectable;
    /**
     * Template LayoutParams for the row dividers. applyIndent gives each divider its own copy with
     * its own margins.
     */
    RelativeLayout.LayoutParams dividerParams;
    /**
     * Fixed at construction, since there is no setter.
     */
    private boolean showCheckBox;

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public ContactListAdapter(Activity activity, ArrayList<ContactViewModel> items) {
        this(activity, items, false);
    }

    public ContactListAdapter(Activity activity, ArrayList<ContactViewModel> items, boolean showCheckBox) {
        super(activity, items);
        contactController = ContactController.getInstance(activity);
        this.showCheckBox = showCheckBox;
        // The height is one dp in pixels, truncated: density 1.5 gives (int)1.5 = 1 px, and
        // density 3 gives 3 px.
        dividerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (1.0f * Email.density));
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {

        ContactListViewHolder holder;

        // Rows are recycled, so the holder finds the child views once per inflated row, and every
        // bind below must set each visibility explicitly in both branches.
        if (view == null) {

            holder = new ContactListViewHolder();

            view = activity.getLayoutInflater().inflate(R.layout.edu_contact_list_item, null);

            holder.icon = (ImageView) view.findViewById(R.id.item_icon);

            holder.title = (TextView) view.findViewById(R.id.item_title);

            holder.titleTip = (TextView) view.findViewById(R.id.item_title_tip);

            holder.selectionIcon = (ImageView) view.findViewById(R.id.item_selection);

            holder.divider = view.findViewById(R.id.line);

            holder.nextIcon = (ImageView) view.findViewById(R.id.next_icon);

            holder.removeTip = (TextView) view.findViewById(R.id.remove_tip);

            view.setTag(holder);

        } else {
            holder = (ContactListViewHolder) view.getTag();
        }

        // getCount returns 0 for a null list, so this line runs only when items is present.
        ContactViewModel item = items.get(position);

        if (item != null) {

            holder.title.setText(item.getDisplayName());

            // 自定义组
            if (item.getUserType() == UserType.TYPE_GROUP) {

                holder.icon.setImageResource(R.drawable.edu_group_custom);

                // 不显示自定义分组的icon
                holder.icon.setVisibility(View.GONE);

                holder.nextIcon.setVisibility(View.VISIBLE);

                applyIndent(position, item, holder.divider, 0);

            } else {

                holder.nextIcon.setVisibility(View.GONE);

                holder.icon.setVisibility(View.VISIBLE);

                contactController.displayPhotoWithAnimation(holder.icon, item.getEmail(), 40, -1);

                // Person rows indent the divider by 62 dp so the line starts after the avatar;
                // group rows pass 0, so the line spans the whole row.
                applyIndent(position, item, holder.divider, 62);

            }

            if (showCheckBox) {
                holder.titleTip.setVisibility(View.VISIBLE);
                holder.titleTip.setText(item.getClassName());

                holder.selectionIcon.setVisibility(View.VISIBLE);

                holder.selectionIcon.setImageResource(item.isSelected() ? R.drawable.check_box_all
                        : R.drawable.check_box_null);

                // A selected item marked as forced shows the disabled box, replacing the checked
                // image set just above.
                if (item.isSelected() && item.isForce()) {
                    holder.selectionIcon.setImageResource(R.drawable.check_box_disabled);
                }

            } else {
                holder.titleTip.setVisibility(View.GONE);
                holder.selectionIcon.setVisibility(View.GONE);
            }

            // This does not depend on showCheckBox: the removal tip follows only selectable and
            // the item's selection.
            if (isSelectable() && item.isSelected()) {
                holder.removeTip.setVisibility(View.VISIBLE);
            } else {
                holder.removeTip.setVisibility(View.GONE);
            }

        }

        return view;
    }

    /**
     * Builds new LayoutParams from the template's width and height and sets the left margin to
     * avatarSize times density, truncated; at density 2, an avatarSize of 62 gives 124 px. The
     * position and item arguments are not read.
     */
    private void applyIndent(int position, ContactViewModel item, View view, int avatarSize) {
        final int leftPadding;
        final int vindent;
        vindent = (int) (avatarSize * Email.density);
        leftPadding = vindent;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                dividerParams.width, dividerParams.height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(leftPadding, 0, 0, 0);
        view.setLayoutParams(params);
    }

    @Override
    public String getIndicatorForPosition(int childposition, int groupposition) {

        // The item's own indicator string is the label the quick-scroll bar shows for this
        // position.
        return items.get(childposition).getIndicator();
    }

    @Override
    public int getScrollPosition(int childposition, int groupposition) {

        // The list is flat, so the group position is ignored and the child position is the scroll
        // target.
        return childposition;
    }

    /**
     * Caches the child views of an inflated row on that row's tag.
     */
    class ContactListViewHolder {
        private ImageView icon;
        private ImageView selectionIcon;
        private TextView title;
        private TextView titleTip;
        private View divider;
        private ImageView nextIcon;
        private TextView removeTip;
    }
}
