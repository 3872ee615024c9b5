/*
 * Shows a group's members as photo cells. Special add and remove entries show invite and remove
 * icons instead of a photo. The member whose server id matches selectedServerId gets a tip icon,
 * and titles are always hidden.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.ContactViewModel;

import java.util.List;

/**
 * 群组内的通讯录列表 adapter
 *
 */
public class GroupContactAdapter extends BaseListAdapter<ContactViewModel> {
    /**
     * Set from the groupAdmin constructor argument.
     */
    private boolean selectable;
    /**
     * When this is null, no cell shows the tip icon.
     */
    private String selectedServerId;
    private ContactController contactController;

    public GroupContactAdapter(Activity activity, List<ContactViewModel> items,
                               boolean groupAdmin, String selectedServerId) {
        super(activity, items);
        this.selectable = groupAdmin;
        this.selectedServerId = selectedServerId;
        contactController = ContactController.getInstance(activity);
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {
        GroupContactViewHolder holder = null;

        if (view == null) {
            holder = new GroupContactViewHolder();

            view = activity
                    .getLayoutInflater()
                    .inflate(R.layout.edu_group_contact_list_item, null);

            holder.icon = (ImageView) view.findViewById(R.id.item_icon);

            holder.title = (TextView) view.findViewById(R.id.item_title);

            holder.tipIcon = (ImageView) view
                    .findViewById(R.id.item_title_tip);

            view.setTag(holder);
        } else {
            holder = (GroupContactViewHolder) view.getTag();
        }

        ContactViewModel item = items.get(position);

        if (item != null) {
            // Both views are reset first because the cell may be recycled from an item that showed
            // them.
            holder.title.setVisibility(View.GONE);
            holder.tipIcon.setVisibility(View.GONE);
            // isAdd is checked before isRemove, so an item flagged as both shows the invite icon.
            if(item.isAdd()){
                holder.icon.setImageResource(R.drawable.edu_group_chat_invite_selected);
            }else if(item.isRemove()){
                holder.icon.setImageResource(R.drawable.edu_group_chat_remove_selected);
            }else {
                contactController.displayPhotoWithAnimation(holder.icon,
                        item.getEmail(), 60, -1);

                // The tip shows only when selectedServerId is non-null and equals the item's
                // server id; two nulls do not count as a match. For example, "a" and "a" show the
                // tip, while null and null hide it.
                if (selectedServerId == null && item.getServerId() == null) {
                    holder.tipIcon.setVisibility(View.GONE);
                } else {
                    if (selectedServerId != null && selectedServerId.equals(item.getServerId())) {
                        holder.tipIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.tipIcon.setVisibility(View.GONE);
                    }
                }
            }


        }

        return view;
    }

    /**
     * Caches the cell's title, photo and tip views on the cell's tag.
     */
    class GroupContactViewHolder {
        TextView title;
        ImageView icon;
        ImageView tipIcon;
    }
}
