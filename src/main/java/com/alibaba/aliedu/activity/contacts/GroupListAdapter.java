/*
 * Renders a flat list in which root items are header rows for a school or group category, and the
 * other items are group entries that follow a header. Each row inflates one layout that holds both
 * a header block and a group block; getView shows one block and hides the other. Header rows also
 * set a spacer text whose label and height depend on position and title. Group rows hide their
 * bottom divider before a header or at the end of the list. replaceItems swaps the contents in
 * place and refreshes the list.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.GroupViewModel;

import java.util.List;

/**
 * 群组列表
 */
public class GroupListAdapter extends BaseListAdapter<GroupViewModel> {

	
	private ContactController contactController;
	
	public GroupListAdapter(Activity activity, List<GroupViewModel> items){
		super(activity, items);
		contactController = ContactController.getInstance(activity);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup group) {
		
		GroupListViewHolder holder;
		
		if(view == null){
			holder = new GroupListViewHolder();
			
			view = LayoutInflater.from(activity).inflate(
					R.layout.edu_domain_group_item, null);
			
			holder.rootContainer = (RelativeLayout) view.findViewById(R.id.domain_top);
		
			holder.groupItem = (RelativeLayout) view.findViewById(R.id.group_item);
			
			holder.container = (RelativeLayout)view.findViewById(R.id.container);
			
			holder.domainIcon = (ImageView) view.findViewById(R.id.domain_icon);
			
			holder.classIcon = (ImageView) view.findViewById(R.id.domain_class);
		
			holder.schoolName = (TextView) view.findViewById(R.id.school_name);
			
			holder.groupName = (TextView) view.findViewById(R.id.group_name);
			
			holder.lastItemDivider = view.findViewById(R.id.group_list_last);

            holder.lineSplit = (TextView)view.findViewById(R.id.line_split);

			holder.nextIcon = (ImageView) view.findViewById(R.id.domain_next);

			view.setTag(holder);
			
		}else{
			holder = (GroupListViewHolder) view.getTag();
		}
		
		
		GroupViewModel item = items.get(position);
		
		if(item != null){

			// Root rows show the header block, and each branch sets both blocks' visibility
			// because rows are recycled.
			if(item.isRoot()){
				
				holder.rootContainer.setVisibility(View.VISIBLE);
				
				holder.groupItem.setVisibility(View.GONE);
				
				holder.schoolName.setText(item.getTitle());
				
				// The title text picks the icon: "我的群组" gets the group icon, and any other header
				// gets the school icon.
				if(item.getTitle().equals("我的群组")){
					
					holder.domainIcon.setImageResource(R.drawable.contact_group);
					
				}else{
					
					holder.domainIcon.setImageResource(R.drawable.contact_school);
					
				}

                // The arrow is hidden only when the domain has no enabled account and the show
                // type is neither 2 nor 3. For example, type 1 with no enabled account hides it,
                // while type 3 always shows it.
                if(!contactController.hasEnabledAccountInDomain(item.getDomainId()) &&
                        item.getGroupShowType() != 3 && item.getGroupShowType() != 2
                        ) {

                    // 域内无可用账户时隐藏下一级图标
                    view.setBackgroundResource(R.color.white);
					holder.schoolName.setTextColor(activity.getResources().getColor(R.color.edu_font_weight));
					holder.nextIcon.setVisibility(View.GONE);
                }else{
					holder.schoolName.setTextColor(activity.getResources().getColor(R.color.edu_font_weight));
					holder.nextIcon.setVisibility(View.VISIBLE);
					view.setBackgroundResource(R.drawable.edu_list_item_selected);
				}

                // The first row gets the "学校/班级组" label at 22 dp unless its title is "我的群组" or
                // "最近联系人". A "最近联系人" header gets its own label at 22 dp and hides its container.
                // Any other header gets a blank 16 dp spacer.
                if(position == 0 && !item.getTitle().equals("我的群组") && !item.getTitle().equals("最近联系人")){
                    holder.lineSplit.setText("学校/班级组");
                    holder.lineSplit.setHeight((int)dipToPx(activity, 22f));
					holder.container.setVisibility(View.VISIBLE);
                }else if(item.getTitle().equals("最近联系人")){
                    holder.lineSplit.setText("最近联系人");
                    holder.lineSplit.setHeight((int)dipToPx(activity, 22f));
					holder.container.setVisibility(View.GONE);
                 }else {
                    holder.lineSplit.setHeight((int)dipToPx(activity, 16f));
                    holder.lineSplit.setText("");
					holder.container.setVisibility(View.VISIBLE);
				 }

				
			}else{

                // Group rows always get the blank 16 dp spacer, which clears any label left from a
                // recycled header row.
                holder.lineSplit.setHeight((int)dipToPx(activity, 16f));
                holder.lineSplit.setText("");

				holder.rootContainer.setVisibility(View.GONE);
				
				holder.groupItem.setVisibility(View.VISIBLE);
				
				holder.groupName.setText(item.getTitle());
				
				if (item.getTitle().equals("公众号")) {

					holder.classIcon.setImageResource(R.drawable.contact_feed);

				} else {
					// 判断是否得群组
					if (item.getGroupShowType() == 4) {
						
						ContactController.getInstance(activity).displayPhoto(holder.classIcon, item.getGroupMail());

					} else {
						holder.classIcon.setImageResource(R.drawable.contact_class);
					}
				}

				// With 5 items, positions 0 to 3 check the next item and hide the divider when it
				// is a header; position 4 is the last row and always hides it.
				if(position < items.size()-1 ){
					GroupViewModel nextItem = items.get(position+1);
					if(nextItem != null && nextItem.isRoot()){
						holder.lastItemDivider.setVisibility(View.GONE);
					}else{
						holder.lastItemDivider.setVisibility(View.VISIBLE);
					}
				}else if(position == items.size()-1){

                    holder.lastItemDivider.setVisibility(View.GONE);

				}
			}
		}
		
		return view;
	}

	/**
	 * Does nothing when items is null. Otherwise it clears and refills the same list object, so a
	 * list passed to the constructor changes too, and then it notifies the list view.
	 */
	public void replaceItems(List<GroupViewModel> data){

		if(items != null){
			items.clear();

			if(data != null){
				items.addAll(data);
			}
			
			notifyDataSetChanged();
		}
	}

    /**
     * Converts dp to pixels with the display density; at density 2, 22 dp gives 44.0, which
     * callers cast to int.
     */
    public static float dipToPx(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }
	
	class GroupListViewHolder{
		RelativeLayout rootContainer;
		RelativeLayout groupItem;
		RelativeLayout container;
		ImageView domainIcon;
		ImageView classIcon;
		TextView schoolName;
		TextView groupName;
		TextView lineSplit;
		View lastItemDivider;
		ImageView nextIcon;
	}
}
