/*
 * Static helpers for message attachments. parse reads the leading number of a file name.
 * resolveType maps the lower-cased extension to one of the TYPE_ constants, which getFileIcon,
 * getFileColor and isPreviewable then use. openFile hands an existing file to a viewer app and
 * turns a missing file or a missing viewer into IOException.
 */
package com.alibaba.aliedu.message;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.aliedu.activity.FileTypeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Attachment names: their place in a message ("<index>_name"), their file kind, the kind's icon
 * and colour, and opening a downloaded file.
 */
public class AttachmentOrder {

    /**
     * The TYPE_ values double as indexes into SAMPLE_EXTENSION, so both must keep the same order
     * from 0 to 9.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_WORD = 2;
    public static final int TYPE_PDF = 3;
    public static final int TYPE_TEXT = 4;
    public static final int TYPE_EXCEL = 5;
    public static final int TYPE_PPT = 6;
    public static final int TYPE_CSV = 7;
    public static final int TYPE_AUDIO = 8;
    public static final int TYPE_VIDEO = 9;

    /** a sample extension per kind, for the icon table of FileTypeUtils */
    private static final String[] SAMPLE_EXTENSION = {
            "", "jpg", "doc", "pdf", "txt", "xls", "ppt", "csv", "amr", "mp4"
    };

    /**
     * The position an attachment was given in its message.
     */
    public static class OrderKey {
        private final int index;

        OrderKey(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * The kind of a file, from its extension.
     */
    public static class FileType {
        public final int type;
        public final String extension;

        FileType(int type, String extension) {
            this.type = type;
            this.extension = extension;
        }
    }

    /**
     * "3_photo.jpg" gives index 3; a name without the prefix gives null.
     */
    public static OrderKey parse(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        int p = fileName.indexOf('_');
        // Rejects a name without '_' (-1) or one starting with it (0); the first '_' ends the
        // number, so "12_a_b.doc" gives 12.
        if (p <= 0) {
            return null;
        }
        try {
            // Integer.parseInt also accepts a sign, so "-2_x" gives -2; "ab_x" and numbers beyond
            // int range throw and give null.
            return new OrderKey(Integer.parseInt(fileName.substring(0, p)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int p = fileName.lastIndexOf('.');
        // Takes the text after the last dot, e.g. "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz"
        // and "README" gives ""; Locale.US keeps lower-casing independent of the device language.
        return p < 0 ? "" : fileName.substring(p + 1).toLowerCase(Locale.US);
    }

    public static FileType resolveType(String fileName) {
        String ext = extensionOf(fileName);
        // Unlisted or missing extensions stay TYPE_UNKNOWN, and the FileType still carries the
        // extension.
        int type = TYPE_UNKNOWN;
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("bmp") || ext.equals("webp")) {
            type = TYPE_IMAGE;
        } else if (ext.equals("doc") || ext.equals("docx")) {
            type = TYPE_WORD;
        } else if (ext.equals("pdf")) {
            type = TYPE_PDF;
        } else if (ext.equals("txt") || ext.equals("text")) {
            type = TYPE_TEXT;
        } else if (ext.equals("xls") || ext.equals("xlsx")) {
            type = TYPE_EXCEL;
        } else if (ext.equals("ppt") || ext.equals("pptx") || ext.equals("pps") || ext.equals("ppsx")) {
            type = TYPE_PPT;
        } else if (ext.equals("csv")) {
            type = TYPE_CSV;
        } else if (ext.equals("amr") || ext.equals("mp3") || ext.equals("wav") || ext.equals("aac")) {
            type = TYPE_AUDIO;
        } else if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi")) {
            type = TYPE_VIDEO;
        }
        return new FileType(type, ext);
    }

    /**
     * Only images are shown as thumbnails.
     */
    public static boolean isPreviewable(int type) {
        return type == TYPE_IMAGE;
    }

    public static Drawable getFileIcon(Context context, int type) {
        // Out-of-range types use the empty sample, e.g. TYPE_PDF looks up "file.pdf" and 42 looks
        // up "file.".
        String sample = type >= 0 && type < SAMPLE_EXTENSION.length ? SAMPLE_EXTENSION[type] : "";
        return context.getResources().getDrawable(FileTypeUtils.getFileTypeResId("file." + sample));
    }

    /**
     * The colour resource of a kind's tile border.
     */
    public static int getFileColor(int type) {
        // Returns a colour resource id, not a colour value; CSV shares Excel's colour, and text,
        // image, audio, video and unknown types fall to the default.
        switch (type) {
            case TYPE_WORD:
                return android.R.color.holo_blue_dark;
            case TYPE_PDF:
                return android.R.color.holo_red_dark;
            case TYPE_EXCEL:
            case TYPE_CSV:
                return android.R.color.holo_green_dark;
            case TYPE_PPT:
                return android.R.color.holo_orange_dark;
            default:
                return android.R.color.darker_gray;
        }
    }

    /**
     * Opens the file in an app that views its kind.
     *
     * @throws IOException when the file is not there or no app opens it
     */
    public static void openFile(Context context, File file) throws IOException {
        // A null file also ends here, and its message then reads "no file null".
        if (file == null || !file.exists()) {
            throw new IOException("no file " + file);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        // Needed because context may not be an Activity, and starting an activity from other
        // contexts requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Mapped to IOException so callers handle one checked exception for both failures.
            throw new IOException("no app opens " + file.getName());
        }
    }
}
