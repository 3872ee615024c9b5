/*
 * Renders each RoleNameModel in the inherited item list as a row showing the role name and a
 * selection mark that is visible only when the model reports it is selected. Each row is inflated
 * once and reused through a ViewHolder stored as the view's tag, so recycled rows skip the
 * findViewById lookups.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.model.RoleNameModel;

public class RoleNameAdapter extends BaseListAdapter<RoleNameModel> {

    public RoleNameAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_role_name_change_item, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.role_name);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.role_select);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        RoleNameModel model = items.get(position);
        // A null entry leaves a recycled row showing the text and icon state of the item it last
        // displayed.
        if (model != null) {
            holder.nameText.setText(model.getRoleName());
            // GONE rather than INVISIBLE, so an unselected row gives the icon no space.
            holder.selectIcon.setVisibility(model.isSelect() ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        private TextView nameText;
        private ImageView selectIcon;
    }
}
