package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.common.AvatarBitmapFactory;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.util.List;

/**
 * 水平显示的
 */
public class HorizontalContactAdapter extends BaseListAdapter<ContactEntry> {

    private ContactController contactController;


    class HorizontalContactViewHolder {
        ImageView photo;
        ImageView countBadge;
    }

    public HorizontalContactAdapter(Activity activity, List<ContactEntry> items) {
        super(activity, items);
        contactController = ContactController.getInstance(activity);
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {

        HorizontalContactViewHolder holder;

        if (view == null) {
            holder = new HorizontalContactViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.edu_contact_horizontal_item, null);
            holder.photo = (ImageView) view.findViewById(R.id.photo);
            holder.countBadge = (ImageView) view.findViewById(R.id.count);
            view.setTag(holder);
        } else {
            holder = (HorizontalContactViewHolder) view.getTag();
        }

        final ContactEntry entry = items.get(position);

        if (entry != null) {

            // The name is stored as a tag so the asynchronous avatar callback can tell whether
            // this view now shows another entry.
            holder.photo.setTag(entry.getName());
            if (entry.getType() == ContactEntry.TYPE_GROUP) {

                final HorizontalContactViewHolder capturedHolder = holder;
                contactController.getGroupAvatarByEmail(entry.getName(), new OnBitmapLoadedListener() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {

                        // A bitmap that arrives after the view was recycled for another name is
                        // dropped.
                        if (bitmap != null && ((String) capturedHolder.photo.getTag()).equals(entry.getName())) {
                            capturedHolder.photo.setImageBitmap(bitmap);
                        }
                    }
                }, false);

                holder.countBadge.setVisibility(View.VISIBLE);
                // The badge is 18dp, for example 36 px at density 2.0. It shows the entry's count.
                holder.countBadge.setImageBitmap(AvatarBitmapFactory.createUnreadBadge(activity, entry
                        .getCount(), (int) (18.0f * Email.density)));

            } else {
                // Single-chat entries load their photo directly by name.
                contactController.displayPhoto(holder.photo, entry.getName());
            }
        }

        return view;
    }
}
