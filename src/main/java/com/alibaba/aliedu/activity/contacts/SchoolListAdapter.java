/*
 * Lists accounts as school rows, each showing the account's school name beside the same fixed
 * school icon. Rows are recycled through a holder stored on the view's tag, so the name and icon
 * are set again on every bind.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.model.Account;

import java.util.List;

/**
 * 学校列表 adapter
 */
public class SchoolListAdapter extends BaseListAdapter<Account> {

    public SchoolListAdapter(Activity activity, List<Account> items) {
        super(activity,items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SchoolListViewHolder holder;

        if(convertView == null){

            holder = new SchoolListViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_domain_item, null);

            holder.title = (TextView)convertView.findViewById(R.id.title_name);

            holder.icon = (ImageView)convertView.findViewById(R.id.icon);

            convertView.setTag(holder);


        }else{

            holder = (SchoolListViewHolder) convertView.getTag();

        }

        // getCount returns 0 for a null list, so items is present whenever this line runs.
        Account item = items.get(position);

        if(item != null ){

            holder.icon.setImageResource(R.drawable.contact_school);
            holder.title.setText(item.getSchoolName());
        }

        return convertView;
    }

    /**
     * Static, so the holders hold no reference to the adapter.
     */
    static class SchoolListViewHolder{
        TextView title;
        ImageView icon;
    }
}
