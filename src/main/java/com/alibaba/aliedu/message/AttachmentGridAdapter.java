/*
 * Binds a message's attachments to grid cells, showing previewable images as loaded thumbnails and
 * other files as tiles with a download mask, a progress ring and open-on-tap. getView resolves
 * each attachment's type into the shared fileType field, then hands the cell's holder to
 * bindCachedImage or bindFileAttachment. Tapping an undownloaded tile registers its holder in
 * holdersByAttachmentId and starts AttachmentLoader. The loader's onProgress and onStatusChange
 * callbacks find that holder by attachment id to update the ring and mask. Tapping an image cell
 * goes through onItemClick, which builds a preview list from the attachments and posts an event to
 * open it at the tapped image.
 */
package com.alibaba.aliedu.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.ToastUtils;
import com.alibaba.aliedu.chat.ImagePreviewData;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.loader.AttachmentLoader;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.notification.detail.NotificationImageLoader;
import com.alibaba.aliedu.push.syncapi.entity.MessageImgEntity;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the grid's adapter, as the item-click listener for image cells and as the progress
 * listener handed to AttachmentLoader.download.
 */
public class AttachmentGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AttachmentLoader.DownloadProgressListener {
    private static final String logTag = "GridAdapter";
    private List<ShortMessageAttachment>    attachmentsBuffer = new ArrayList<ShortMessageAttachment>();
    /**
     * Same list object as message.mAttachments, not a copy, so count, items and previews all read
     * the message's list directly.
     */
    private List<ShortMessageAttachment>    attachments;
    private List<ShortMessageAttachment>    pendingAttachments = new ArrayList<ShortMessageAttachment>();
    private Context context;
    private NotificationImageLoader mImageLoader;
    private boolean received;
    private NHMessage message;
    /**
     * Type of the attachment most recently resolved in getView; bindFileAttachment reads it for
     * the badge icon and stroke color, so it only holds the right value during that getView call.
     */
    private int fileType = 0;
    /**
     * Maps an attachment id to the holder showing that download. An entry means a download was
     * started and has not yet reported a status, and bindFileAttachment uses its presence to draw
     * the cell as downloading.
     */
    private HashMap<String,AttachmentViewHolder> holdersByAttachmentId = new HashMap<String,AttachmentViewHolder>();
    /**
     * Only ever incremented, once each time bindFileAttachment draws a downloading cell; it gates
     * re-registering the holder at position 0.
     */
    private int downloadingCount;
    /**
     * The message must be non-null because its attachment list is read here; the image loader is
     * obtained once and reused for every cell.
     */
    public AttachmentGridAdapter(Context context, NHMessage message, boolean isReceived) {
        this.context = context;
        this.attachments = message.mAttachments;
        this.received = isReceived;
        this.message = message;
        mImageLoader = NotificationImageLoader.getInstance(context);
    }

    @Override
    public int getCount() {
        return this.attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return this.attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d(logTag,"getview" + position +"convertview:" + convertView);
        final AttachmentViewHolder holder;
        // New cells inflate their child views into a holder. Recycled cells reuse the tagged
        // holder, so each bind path must reset the visibility of anything an earlier bind may have
        // changed.
        if (convertView == null) {
            holder = new AttachmentViewHolder();
            convertView = View.inflate(context, R.layout.message_item_gridview, null);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.fileMask = (FrameLayout) convertView.findViewById(R.id.file_mask);
            holder.fileLayout = (FrameLayout) convertView.findViewById(R.id.file_layout);
            holder.fileAll = (FrameLayout) convertView.findViewById(R.id.file_all);
            holder.progressBar = (DonutProgress) convertView.findViewById(R.id.download_attachment_progressbar);
            holder.downloadButton = (ImageView) convertView.findViewById(R.id.download_attachment);
            holder.downloadBackground = convertView.findViewById(R.id.download_attachment_background);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            convertView.setTag(holder);
        } else {
            holder = (AttachmentViewHolder) convertView.getTag();
        }
        ShortMessageAttachment attachment = (ShortMessageAttachment) attachments.get(position);
        String filename = attachment.mFileName;
        Log.d(logTag,"filename :__________" + filename);
        // Any exception from resolveType falls back to type 0.
        try {
            fileType = AttachmentOrder.resolveType(filename).type;
            Log.d(logTag,"filetype:" + AttachmentOrder.resolveType(filename).type);
        } catch (Exception e) {
            fileType = 0;
            Log.d(logTag, "get fileType error" + filename);
        }

        // previewable images are shown as thumbnails, everything else as a file tile
        try {
            if ((fileType == AttachmentOrder.TYPE_UNKNOWN) || (!AttachmentOrder.isPreviewable(fileType))) {
                bindFileAttachment(holder, attachment ,position);
            } else {
                bindCachedImage(holder,attachment);
            }
        } catch (Exception e) {
            Log.d(logTag, "samsung error");
        }
        return convertView;
    }


    class AttachmentViewHolder {
        ImageView image;
        FrameLayout fileMask;
        FrameLayout fileLayout;
        FrameLayout fileAll;
        TextView fileName;
        TextView fileSize;
        DonutProgress progressBar;
        View downloadBackground;
        ImageView downloadButton;
    }
    
    /**
     * Binds an image cell. Its key is the local content URI when present, else the server
     * attachment id. That key is stored as the R.id.uri tag on the image's parent, both to match
     * late async results and for onItemClick to read.
     */
    private void bindCachedImage(final AttachmentViewHolder holder, final ShortMessageAttachment attachment) {
        String serverId = this.message.mServerId;
        String fileIdInServer = attachment.mAttachmentId;
        final String contentUri;
        holder.fileLayout.setVisibility(View.GONE);
        holder.fileMask.setVisibility(View.GONE);
        if (attachment.mContentUri != null) {
            contentUri = attachment.mContentUri;
        } else {
            contentUri = fileIdInServer;
        }
        View gridItem = (View) holder.image.getParent();
        gridItem.setTag(R.id.uri, contentUri);

         // Medium thumbnails; the loader keeps them in its own file cache.
         com.alibaba.aliedu.chat.config.ImageConfig imageLoaderConfig = new com.alibaba.aliedu.chat.config.ImageConfig(context);
         imageLoaderConfig.setThumbnailType(com.alibaba.aliedu.chat.config.ImageConfig.THUMBNAIL_MEDIUM);
         int screenWidth = context.getResources().getDimensionPixelSize(R.dimen.edu_notification_img_width);
         int imageHeight = context.getResources().getDimensionPixelSize(R.dimen.edu_notification_img_height);
         imageLoaderConfig.setHeight(imageHeight);
         imageLoaderConfig.setWidth(screenWidth);
         // The config is set before each load so this request uses the medium thumbnail type and
         // these dimensions.
         mImageLoader.setConfig(imageLoaderConfig);

         // loadImage returns a bitmap at once when it has one, and otherwise calls onLoaded later.
         // The listener checks that the cell's tag still equals the requested key, because a
         // recycled cell may have been rebound to another attachment in the meantime.
         Bitmap bitmap = mImageLoader.loadImage(contentUri, serverId, fileIdInServer, new NotificationImageLoader.OnImageLoaderListener() {
             @Override
             public void onProgress(String imageUri, int complete, int total) {
             }
          @Override
         public void onLoaded(String imageUri, Bitmap bitmap) {
				if(((String) ((View)holder.image.getParent()).getTag(R.id.uri)).equals(imageUri)){
					Log.d(logTag, "onFinishedImageLoader uri = " + imageUri + ", bitmap = " + bitmap);
					if(bitmap != null){
						holder.image.setImageBitmap(bitmap);
					}
				}
				else {
				Log.d(logTag, "not equal");
				}
         }

         });
         Log.d(logTag, "requst immeduately, uri = " + contentUri +", bitmap = " + bitmap);
         // A null immediate result shows a placeholder until onLoaded supplies the bitmap.
         if(bitmap == null){
        	 holder.image.setImageResource(R.drawable.alm_downloaded_background_color);
         }else{
        	 holder.image.setImageBitmap(bitmap);
         }
    }

    /**
     * Draws a non-image tile in one of three states. A local file gets no mask; a server file that
     * is not yet saved gets the mask with a download button; a download in progress gets the mask
     * with a progress ring. It also records the local file that a tap will open.
     */
    private void bindFileAttachment(final AttachmentViewHolder holder, final ShortMessageAttachment attachment, final int position) {
        if (attachment == null) {
            Log.d(logTag, "attachemnt is null");
        } else {
            File file = null;
            // A content URI means the file is already local, so no download mask is shown.
            if (attachment.mContentUri != null) {
                Log.d(logTag,"isReceived" + received + "mContentUri:" +attachment.mContentUri);
                file = new File(Uri.parse((attachment.mContentUri)).getPath());
                holder.fileMask.setVisibility(View.GONE);
                holder.fileLayout.setVisibility(View.VISIBLE);
                Log.d(logTag, "file uri: " + attachment.mContentUri);
            } else if (attachment.mAttachmentId != null) {
                // No registered holder means no download is in progress for this id.
                if (holdersByAttachmentId.get(attachment.mAttachmentId) == null) {
                    Log.d(logTag, "isReceived" + received);
                    // Downloads are stored as "(" + hash of the attachment id + ")" + file name;
                    // an id hashing to 12345 with name a.pdf gives "(12345)a.pdf" in the file
                    // directory.
                    file = new File(com.alibaba.aliedu.chat.util.FileStorage.getFileDir(context), String.valueOf("(" + attachment.mAttachmentId.hashCode()) + ")" + attachment.mFileName);
                    if (file.exists()) {
                        Log.d(logTag, "file exist already");
                        holder.fileMask.setVisibility(View.GONE);
                        holder.fileLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.fileMask.setVisibility(View.VISIBLE);
                        holder.fileLayout.setVisibility(View.VISIBLE);
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                } else {
                    // A registered holder means this attachment is downloading, so the cell is
                    // redrawn with the progress ring instead of the button.
                    Log.d(logTag,"downloading"+ attachment.mAttachmentId);
                    file = new File(com.alibaba.aliedu.chat.util.FileStorage.getFileDir(context), String.valueOf("(" + attachment.mAttachmentId.hashCode()) + ")" + attachment.mFileName);
                    holder.fileMask.setVisibility(View.VISIBLE);
                    holder.fileLayout.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    downloadingCount++;
                    // Re-registering makes later progress go to the cell just drawn. For position
                    // 0 this only happens once downloadingCount exceeds 2; until then the earlier
                    // holder stays registered.
                    if (position == 0 && downloadingCount > 2) {
                        holdersByAttachmentId.put(attachment.mAttachmentId,holder);
                    } else if (position > 0) {
                        holdersByAttachmentId.put(attachment.mAttachmentId,holder);
                    }

                }
            } else {
                Log.d(logTag, "unknow issue:" + attachment.mContentUri);
            }

            //bind file info
            ImageView iv = (ImageView) holder.fileLayout.findViewById(R.id.file_badge);
            iv.setImageDrawable(AttachmentOrder.getFileIcon(context,fileType));
            // Converts 1dp to pixels for the border, giving 2 px at a density of 2.0. Calling
            // mutate keeps the stroke change on this tile's drawable rather than on state shared
            // with other drawables from the same resource.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            ((GradientDrawable)holder.fileLayout.getBackground().mutate()).setStroke(px, context.getResources().getColor(AttachmentOrder.getFileColor(fileType)));
            holder.fileName.setText(attachment.mFileName);
            // Shown in base-1024 units through formatFileSize.
            holder.fileSize.setText(formatFileSize(attachment.mSize));
            final File clickFile = file;

            //bind click listener
            holder.fileAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(logTag,"file onclick");
                    // A visible mask means the file is not local yet, so the tap starts a
                    // download. Otherwise it opens the file recorded when the cell was bound.
                    if (holder.fileMask.getVisibility() == View.VISIBLE) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        Log.d(logTag, "holder in click:" + String.valueOf(holder) );
                        // Registered before download is called, so callbacks arising from that
                        // call can find this holder.
                        holdersByAttachmentId.put(attachment.mAttachmentId, holder);
                        holder.downloadButton.setVisibility(View.GONE);
                        AttachmentLoader.getInstance(context).download(message.mServerId, attachment.mAttachmentId, attachment.mFileName ,AttachmentGridAdapter.this);
                    } else {
                        try {
                            Log.d(logTag, "open file:" + String.valueOf(clickFile));
                            AttachmentOrder.openFile(context, clickFile);
                        } catch (IOException e) {
                            Log.e(logTag, "open file error:" ,e);
                        }
                    }
                }
            });
        }
    }
    
    private void setProgressView(String serverId, DonutProgress progressbar){

    }

    /**
     * Shows a contact image keyed by the entity's JSON. A cached bitmap of that size is set at
     * once. Otherwise a placeholder is shown and the view is tagged with the key. The async result
     * is applied on the UI thread only if the tag still matches.
     */
    private void loadContactImage(final ImageView imageView, MessageImgEntity entity, int width, int height) {
        String json = entity.ToJson();
        final String s = json;
        Bitmap cachedBitmapBySize = ContactController.getInstance(context).getCachedBitmapBySize(s, width, height);
        if (cachedBitmapBySize != null) {
            Log.d(logTag,cachedBitmapBySize.toString());
            imageView.setImageBitmap(cachedBitmapBySize);
        } else {
            imageView.setImageResource(R.drawable.edu_default_feed_loading);
            imageView.setTag(s);
            ContactController instance = ContactController.getInstance(context);
            OnBitmapLoadedListener onBitmapLoadedListener = new OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap) {
                    if (bitmap != null && imageView.getTag() != null && imageView.getTag().equals(s)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            };
            instance.loadBitmap(entity.ToJson(), width, height, onBitmapLoadedListener);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(logTag, "on gridview click" + position);
        // Reads the key that bindCachedImage tagged. A cell with no such tag yields null, so
        // fillPreviewData returns -1 and nothing opens.
        String _uri = (String) view.getTag(R.id.uri);
        ArrayList<ImagePreviewData> previewDatas = new ArrayList<ImagePreviewData>();
        int previewIndex = fillPreviewData(previewDatas, _uri, this.attachments);
        if (previewIndex < 0) {
            return;
        }
        // Posts the filled preview list together with the tapped image's index in that list.
        AliEduController.getInstance(view.getContext()).postEvent(AliEduController.EventType.OPEN_IMAGE_PREVIEW, previewIndex, previewDatas);
    }

    /**
     * Fills the preview list from at most the first 9 attachments, keeping only previewable
     * images. Returns the index in the filled list of the image keyed by themeUri, or -1 if it is
     * absent or the input is null.
     */
    private int fillPreviewData(List<ImagePreviewData> previewDatas, String themeUri, List<ShortMessageAttachment> data) {
        if (previewDatas == null || themeUri == null || data == null) {
            return -1;
        }

        // For received messages the label is the other-sender string formatted with the sender's
        // name; otherwise it is the self string.
        String senderName = this.received ? String.format(context.getApplicationContext().getResources().getString(R.string.edu_from_other), this.message.mFromName)
                : context.getApplicationContext().getResources().getString(R.string.edu_from_self);
        ImagePreviewData pdata = null;
        // With 12 attachments only indices 0 to 8 are scanned, so a tapped image at index 10 is
        // never matched and the preview does not open.
        int maxCount = 9;
        int themeIndex = -1;
        if (data.size() <= 9)
            maxCount = data.size();
        for (int i = 0; i < maxCount; i++) {
            pdata = new ImagePreviewData();
            ShortMessageAttachment attachment = data.get(i);
            String uri = attachment.mAttachmentId;

            int filetype = 0;
            try {
                filetype = AttachmentOrder.resolveType(attachment.mFileName).type;
            } catch (Exception e) {
            }

            // only previewable images go into the preview list
            if (AttachmentOrder.isPreviewable(filetype)) {
                // The preview url prefers the attachment id, while the tap key below prefers the
                // content URI, matching the tag bindCachedImage sets.
                String uniqueImageMark = uri;
                if (uniqueImageMark == null) {
                    uniqueImageMark = attachment.mContentUri;
                }
                // The same fields the other preview lists fill: url = key, title = server id,
                // description = attachment id, name = content uri, size = time, extra = sender.
                pdata.description = attachment.mAttachmentId;
                pdata.title = this.message.mServerId;
                pdata.url = uniqueImageMark;
                pdata.extra = senderName;
                pdata.name = attachment.mContentUri;
                pdata.size = this.message.mTimeStamp;
                String bindKey = attachment.mContentUri != null ? attachment.mContentUri : uri;
                // The index counts the filled list, not attachment positions. For [pdf, image A,
                // image B] with B tapped the result is 1, since the pdf is skipped; the first
                // match wins.
                if (themeIndex < 0 && themeUri.equals(bindKey)) {
                    themeIndex = previewDatas.size();
                }
                previewDatas.add(pdata);
            }
        }
        
        return themeIndex;
    }

    @Override
    public void onProgress(String messageId, String attachmentId, final int progress) {
        // The holder is looked up on the calling thread and only the view update is posted to the
        // UI thread; an id with no registered holder is ignored.
        final AttachmentViewHolder holder = holdersByAttachmentId.get(attachmentId);
        ((Activity)context).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (holder != null && holder.progressBar != null) {
                    holder.progressBar.setProgress(progress);
                }
            }
        });
    }
    
    @Override
    public void onStatusChange(String messageId, String attachmentId, final int status) {
            Log.d(logTag,"report status:" + status);
            try {
                AttachmentViewHolder holder = holdersByAttachmentId.get(attachmentId);
                if (status == 0) {
                    ToastUtils.show("文件下载失败");
                    holder.fileMask.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                } else if (status == 1) {
                    ToastUtils.show("文件下载成功");
                    holder.fileMask.setVisibility(View.GONE);
                }
                
                if (holdersByAttachmentId.containsKey(attachmentId)) {
                    holdersByAttachmentId.remove(attachmentId);
                }
            } catch (Exception e) {
                Log.e("aliedu","report progress error");
            }
    }

    /**
     * Returns "0" for zero or negative sizes; otherwise it scales by the largest power of 1024 not
     * above the size.
     */
    public static String formatFileSize(long size) {
        String hrSize = "0";
        if (size <= 0) {
            return hrSize;
        }
        final String[] units = new String[] {
                "B", "kB", "MB", "GB", "TB"
        };
        // For 1536, log10 gives 3.19 / 3.01 = 1.06, which truncates to 1, so 1536 / 1024 = 1.5 and
        // the result is "1.5 kB"; 500 gives 0 and "500 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        // One optional decimal digit plus thousands grouping, so 1023 bytes prints as "1,023 B".
        DecimalFormat df = new DecimalFormat("#,##0.#");
        hrSize = df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];

        return hrSize;
    }
}
