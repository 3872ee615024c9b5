/*
 * Renders mixed search results and chooses each row's look from the item's numeric type. Type 3
 * items are section headers that show a label on the edu_list_item_bg_hover color. Every other
 * type shows a title and an icon. Contact rows of types 1 and 4 load a photo by email through
 * ContactController, and group rows of type 2 pick a class or group icon from the group type.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.SearchViewModel;

import java.util.List;

/**
 * 搜索内容返回的list
 */
public class SearchResultAdapter extends BaseListAdapter<SearchViewModel> {

    private ContactController contactController;

    public SearchResultAdapter(Activity activity, List<SearchViewModel> items) {
        super(activity, items);
        contactController = ContactController.getInstance(this.activity);
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {

        SearchResultViewHolder holder;

        if (view == null) {

            holder = new SearchResultViewHolder();

            view = activity.getLayoutInflater().inflate(R.layout.edu_search_list_item, null);

            holder.icon = (ImageView) view.findViewById(R.id.item_icon);

            holder.title = (TextView) view.findViewById(R.id.item_title);

            holder.container = (RelativeLayout) view.findViewById(R.id.item_container);

            holder.groupTypeText = (TextView) view.findViewById(R.id.group_type);

            holder.groupContainer = (RelativeLayout) view.findViewById(R.id.item_group);
            holder.background = (RelativeLayout)view.findViewById(R.id.bg);
            view.setTag(holder);

        } else {

            holder = (SearchResultViewHolder) view.getTag();
        }

        SearchViewModel item = items.get(position);

        if (item != null) {

            // Header rows replace the background and hide the normal row block. The else branch
            // restores the selector background, which is needed because row views are recycled
            // between headers and results.
            if (item.getType() == 3) {
                holder.background.setBackgroundColor(activity.getResources().getColor(R.color.edu_list_item_bg_hover));
                holder.container.setVisibility(View.GONE);
                holder.groupContainer.setVisibility(View.VISIBLE);

                holder.groupTypeText.setText(item.getDisplayName());
            } else {
                holder.background.setBackgroundResource(R.drawable.edu_list_item_selected);
                holder.container.setVisibility(View.VISIBLE);

                holder.groupContainer.setVisibility(View.GONE);

                holder.title.setText(item.getDisplayName());

                // Types 1 and 4 make the same photo call; the two branches differ only in the type
                // they match.
                if (item.getType() == 1) {

                    contactController.displayPhotoWithAnimation(holder.icon, item.getEmail(), 40, -1);

                } else if (item.getType() == 2) {
                    // Group type 2 maps to the class icon, and types 1 and 4 map to the group
                    // icon; other group types set no icon here.
                    if (item.getGroupType() == 2) {
                        holder.icon.setImageResource(R.drawable.contact_class);
                    } else if (item.getGroupType() == 1
                            || item.getGroupType() == 4) {

                        holder.icon.setImageResource(R.drawable.contact_group);
                    }
                } else if (item.getType() == 4) {
                    contactController.displayPhotoWithAnimation(holder.icon, item.getEmail(), 40, -1);
                }
            }

        }

        return view;
    }

    /**
     * Caches each row's child views on the row's tag.
     */
    class SearchResultViewHolder {
        private ImageView icon;
        private TextView title;
        private RelativeLayout container;
        private RelativeLayout groupContainer;
        private TextView groupTypeText;
        private RelativeLayout background;
    }
}
