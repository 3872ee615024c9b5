package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 搜索类请求的返回结果。SyncApiHelper.doSearch hands every item of the reply to addSearchItem.
 */
public abstract class SearchBaseResponseEntity {

    public int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public abstract void addSearchItem(SearchItem searchItem);
}
