/*
 * Binds album upload messages to list rows. A row shows the uploader's avatar and name, a relative
 * time, an upload summary with the photo count and target folder, a status indicator and the
 * uploaded photos. Photos are laid out by count: one large image, two side by side, or rows of
 * three. Each cell is loaded by loadThumbnail and wired by setPreviewOnClick. loadThumbnail
 * downloads a missing thumbnail and stores its local name on the AlbumFile. setPreviewOnClick
 * later matches the clicked image's URL against those stored names to open the preview at the
 * right index. The autoDownload flag gates both downloading and drawing.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.BaseListAdapter;
import com.alibaba.aliedu.activity.contacts.ContactDetailActivity;
import com.alibaba.aliedu.chat.ImagePreviewData;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.DownloadAttachmentRequestModel;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFile;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.message.view.MatProgressWheel;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.util.ToastHelper;
import com.novoda.imageloader.core.model.ImageTag;

import java.util.ArrayList;
import java.util.List;

public class AlbumMessageListAdapter extends BaseListAdapter<AlbumMessage> {
    private AlbumDataModel albumController = AlbumDataModel.getInstance(activity);
    private ContactController contactController = ContactController.getInstance(activity);
    /**
     * Passed on to ContactDetailActivity when the avatar is tapped.
     */
    private String source;
    /**
     * When false, loadThumbnail starts no downloads and draws no cached thumbnails.
     */
    private boolean autoDownload = true;

    /**
     * Sizes passed to displayAlbumCover: 180 for a single photo, 150 each for two, 110 each in
     * rows of three.
     */
    private static final int twoPhotoSize = 150;
    private static final int threePhotoSize = 110;
    private static final int onePhotoSize = 180;

    public AlbumMessageListAdapter(Activity contactBaseActivity, List<AlbumMessage> messageList, String source) {
        super(contactBaseActivity, messageList);
        this.source = source;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AlbumMessageHolder holder;

        if (convertView == null) {
            holder = new AlbumMessageHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_album_list_item, null);
            holder.userNameView  = (TextView) convertView.findViewById(R.id.user_name);
            holder.photoView = (ImageView) convertView
                    .findViewById(R.id.photo);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.uploadTipView = (TextView) convertView.findViewById(R.id.upload_tip);
            holder.folderTipView = (TextView) convertView.findViewById(R.id.folder_tip);
            holder.fileListContainer = (LinearLayout) convertView.findViewById(R.id.file_list_container);
            holder.progressView = (MatProgressWheel) convertView.findViewById(R.id.progress_view);
            holder.errorTipView = (ImageView) convertView.findViewById(R.id.error_tip);

            convertView.setTag(holder);
        } else {
            holder = (AlbumMessageHolder) convertView.getTag();
        }

        final AlbumMessage message = items.get(position);
        if (message != null) {
            holder.userNameView.setText(message.getCreatorName());

            holder.dateView.setText(TimeUtil.formatRelativeTime(activity, -1, message.getCreateTime(), 1));

            // The summary embeds the file count, e.g. a count of 4 gives "上传4张照片到", with the
            // folder name shown in the next view.
            holder.uploadTipView.setText("上传" + message.getFileCount() + "张照片到");
            // The creator id is resolved through getNameByEmail, and that one result decides both
            // the avatar and the tap action. If it is empty, the default photo is shown and a tap
            // only shows a toast. Otherwise the avatar is drawn from it and a tap opens
            // ContactDetailActivity with it.
            final String contactName = contactController.getNameByEmail(message.getCreatorId());
            if (TextUtils.isEmpty(contactName)){
                holder.photoView.setImageResource(R.drawable.edu_default_photo);
            } else {
                contactController.displayPhoto(holder.photoView, contactName);
            }

            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(contactName)) {
                        ContactDetailActivity.startByEmail(activity, contactName, message.getCreatorName(), source);
                    } else {
                        ToastHelper.show("没有找到此用户");
                    }
                }
            });

            // The name cached by AlbumDataModel is shown when present, and the message's own
            // folder name otherwise. A tap still passes the message's own folder name to
            // AlbumFolderDetailActivity, whichever name is shown.
            final String cacheName = albumController.getFolderName2(message.getFolderServerId(), message.getGroupServerId());
            String showName = TextUtils.isEmpty(cacheName) ? message.getFolderName() : cacheName;

            holder.folderTipView.setText("《" + showName +"》");
            holder.folderTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlbumFolderDetailActivity.start(activity, message.getGroupServerId(), message.getFolderServerId(), message.getFolderName());
                }
            });

            // Status 0 hides both indicators, 2 shows only the error icon, and any other value
            // shows the progress wheel.
            if (message.getStatus() == 0) {
                holder.progressView.setVisibility(View.GONE);
                holder.errorTipView.setVisibility(View.GONE);
            } else if (message.getStatus() == 2) {
                holder.progressView.setVisibility(View.GONE);
                holder.errorTipView.setVisibility(View.VISIBLE);
            } else {
                holder.progressView.setVisibility(View.VISIBLE);
                holder.errorTipView.setVisibility(View.GONE);
            }

            // The container is reused with the recycled row, so old photo layouts must go
            // before new ones are added. A message without files is left with an empty container.
            holder.fileListContainer.removeAllViews();

            if (message.getFiles() != null && message.getFiles().size() > 0) {

                // One file: a single large cell tagged with index 0 and drawn at size 180.
                if (message.getFiles().size() == 1) {
                    View oneFileLayout = inflateOneFileLayout();
                    holder.fileListContainer.addView(oneFileLayout);
                    ImageView photoView = (ImageView) oneFileLayout.findViewById(R.id.one_photo);
                    // The index tag is an Integer. The click handler reads the tag as an ImageTag,
                    // so a tap while this Integer is still the tag fails the cast and does
                    // nothing.
                    photoView.setTag(0);
                    setPreviewOnClick(photoView, message.getFiles(), message);
                    loadThumbnail(message.getFiles().get(0), photoView, message, onePhotoSize);
                } else if (message.getFiles().size() == 2) {
                    View twoFileLayout = inflateTwoFileLayout();
                    ImageView twoOne = (ImageView) twoFileLayout.findViewById(R.id.two_one_photo);
                    ImageView twoTwo = (ImageView) twoFileLayout.findViewById(R.id.two_two_photo);

                    twoOne.setTag(0);
                    twoTwo.setTag(1);

                    setPreviewOnClick(twoOne, message.getFiles(), message);
                    setPreviewOnClick(twoTwo, message.getFiles(), message);

                    holder.fileListContainer.addView(twoFileLayout);

                    for (int i = 0; i < message.getFiles().size(); i++) {
                        AlbumFile item = message.getFiles().get(i);

                        if (i == 0) {
                            loadThumbnail(item, twoOne, message, twoPhotoSize);
                        } else if (i== 1) {
                            loadThumbnail(item, twoTwo, message, twoPhotoSize);
                        }
                    }
                } else {
                    // Three or more files: one three-cell layout is inflated for each group, with
                    // i stepping by 3. Cell j of a row shows file i+j and is tagged with that
                    // index.
                    for (int i = 0; i < message.getFiles().size(); i += 3) {
                        View threeFileLayout = inflateThreeFileLayout();
                        ImageView threeOne = (ImageView) threeFileLayout.findViewById(R.id.three_one_photo);
                        ImageView threeTwo = (ImageView) threeFileLayout.findViewById(R.id.three_two_photo);
                        ImageView threeThree = (ImageView) threeFileLayout.findViewById(R.id.three_three_photo);

                        setPreviewOnClick(threeOne, message.getFiles(), message);
                        setPreviewOnClick(threeTwo, message.getFiles(), message);
                        setPreviewOnClick(threeThree, message.getFiles(), message);

                        holder.fileListContainer.addView(threeFileLayout);
                        for (int j = 0; j < 3; j++) {
                            // Running past the last file hides the unused cells with INVISIBLE, so
                            // they keep their space and the row stays aligned. With 5 files the
                            // rows start at i=0 and i=3; the second row loads files 3 and 4, then
                            // j=2 reaches 5 and hides the third cell. With 4 files the second row
                            // stops at j=1 and hides cells two and three. j is never 0 here,
                            // because i stays below the size.
                            if(i+j == message.getFiles().size()) {
                                if (j == 1) {
                                    threeTwo.setVisibility(View.INVISIBLE);
                                    threeThree.setVisibility(View.INVISIBLE);
                                } else {
                                    threeThree.setVisibility(View.INVISIBLE);
                                }
                                break;
                            }
                            AlbumFile item = message.getFiles().get(i+j);

                            if (j == 0) {
                                threeOne.setTag(i+j);
                                loadThumbnail(item, threeOne, message, threePhotoSize);
                            } else if (j == 1) {
                                threeTwo.setTag(i+j);
                                loadThumbnail(item, threeTwo, message, threePhotoSize);
                            } else if (j == 2) {
                                threeThree.setTag(i+j);
                                loadThumbnail(item, threeThree, message, threePhotoSize);
                            }
                        }
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Read by loadThumbnail on each call, so it applies to cells bound after the change; cells
     * already drawn are left as they are.
     */
    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    /**
     * Every cell of a message gets the same handler over the message's whole file list. The
     * preview index is found at tap time, not fixed when the handler is wired.
     */
    private void setPreviewOnClick(ImageView photoView, final ArrayList<AlbumFile> files, final AlbumMessage message) {
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An Integer index tag fails this cast, which is caught; a missing tag casts to
                // null. Either way tag stays null and the tap is ignored.
                ImageTag tag = null;
                try {
                    tag = (ImageTag) v.getTag();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int currentIndex = -1;
                if (tag != null) {
                    String currentUrl = tag.getUrl();
                    ArrayList<ImagePreviewData> previewDatas = new ArrayList<ImagePreviewData>();
                    // Each file becomes a preview entry. Its url is the file's local thumbnail
                    // value, which may still be null or the "loading" marker for files not yet
                    // downloaded. The other fields carry the creator label, creation time, file
                    // id, message server id and group server id.
                    for (int i = 0; i < files.size(); i++) {
                        AlbumFile item = files.get(i);

                        // The clicked image's URL is matched against the stored local names, and
                        // with duplicates the last match wins. For example, stored names a, b, c
                        // and a tap on the image showing b give index 1.
                        if(currentUrl != null && currentUrl.equals(item.getLocalThumbnailUrl())){
                            currentIndex = i;
                        }

                        ImagePreviewData previewData = new ImagePreviewData();
                        previewData.url = item.getLocalThumbnailUrl();
                        previewData.extra = "来自"+message.getCreatorName();
                        previewData.size = message.getCreateTime();
                        previewData.description = item.getFileId();
                        previewData.title = message.getServerId();
                        previewData.tag = message.getGroupServerId();
                        previewDatas.add(previewData);
                    }

                    // If nothing matched, for example because the tapped thumbnail's name is not
                    // stored yet, the still-downloading toast is shown instead of the preview.
                    if(currentIndex >= 0) {
                        AliEduController.getInstance(activity).postEvent(
                                AliEduController.EventType.OPEN_IMAGE_PREVIEW, currentIndex, true, previewDatas);
                    } else {
                        ToastHelper.show("照片下载中，请稍后重试");
                    }
                }
            }
        });
    }

    /**
     * The local thumbnail value is the download state. Empty means fetch, "loading" means a
     * request is in flight, and anything else is a local name to draw. The target cells are
     * inflated anew on each bind, and no binding tag is checked before drawing into them.
     */
    private void loadThumbnail(final AlbumFile file, final ImageView imageView, final AlbumMessage message, final int size) {
        // 没缓存的话才重新下载
        if (TextUtils.isEmpty(file.getLocalThumbnailUrl())) {
            file.setLocalThumbnailUrl("loading");
            // With autoDownload off, the marker is cleared again at once. No request starts, and
            // the file stays unfetched for a later call with downloading on.
            if (autoDownload) {
                DownloadAttachmentRequestModel model
                        = new DownloadAttachmentRequestModel(message.getServerId(), file.getFileId(),
                        file.getFileName(), message.getGroupServerId(), 3);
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
                                    imageView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                                    contactController.displayAlbumCover(imageView, name, size);
                                }
                            });
                        } else {
                            // A failed download clears the marker so a later bind requests the
                            // file again.
                            file.setLocalThumbnailUrl(null);
                        }
                    }

                });
            } else {
                file.setLocalThumbnailUrl(null);
            }
        } else if (!file.getLocalThumbnailUrl().equals("loading")) {
            // A stored local name is drawn at once on a transparent background, but only while
            // autoDownload is on.
            if (autoDownload) {
                imageView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                contactController.displayAlbumCover(imageView, file.getLocalThumbnailUrl(), size);
            }
        }
    }

    /**
     * Each photo layout is inflated without a parent; the caller adds it to the row's container.
     */
    private View inflateOneFileLayout() {
        return LayoutInflater.from(activity).inflate(R.layout.edu_album_one_file, null);
    }

    private View inflateTwoFileLayout() {
        return LayoutInflater.from(activity).inflate(R.layout.edu_album_two_file, null);
    }

    private View inflateThreeFileLayout() {
        return LayoutInflater.from(activity).inflate(R.layout.edu_album_three_file, null);
    }

    /**
     * Holder for the row's fixed child views, stored as the row tag. The photo layouts inside
     * fileListContainer are rebuilt on every bind.
     */
    class AlbumMessageHolder {
        ImageView photoView;
        TextView userNameView;
        TextView dateView;
        LinearLayout fileListContainer;
        TextView uploadTipView;
        TextView folderTipView;
        MatProgressWheel progressView;
        ImageView errorTipView;
    }
}
