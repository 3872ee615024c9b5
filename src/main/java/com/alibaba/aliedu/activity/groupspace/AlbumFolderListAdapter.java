/*
 * Binds album folders to list rows with the folder name and a cover from the folder's latest
 * message; the count view is hidden on every bind. getView resets the cover to the default image,
 * records the folder as the cover view's plain tag and asks AlbumDataModel for the latest message.
 * The callback moves its view work onto the UI thread. There it either restores the default image
 * for a null message or passes the first file to loadThumbnail. loadThumbnail tracks each file's
 * download through its local thumbnail URL and draws through ContactController only while the view
 * still holds the same folder.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.BaseListAdapter;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.controller.AlbumMessageCallback;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.DownloadAttachmentRequestModel;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFile;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;

import java.util.List;

public class AlbumFolderListAdapter extends BaseListAdapter<AlbumFolder> {
    /**
     * Initialized after the BaseListAdapter constructor, from the activity it stored.
     */
    private AlbumDataModel albumController = AlbumDataModel.getInstance(activity);
    private ContactController contactController = ContactController.getInstance(activity);

    public AlbumFolderListAdapter(Activity contactBaseActivity, List<AlbumFolder> messageList) {
        super(contactBaseActivity, messageList);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AlbumFolderListHolder holder;

        // Recycled rows bring their holder in the view tag; only new rows inflate the layout and
        // look up the child views.
        if (convertView == null) {
            holder = new AlbumFolderListHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_album_folder_list_item, null);
            holder.photoView = (ImageView) convertView
                    .findViewById(R.id.photo);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.countView = (TextView) convertView.findViewById(R.id.count);

            convertView.setTag(holder);
        } else {
            holder = (AlbumFolderListHolder) convertView.getTag();
        }

        final AlbumFolder folder = items.get(position);
        if (folder != null) {
            holder.nameView.setText(folder.getFolderName());
            holder.countView.setVisibility(View.GONE);

            // Every bind resets the cover to the default image and background, even when the row
            // shows the same folder again. The real cover appears only after the lookup and
            // thumbnail steps finish.
            holder.photoView.setImageResource(R.drawable.edu_album_default);
            holder.photoView.setBackgroundColor(activity.getResources().getColor(R.color.edu_album_image_bg));

            final AlbumFolderListHolder cachedHolder = holder;
            // The plain tag holds the folder and is compared by identity in each later callback,
            // so results meant for a folder the row no longer shows are dropped.
            holder.photoView.setTag(folder);

            // Each bind issues a new lookup. The callback may run off the UI thread, so all view
            // changes go through runOnUiThread.
            albumController.loadLatestMessage(folder.getServerId(), folder.getGroupServerId(), new AlbumMessageCallback() {
                @Override
                public void onLatestMessageLoaded(final AlbumMessage message) {
                    super.onLatestMessageLoaded(message);

                    if (message != null) {

                        // The message is cached on the folder from the callback thread, before the
                        // binding check.
                        folder.setLastMessage(message);
                        if (message.getFiles() != null && message.getFiles().size() > 0) {
                            // Only the first file of the message becomes the cover, drawn at size
                            // 160.
                            final AlbumFile file = message.getFiles().get(0);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (cachedHolder.photoView.getTag() != folder) {
                                        return;
                                    }
                                    loadThumbnail(file, cachedHolder.photoView, message, 160);
                                }
                            });
                        }
                    } else {
                        // A null message restores the default image if the row still shows this
                        // folder. A message with no files changes nothing.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cachedHolder.photoView.getTag() != folder) {
                                    return;
                                }
                                cachedHolder.photoView.setImageResource(R.drawable.edu_album_default);
                                cachedHolder.photoView.setBackgroundColor(activity.getResources().getColor(R.color.edu_album_image_bg));
                            }
                        });
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * The local thumbnail URL is the download state. Empty means fetch now and set the "loading"
     * marker, the marker means a request is in flight and nothing is drawn, and any other value is
     * a local name drawn at once.
     */
    private void loadThumbnail(final AlbumFile file, final ImageView imageView, final AlbumMessage message, final int size) {
        // Captured before the request, so the result is drawn only if the row still holds the same
        // folder when the download completes.
        final Object boundTag = imageView.getTag();
        // 没缓存的话才重新下载
        if (TextUtils.isEmpty(file.getLocalThumbnailUrl())) {
            file.setLocalThumbnailUrl("loading");
            DownloadAttachmentRequestModel model
                    = new DownloadAttachmentRequestModel(message.getServerId(), file.getFileId(),
                    file.getFileName(), message.getGroupServerId(), 3);
            contactController.downloadAttachment(model, new ContactControllerCallback() {
                public void downloadAttachComplete(final boolean isSuccess,
                                                   final String fileName,
                                                   final String name) {
                    super.downloadAttachComplete(isSuccess, fileName, name);
                    if (isSuccess) {
                        // 将url记录到内存中，下次重新读这个对象，url有效
                        file.setLocalThumbnailUrl(name);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (imageView.getTag() != boundTag) {
                                    return;
                                }
                                imageView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                                contactController.displayAlbumCover(imageView, name, size);
                            }
                        });
                    } else {
                        // A failed download clears the marker so the next bind sends another
                        // request.
                        file.setLocalThumbnailUrl(null);
                    }
                }

            });
        } else if (!file.getLocalThumbnailUrl().equals("loading")) {
            // A stored local name is drawn straight away, on a transparent background instead of
            // the placeholder colour.
            imageView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            contactController.displayAlbumCover(imageView, file.getLocalThumbnailUrl(), size);
        }
    }

    /**
     * Holder for the row's child views, kept as the row's tag.
     */
    class AlbumFolderListHolder {
        ImageView photoView;
        TextView nameView;
        TextView countView;
    }
}
