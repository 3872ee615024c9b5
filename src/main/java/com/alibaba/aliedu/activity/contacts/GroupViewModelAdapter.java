/*
 * Renders a list of GroupViewModel rows. Root rows are small section headers; other rows show an
 * avatar, a title and an arrow, and multi-select mode adds a checkbox to each row. A checkbox tap
 * changes select types in place on the adapter's items and recomputes the root row of the same
 * group type. It then asks ContactController to load the group's contacts, and each load callback
 * passes a ContactEntry list to the horizontal listener. Avatars load asynchronously and are
 * applied only if the row's ImageView still carries the same group mail tag. setHorizontalListener
 * must be called before any checkbox tap, because the load callbacks call it directly.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.andraskindler.quickscroll.Scrollable;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.util.ArrayList;
import java.util.List;

public class GroupViewModelAdapter extends BaseListAdapter<GroupViewModel> implements Scrollable{
    /**
     * Set only in the constructor; when true, every row shows a selection box with a click
     * handler.
     */
    private boolean multiSelect;
    /**
     * Combined with group type 2 to form the filter flag passed to each
     * loadGroupContactsWithMaster call.
     */
    private boolean enableFilter;
    /**
     * Passed unchanged as the last argument of each loadGroupContactsWithMaster call.
     */
    private boolean includeHidden;
    private ContactSelectListener selectListener;
    /**
     * Receives the shared results list each time a group's contacts finish loading.
     */
    private ContactHorizontalListener horizontalListener;
    /**
     * Only its height is read later; getView builds per-row params from it.
     */
    private RelativeLayout.LayoutParams dividerParams;
    private RelativeLayout.LayoutParams iconParams;

    /**
     * Obtained once in the constructor; used both for contact loads on checkbox taps and for
     * avatar fetches.
     */
    private ContactController contactController;

    public void setEnableFilter(boolean enableFilter){
        this.enableFilter = enableFilter;
    }
    public void setIncludeHidden(boolean includeHidden){
        this.includeHidden = includeHidden;
    }

    public void setSelectListener(ContactSelectListener listener) {
        selectListener = listener;
    }

    public void setHorizontalListener(ContactHorizontalListener listener) {
        horizontalListener = listener;
    }

    public interface ContactSelectListener {

        void onSelectionChanged();
    }

    public GroupViewModelAdapter(Activity context, List<GroupViewModel> items, boolean multiSelect) {
        super(context, items);
        contactController = ContactController.getInstance(context);
        this.multiSelect = multiSelect;

        // 1dp divider pinned to the row bottom. These params serve as a template; each row gets
        // its own params with its left margin set in getView.
        dividerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * Email.density));
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // 60dp square icon size; at density 3.0 this is 180px per side.
        int iconLength = (int) (60f * Email.density);
        iconParams = new RelativeLayout.LayoutParams(iconLength, iconLength);
    }

    /**
     * Caches a row's child views on the convertView tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {

        RelativeLayout background;

        ImageView selectionBox;

        ImageView icon;

        TextView title;

        ImageView nextArrow;

        View divider;

        TextView countView;
    }
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_compus_group_item, null);
            holder.background = (RelativeLayout) convertView.findViewById(R.id.item_bg);
            holder.selectionBox = (ImageView) convertView.findViewById(R.id.item_selection);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.nextArrow = (ImageView) convertView.findViewById(R.id.item_next);
            holder.divider = convertView.findViewById(R.id.line);
            holder.countView = (TextView) convertView.findViewById(R.id.item_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GroupViewModel group = items.get(position);
        if (multiSelect) {
            holder.countView.setText("");
            holder.selectionBox.setVisibility(View.VISIBLE);

            // A new listener is attached on every bind, so the closure always captures this bind's
            // position and group and replaces any listener left from a recycled row.
            holder.selectionBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh list per tap; each async callback appends one entry and passes the
                    // whole list again, so with several loads the listener sees a growing list
                    // once per load.
                    final ArrayList<ContactEntry> results = new ArrayList<ContactEntry>();
                    // 选择状态：3 全选，1 未选，2 部分选
                    int selectState = 0;
                    int index = 0; // 总数
                    int roleIndex = 0; // 根节点的位置
                    int selectCount = 0;
                    // Rows with show type 2 ignore taps. Show type 1 toggles every row sharing its
                    // group type; any other show type toggles only this row.
                    if (group.getGroupShowType() != 2) {
                        if(group.getGroupShowType() == 1){
                            // 反选
                            int reS;
                            // Fully selected (3) becomes unselected (1); any other state becomes
                            // fully selected.
                            if (group.getSelectType() == 3) {
                                reS = 1;
                            } else {
                                reS = 3;
                            }
                            // index counts every item visited, across all group types, so
                            // withoutIndex is the 1-based list position and memberCount gets the
                            // 0-based one; the third item gives index 3 and memberCount 2.
                            for (GroupViewModel item : items) {
                                index ++;
                                if(item.getGroupType() == group.getGroupType()){
                                    item.setSelectType(reS);
                                    // Rows with show type 1 get the new state but start no load;
                                    // only the other rows of the group type fetch contacts.
                                    if(item.getGroupShowType() != 1){
                                        // Copied into finals so the anonymous callback can capture
                                        // this iteration's values.
                                        final int selectType = reS;
                                        final int withoutIndex = index;
                                        //获取单一组的数据
                                        contactController.loadGroupContactsWithMaster(item.getId(),
                                                new ContactControllerCallback(){
                                                    public void loadContactByGroup(ArrayList<ContactViewModel> models) {
                                                        super.loadContactByGroup(models);
                                                        ContactEntry entry = new ContactEntry(2,
                                                                models.size(), item.getGroupMail());
                                                        entry.setGroupType(selectType);
                                                        entry.setMemberCount(withoutIndex - 1);
                                                        results.add(entry);
                                                        horizontalListener.onContactsLoaded(results);
                                                    };
                                                }, (enableFilter && item.getGroupType()==2), false, includeHidden);
                                    }
                                }
                            }
                            // Runs right after the loads are requested, before any callback
                            // arrives, so the checkboxes redraw at once from the new select types.
                            notifyDataSetChanged();
                        }else{
                            if (group.getSelectType() == 3) {
                                items.get(position).setSelectType(1);
                                // Counts non-root rows of this group type (index) and how many are
                                // now unselected (selectCount), and records the root's position;
                                // with several roots the last one wins, and with none roleIndex
                                // stays 0.
                                for (int i = 0; i < items.size(); i++) {
                                    if(items.get(i).getGroupType() == group.getGroupType()){
                                    	if(items.get(i).isRoot()){
                                    		roleIndex = i;
                                    	} else{
                                    		index ++;
                                    		if(items.get(i).getSelectType() == 1){
                                    			selectCount ++;
                                    		}
                                    	}
                                    }
                                }
                                // With 4 non-root siblings, all 4 unselected sets the root to 1; 3
                                // of 4 unselected sets it to partial (2).
                                if(index == selectCount){
                                	items.get(roleIndex).setSelectType(1);
                                } else{
                                	items.get(roleIndex).setSelectType(2);
                                }
                                selectState = 1;
                            } else if (group.getSelectType() == 1 || group.getSelectType() == 2) {
                            	items.get(position).setSelectType(3);
                            	// Same scan as above, but it counts rows that are now fully
                            	// selected.
                            	for (int i = 0; i < items.size(); i++) {
                                    if(items.get(i).getGroupType() == group.getGroupType()){
                                    	if(items.get(i).isRoot()){
                                    		roleIndex = i;
                                    	} else{
                                    		index ++;
                                    		if(items.get(i).getSelectType() == 3){
                                    			selectCount ++;
                                    		}
                                    	}
                                    }
                            	}
                            	// With 5 siblings all at 3, the root becomes 3; with 2 of 5 at 3,
                            	// it becomes 2.
                            	if(index == selectCount){
                                	items.get(roleIndex).setSelectType(3);
                            	} else{
                                	items.get(roleIndex).setSelectType(2);
                            	}
                            	selectState = 3;
                            }
                            // selectState stays 0 when the select type was none of 1, 2 or 3, and
                            // that 0 is what the entry receives.
                            final int selectType = selectState;
                            contactController.loadGroupContactsWithMaster(group.getId(),
                                    new ContactControllerCallback(){
                                public void loadContactByGroup(ArrayList<ContactViewModel> models) {
                                    super.loadContactByGroup(models);
                                    ContactEntry entry = new ContactEntry(2,
                                            models.size(), group.getGroupMail());
                                    entry.setGroupType(selectType);
                                    // position is 0-based, which matches the withoutIndex - 1 used
                                    // in the group-wide branch.
                                    entry.setMemberCount(position);
                                    results.add(entry);
                                    horizontalListener.onContactsLoaded(results);
                                };
                            }, (enableFilter && group.getGroupType()==2), false, includeHidden);
                            //绘制整个列表的全选或反选
                            notifyDataSetChanged();
                        }
                    }
                }
            });

        } else {
            holder.selectionBox.setVisibility(View.GONE);
        }

        if(group!=null){
            // Despite its name, this value becomes the divider's left inset, not a bottom margin.
            int bottomMargin = 0;
            // The divider is inset 12dp between two consecutive non-root rows and under the last
            // row; otherwise it spans the full width, as above a section header.
            if(position < items.size() - 1){
                GroupViewModel next = items.get(position + 1);
                if(!next.isRoot() && !group.isRoot()){
                    bottomMargin = (int) (12 * Email.density);
                }
            } else {
                bottomMargin = (int) (12 * Email.density);
            }
            // Fresh params on each bind keep one row's inset from leaking into another row through
            // a shared object.
            RelativeLayout.LayoutParams rowDividerParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dividerParams.height);
            rowDividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rowDividerParams.setMargins(bottomMargin, 0, 0, 0);
            holder.divider.setLayoutParams(rowDividerParams);
            holder.title.setText(group.getTitle());
            // At density 2.0 these come to 6, 4, 24, 30 and 32px.
            int smallP = (int) (3 * Email.density);
            int normalP = (int)(2 * Email.density);
            int mediumP = (int)(12 * Email.density);
            int boundP = (int)(15 * Email.density);
            int largeLeft = (int) (16 * Email.density);
            // Non-root rows get the larger title, an arrow and an avatar; root rows are styled as
            // compact headers without an icon or an arrow.
            if (!group.isRoot()) {
                if (multiSelect) {
                    holder.selectionBox.setPadding(boundP, mediumP, boundP, mediumP);
                }
                holder.nextArrow.setVisibility(View.VISIBLE);
                holder.background.setBackgroundResource(R.drawable.edu_list_item_selected);

                // Show type 2 rows never load an avatar.
                if(group.getGroupShowType() == 2){
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    // The tag is written before the async request; the callback compares against
                    // it to detect that the row was rebound.
                    holder.icon.setTag(group.getGroupMail());

                    final ViewHolder holderRef = holder;

                    contactController.getGroupAvatarByEmail(group.getGroupMail(), new OnBitmapLoadedListener() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap) {
                            // Posting through runOnUiThread keeps the ImageView update on the UI
                            // thread, whichever thread delivers the bitmap.
                            activity.runOnUiThread(new Runnable(){
                               public void run() {
                                   // If the recycled row now shows another group, the late bitmap
                                   // is dropped.
                                   if(group.getGroupMail().equals((String)holderRef.icon.getTag())){
                                       holderRef.icon.setImageBitmap(bitmap);
                                   }
                               }
                            });
                        }
                    }, false);
                }

                holder.title.setTextSize(16);
                holder.title.setTextColor(activity.getResources().getColor(R.color.alm_location_title));
                holder.title.setPadding(0, largeLeft, largeLeft, largeLeft);
            } else {
                holder.background.setBackgroundResource(R.color.edu_list_item_bg_hover);
                holder.title.setTextSize(12);
                holder.title.setTextColor(activity.getResources().getColor(R.color.edu_small_light));
                holder.title.setPadding(smallP, smallP, smallP, smallP);
                holder.icon.setVisibility(View.GONE);
                if (multiSelect) {
                    holder.selectionBox.setPadding(boundP, mediumP, normalP, mediumP);
                }
                holder.nextArrow.setVisibility(View.GONE);
                holder.countView.setVisibility(View.GONE);
            }

            // Any select type other than 1, 2 or 3 leaves the checkbox image as it was.
            if(group.getSelectType() == 3){
                holder.selectionBox.setImageResource(R.drawable.check_box_all);
            } else if(group.getSelectType() == 1){
                holder.selectionBox.setImageResource(R.drawable.check_box_null);
            }else if(group.getSelectType() == 2){
                holder.selectionBox.setImageResource(R.drawable.check_box_partial);
            }

        }

        return convertView;
    }

	/**
	 * The child position is returned unchanged; groupposition is ignored.
	 */
	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		return childposition;
	}

	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		// The fast-scroll label is the indicator of the item at that position.
		return items.get(childposition).getIndicator();
	}
}
