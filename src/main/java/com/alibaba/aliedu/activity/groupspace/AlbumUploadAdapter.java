/*
 * Binds each PickedPhoto to a one-image item view, reusing recycled views through a holder kept in
 * the view's tag. A selected item shows the fixed edu_album_photo_add drawable in place of its
 * picture. Any other item loads its image from its URI path through ContactController.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.BaseListAdapter;
import com.alibaba.aliedu.contacts.controller.ContactController;

import java.util.List;

public class AlbumUploadAdapter extends BaseListAdapter<PickedPhoto> {

    public AlbumUploadAdapter(Activity activity, List<PickedPhoto> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder = null;
        if (null == convertView) {
            holder = new AlbumViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_album_upload_item, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageItem);
            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }

        // A null entry skips binding, so a recycled view keeps whatever image it showed before.
        final PickedPhoto photoItem = items.get(position);
        if (null != photoItem) {
            // Selected items show the static drawable rather than the photo. Unselected ones load
            // the picture from the URI's file path, with 103 passed as the size argument.
            if (photoItem.getSelected()) {
                holder.imageView.setImageResource(R.drawable.edu_album_photo_add);
            } else {
                ContactController.getInstance(activity).displayAlbumCover(holder.imageView,
                        photoItem.getUri().getPath(), 103);
            }
        }

        return convertView;
    }

    class AlbumViewHolder {
        ImageView imageView;
    }

}
