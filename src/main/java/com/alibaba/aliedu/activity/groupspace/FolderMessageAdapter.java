/*
 * Renders each FolderMessage as a date followed by its photos, laid out four to a freshly inflated
 * holder row. getView builds the rows, and loadThumbnail shows each file's thumbnail, first
 * downloading it through ContactController when no local path is known. setPreviewClickListener
 * builds preview entries from all files of the message and posts OPEN_IMAGE_PREVIEW at the tapped
 * image's index. The AlbumFile's local thumbnail URL is the state these share: empty means not
 * fetched, "loading" means a download is in flight, and any other value is a path used both for
 * display and for matching a tapped image.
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
import com.alibaba.aliedu.chat.ImagePreviewData;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.DownloadAttachmentRequestModel;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFile;
import com.alibaba.aliedu.contacts.model.groupspace.FolderMessage;
import com.alibaba.aliedu.util.ToastHelper;
import com.novoda.imageloader.core.model.ImageTag;

import java.util.ArrayList;
import java.util.List;

public class FolderMessageAdapter extends BaseListAdapter<FolderMessage> {

    /**
     * This initializer runs after the BaseListAdapter constructor, so it sees the activity that
     * constructor stored.
     */
    private ContactController contactController = ContactController.getInstance(activity);

    public FolderMessageAdapter(Activity activity, List<FolderMessage> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder = null;
        if (null == convertView) {
            holder = new FolderViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_folder_message_item, null);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.photoContainer = (LinearLayout) convertView.findViewById(R.id.photo_container);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }
        FolderMessage folderItem = items.get(position);
        if (null != folderItem) {
            holder.dateView.setText(folderItem.getDate());
            // A recycled view still holds the photo rows of an earlier message, so they are
            // removed before this message's rows are added.
            holder.photoContainer.removeAllViews();
            if (null != folderItem.getFiles() && folderItem.getFiles().size() > 0) {
                // Each pass builds one row for the files at indexes i to i+3. For example, 6 files
                // give rows at i = 0 and i = 4.
                for (int i = 0; i < folderItem.getFiles().size(); i += 4) {
                    final View imageHolder = newImageHolderView();
                    ImageView image1 = (ImageView) imageHolder.findViewById(R.id.image1);
                    ImageView image2 = (ImageView) imageHolder.findViewById(R.id.image2);
                    ImageView image3 = (ImageView) imageHolder.findViewById(R.id.image3);
                    ImageView image4 = (ImageView) imageHolder.findViewById(R.id.image4);
                    // All four cells get a listener over the whole file list; which file was
                    // tapped is worked out later from the cell's tag.
                    setPreviewClickListener(image1, folderItem.getFiles());
                    setPreviewClickListener(image2, folderItem.getFiles());
                    setPreviewClickListener(image3, folderItem.getFiles());
                    setPreviewClickListener(image4, folderItem.getFiles());
                    holder.photoContainer.addView(imageHolder);

                    AlbumFile albumFile;
                    // Trace with 6 files and the row at i = 4: j = 0 and 1 load files 4 and 5. At
                    // j = 2, i + j equals 6, so image3 and image4 are hidden and the loop breaks.
                    for (int j = 0; j < 4; j++) {
                        if (i + j != folderItem.getFiles().size()) {
                            albumFile = folderItem.getFiles().get(i + j);
                            if (j == 0) {
                                // The cell's tag is set to the file's index before loadThumbnail
                                // hands the view to ContactController for display.
                                image1.setTag(i + j);
                                loadThumbnail(albumFile, image1, 80);
                            } else if (j == 1) {
                                image2.setTag(i + j);
                                loadThumbnail(albumFile, image2, 80);
                            } else if (j == 2) {
                                image3.setTag(i + j);
                                loadThumbnail(albumFile, image3, 80);
                            } else if (j == 3) {
                                image4.setTag(i + j);
                                loadThumbnail(albumFile, image4, 80);
                            }
                        } else {
                            // j is never 0 in this branch because i is always below the file
                            // count, so the final else only covers j == 3.
                            if (j == 1) {
                                image2.setVisibility(View.INVISIBLE);
                                image3.setVisibility(View.INVISIBLE);
                                image4.setVisibility(View.INVISIBLE);
                            } else if (j == 2) {
                                image3.setVisibility(View.INVISIBLE);
                                image4.setVisibility(View.INVISIBLE);
                            } else {
                                image4.setVisibility(View.INVISIBLE);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return convertView;
    }

    private void setPreviewClickListener(ImageView imageView, final ArrayList<AlbumFile> files) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tag that is not an ImageTag fails the cast. The exception is caught and
                // printed, imageTag stays null, and the tap does nothing.
                ImageTag imageTag = null;
                try {
                    imageTag = (ImageTag) v.getTag();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != imageTag) {
                    String url = imageTag.getUrl();
                    List<ImagePreviewData> datas = new ArrayList<ImagePreviewData>();
                    int startShowIndex = -1;
                    // Every file becomes a preview entry in list order. startShowIndex ends as the
                    // last file whose local thumbnail URL equals the tapped image's URL.
                    for (int i = 0; i < files.size(); i++) {
                        AlbumFile file = files.get(i);
                        if (null != url && url.equals(file.getLocalThumbnailUrl())) {
                            startShowIndex = i;
                        }
                        ImagePreviewData pd = new ImagePreviewData();
                        pd.url = file.getLocalThumbnailUrl();
                        pd.extra = "来自" + file.getCreatorName();
                        pd.size = file.getCreateTime();
                        pd.description = file.getFileId();
                        pd.title = file.getMessageServerId();
                        pd.tag = file.getGroupServerId();
                        datas.add(pd);
                    }
                    // A miss means the tapped image's URL is not yet any file's local path, so a
                    // toast is shown instead of opening the preview.
                    if (startShowIndex >= 0) {
                        AliEduController.getInstance(activity).postEvent(AliEduController.EventType.OPEN_IMAGE_PREVIEW, startShowIndex, true, datas);
                    } else {
                        ToastHelper.show("照片下载中，请稍后重试");
                    }
                }
            }
        });
    }

    private void loadThumbnail(final AlbumFile file, final ImageView imageView, final int size) {
        // Marking the file "loading" before the request starts stops later binds of the same file
        // from issuing a second download while this one runs.
        if (TextUtils.isEmpty(file.getLocalThumbnailUrl())) {
            file.setLocalThumbnailUrl("loading");
            DownloadAttachmentRequestModel request = new DownloadAttachmentRequestModel(file.getMessageServerId(), file
                    .getFileId(), file.getFileName(), file.getGroupServerId(), 3);
            contactController.downloadAttachment(request, new ContactControllerCallback() {
                @Override
                public void downloadAttachComplete(boolean success, String messageServerId, final String attachmentPath) {
                    super.downloadAttachComplete(success, messageServerId, attachmentPath);
                    if (success) {
                        file.setLocalThumbnailUrl(attachmentPath);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                                contactController.displayAlbumCover(imageView, attachmentPath, size);
                            }
                        });
                    } else {
                        // Resetting the URL to null puts the file back into the not-fetched state,
                        // so the next bind of this row retries the download.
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
     * Empty body: calling it has no effect on the adapter.
     */
    public void setSelectionMode(boolean selectionMode) {
    }

    class FolderViewHolder {
        TextView dateView;
        LinearLayout photoContainer;
    }

    /**
     * Each call inflates a new four-cell row; getView discards old rows with removeAllViews rather
     * than reusing them.
     */
    private View newImageHolderView() {
        return LayoutInflater.from(activity).inflate(R.layout.edu_folder_image_holder, null);
    }
}
