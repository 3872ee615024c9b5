package com.alibaba.aliedu.attachment.photo;

import android.database.Cursor;
import android.provider.MediaStore;

import com.alibaba.aliedu.photo.PhotoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Groups the rows of a MediaStore images query by bucket (the folder name, e.g. "Camera"), keeping
 * the cursor's order inside each bucket. The cursor is read from its current position to the end
 * and is not closed here.
 */
public class AlbumLoader {

    /**
     * Bucket name to the photos in it, for the photo picker.
     */
    public static HashMap<String, ArrayList<PhotoItem>> groupByFolder(Cursor cursor) {
        HashMap<String, ArrayList<PhotoItem>> folders = new LinkedHashMap<String, ArrayList<PhotoItem>>();
        Map<String, LinkedList<String>> paths = buildAlbumMap(cursor);
        for (Map.Entry<String, LinkedList<String>> entry : paths.entrySet()) {
            ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
            for (String path : entry.getValue()) {
                items.add(new PhotoItem(path));
            }
            folders.put(entry.getKey(), items);
        }
        return folders;
    }

    /**
     * Bucket name to the file paths in it, for the attachment album list.
     */
    public static Map<String, LinkedList<String>> buildAlbumMap(Cursor cursor) {
        Map<String, LinkedList<String>> albums = new LinkedHashMap<String, LinkedList<String>>();
        int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        if (dataColumn < 0) {
            return albums;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(dataColumn);
            if (path == null) {
                continue;
            }
            String bucket = bucketColumn >= 0 ? cursor.getString(bucketColumn) : null;
            if (bucket == null) {
                // Without a bucket name the parent directory's name stands in for it.
                int end = path.lastIndexOf('/');
                int start = end > 0 ? path.lastIndexOf('/', end - 1) : -1;
                bucket = end > 0 ? path.substring(start + 1, end) : "";
            }
            LinkedList<String> list = albums.get(bucket);
            if (list == null) {
                list = new LinkedList<String>();
                albums.put(bucket, list);
            }
            list.add(path);
        }
        return albums;
    }
}
