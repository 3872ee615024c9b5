package com.alibaba.aliedu.push.syncapi.entity.voip;

import java.util.ArrayList;

/**
 * 公众号菜单的一项：name、打开的url，以及子菜单children（可为空）。
 */
public class FeedMenuItem {
    private String name;
    private String url;
    private ArrayList<FeedMenuItem> children;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Never null: an item without sub menus gives an empty list.
     */
    public ArrayList<FeedMenuItem> getFeedMenuChildren() {
        if (children == null) {
            children = new ArrayList<FeedMenuItem>();
        }
        return children;
    }
}
