/*
 * Request body holding the Folder entries for a sync request.
 */
package com.alibaba.aliedu.modle;

import java.util.ArrayList;

/**
 * 请求folder的request
 */
public class SyncRequestFolder extends BaseJsonModel {
    public ArrayList<Folder> folders = new ArrayList<Folder>();
}
