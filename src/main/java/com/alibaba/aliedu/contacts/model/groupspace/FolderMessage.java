package com.alibaba.aliedu.contacts.model.groupspace;

import java.util.ArrayList;

/**
 * The files of an album folder uploaded on one day, under that day's formatted date.
 */
public class FolderMessage {
    private String date;
    private ArrayList<AlbumFile> files;

    public FolderMessage(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<AlbumFile> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<AlbumFile> files) {
        this.files = files;
    }
}
