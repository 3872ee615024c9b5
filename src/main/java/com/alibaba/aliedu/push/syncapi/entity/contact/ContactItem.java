/*
 * Public fields for one synced contact; the action inherited from Item says how to apply it.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.Item;

/**
 * 联系人同步返回的一项（action 1 新增，2 编辑，3 删除）。
 */
public class ContactItem extends Item {
    public String itemId;
    public String email;
    public String name;
    public String mobile;
}
