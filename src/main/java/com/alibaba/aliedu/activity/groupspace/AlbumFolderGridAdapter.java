/*
 * Binds album folders to grid cells. Each cell shows the folder name, a photo count, a relative
 * creation time and a cover taken from the folder's latest message. getView fills the text at
 * once, then asks AlbumDataModel for the latest message. Its callback passes the first file of
 * that message to loadThumbnail on the UI thread. loadThumbnail tracks each file's download in the
 * file's local thumbnail URL and has ContactController download or draw the cover. The folder
 * stored under the R.id.photo key on the cover view is the binding that every late callback checks
 * before it draws.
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
import com.alibaba.aliedu.util.TimeUtil;

import java.util.List;

public class AlbumFolderGridAdapter extends BaseListAdapter<AlbumFolder> {
    /**
     * These initializers run after the BaseListAdapter constructor, so both controllers are built
     * from the activity that constructor stored.
     */
    private AlbumDataModel albumController = AlbumDataModel.getInstance(activity);
    private ContactController contactController = ContactController.getInstance(activity);

    public AlbumFolderGridAdapter(Activity contactBaseActivity, List<AlbumFolder> messageList) {
        super(contactBaseActivity, messageList);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AlbumFolderGridHolder holder;

        // A recycled cell already carries its holder as the view tag, so the findViewById lookups
        // happen only once for each inflated cell.
        if (convertView == null) {
            holder = new AlbumFolderGridHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_folder_grid_item, null);
            holder.photoView = (ImageView) convertView
                    .findViewById(R.id.photo);
            holder.fileCountView = (TextView) convertView.findViewById(R.id.file_count);
            holder.folderTipView = (TextView) convertView.findViewById(R.id.folder_tip);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);

            convertView.setTag(holder);
        } else {
            holder = (AlbumFolderGridHolder) convertView.getTag();
        }

        final AlbumFolder folder = items.get(position);
        if (folder != null) {
            holder.folderTipView.setText(folder.getFolderName());

            // The count is the folder's file count with the 张 suffix appended, e.g. 12 is shown as
            // "12张".
            holder.fileCountView.setText(folder.getFolderFileCount() + "张");

            holder.dateView.setText(TimeUtil.formatRelativeTime(activity, -1, folder.getCreateTime(), 16));

            final AlbumFolderGridHolder cachedHolder = holder;
            // The folder sits under the R.id.photo key and is compared by identity. Binding the
            // same folder object again keeps the cover that is already drawn instead of flashing
            // the default image. The plain view tag is cleared at the same moment the keyed tag
            // switches folders.
            if (holder.photoView.getTag(R.id.photo) != folder) {
                holder.photoView.setTag(R.id.photo, folder);
                holder.photoView.setTag(null);
                holder.photoView.setImageResource(R.drawable.edu_album_default);
                holder.photoView.setBackgroundColor(activity.getResources().getColor(R.color.edu_album_image_bg));
            }

            // Every bind starts a new lookup. The callback may arrive off the UI thread, so views
            // are touched only through runOnUiThread. A null message shows the default image. A
            // message without files leaves the cell's current cover as it is. A cell bound to another
            // folder starts from the default image, and results for a folder no longer bound are dropped.
            albumController.loadLatestMessage(folder.getServerId(), folder.getGroupServerId(), new AlbumMessageCallback() {
                @Override
                public void onLatestMessageLoaded(final AlbumMessage message) {
                    super.onLatestMessageLoaded(message);

                    if (message != null) {
                        // The message is stored on the folder before any UI work, on whichever
                        // thread delivered the callback.
                        folder.setLastMessage(message);
                        if (message.getFiles() != null && message.getFiles().size() > 0) {
                            // Only the first file of the latest message becomes the cover; later
                            // files are ignored here.
                            final AlbumFile file = message.getFiles().get(0);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (cachedHolder.photoView.getTag(R.id.photo) != folder) {
                                        return;
                                    }
                                    loadThumbnail(file, cachedHolder.photoView, message, onePhotoSize);
                                }
                            });
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cachedHolder.photoView.getTag(R.id.photo) != folder) {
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
     * Size passed to displayAlbumCover for every grid cover.
     */
    private static final int onePhotoSize = 160;

    /**
     * The file's local thumbnail URL also works as a state. Empty means not fetched, the marker
     * "loading" means a download is running, and any other value is a local name ready to draw. An
     * empty value sets the marker and starts a download. Binding the same file again while the
     * marker is set draws nothing and sends no second request.
     */
    private void loadThumbnail(final AlbumFile file, final ImageView imageView, final AlbumMessage message, final int size) {
        // The folder bound to the view when the request starts. The download callback draws only
        // if the view still holds this same folder object.
        final Object boundTag = imageView.getTag(R.id.photo);
        // 没缓存的话才重新下载
        if (TextUtils.isEmpty(file.getLocalThumbnailUrl())) {
            file.setLocalThumbnailUrl("loading");
            DownloadAttachmentRequestModel model
                    = new DownloadAttachmentRequestModel(message.getServerId(), file.getFileId(),
                    file.getFileName(), message.getGroupServerId(), 3);
            // The request goes through ContactController. On failure the value goes back to null,
            // so the next bind of this file starts the download again instead of staying on the
            // marker.
            contactController.downloadAttachment(model, new ContactControllerCallback() {
                public void downloadAttachComplete(final boolean isSuccess,
                                                   final String fileName, final String name) {
                    super.downloadAttachComplete(isSuccess, fileName, name);
                    if (isSuccess) {
                        // 将url记录到内存中，下次重新读这个对象，url有效
                        file.setLocalThumbnailUrl(name);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (imageView.getTag(R.id.photo) != boundTag) {
                                    return;
                                }
                                // The transparent background replaces the placeholder colour set
                                // at bind time before the cover is drawn.
                                imageView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                                contactController.displayAlbumCover(imageView, name, size);
                            }
                        });
                    } else {
                        file.setLocalThumbnailUrl(null);
                    }
                }

            });
        } else if (!file.getLocalThumbnailUrl().equals("loading")) {
            imageView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            contactController.displayAlbumCover(imageView, file.getLocalThumbnailUrl(), size);
        }
    }

    /**
     * Holds the looked-up child views. It is stored as the cell's tag, so recycled cells skip
     * findViewById.
     */
    class AlbumFolderGridHolder {
        ImageView photoView;
        TextView fileCountView;
        TextView folderTipView;
        TextView dateView;
    }
}
