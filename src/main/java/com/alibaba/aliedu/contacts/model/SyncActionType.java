/*
 * Integer codes for folder sync actions, numbered 1 to 3: add, update and delete.
 */
package com.alibaba.aliedu.contacts.model;

public class SyncActionType {

    /**
     * 增加目录
     */
    public static final int ADD = 1;

    /**
     * 修改目录
     */
    public static final int UPDATE = 2;

    /**
     * 删除目录
     */
    public static final int DELETE = 3;
}
