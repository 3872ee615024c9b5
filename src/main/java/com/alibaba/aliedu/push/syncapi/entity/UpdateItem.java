package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 更新返回的一项。resultCode is the server's code for this item (200 ok, 1202 ...); status is set
 * by the parsers from it (1 ok, 3 for 1202, 12 otherwise); localId is copied from the request
 * item at the same position.
 */
public class UpdateItem extends Item {
    public String itemId;
    public int resultCode;
    public int status;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
