/*
 * Shared state for sync replies: the more, status, syncKey and result fields, plus category
 * callbacks through which a parsed item is handed to the subclass. Each subclass must handle
 * added, deleted and changed items, while the read, favorite and move callbacks do nothing unless
 * overridden.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import android.text.TextUtils;

/**
 * 同步返回参数 返回JSON类型
 */

public abstract class SyncBaseResponseEntity {

    public boolean more;
    public String resultMsg;
    public int resutCode;
    public String syncKey;// 同步要使用的flag
    public int status;

    public int getResutCode() {
        return resutCode;
    }

    public void setResutCode(int resutCode) {
        this.resutCode = resutCode;
    }

    public boolean getMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static final int RESULT_CODE_OK = 200;

    /**
     * TextUtils.isEmpty is true for null or length 0, so a missing or empty syncKey fails this
     * check; subclasses may add a status test.
     */
    public boolean isValideResponse() {
        if (TextUtils.isEmpty(syncKey)) {
            return false;
        } else {
            return true;
        }
    }

    public abstract void addAddedItem(Item item);

    public abstract void addDeletedItem(Item item);

    public abstract void addChangedItem(Item item);

    public void addReadItem(Item item) {

    }

    public void addFavoriteItem(Item item) {

    }

    public void addMoveChangeItem(Item item) {

    }
}
