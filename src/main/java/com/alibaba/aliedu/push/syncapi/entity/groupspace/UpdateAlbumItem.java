/*
 * UpdateItem for album entries in update responses; it adds the album's list of file server items,
 * which is null until set.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.UpdateItem;

import java.util.ArrayList;

/** 更新响应中相册条目的解析类 */
public class UpdateAlbumItem extends UpdateItem {
    private ArrayList<FileServerItem> files;

    public ArrayList<FileServerItem> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<FileServerItem> files) {
        this.files = files;
    }

}
