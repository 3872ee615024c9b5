/*
 * JSON sync request carrying a folder list that starts empty rather than null.
 */
package com.alibaba.aliedu.contacts.model;

import java.util.ArrayList;

public class SyncRequestModel extends BaseJsonModel {
    public ArrayList<Folder> folders = new ArrayList<Folder>();
}
