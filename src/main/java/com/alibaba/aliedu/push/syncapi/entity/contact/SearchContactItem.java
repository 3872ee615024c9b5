/*
 * Adds the contact's email and display name to the otherwise empty SearchItem.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.SearchItem;

/**
 * 联系人搜索返回的一项。
 */
public class SearchContactItem extends SearchItem {
    public String email;
    public String name;
}
