/*
 * Base for request bodies: each subclass names its endpoint through getBaseUri and turns its own
 * fields into JSON through toJson. The nested Builder gathers sync parameters through chained
 * setters, and a subclass then assembles the entity in getRequestEntity. The Builder's fields
 * belong to the builder, not the entity, so they reach the JSON only if getRequestEntity copies
 * them across.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.google.gson.Gson;

public abstract class BaseRequestJsonEntity {

    public String toJson() {
        // A fresh Gson reflects over the runtime class, so subclass fields are written, private
        // ones included; with default settings it leaves out null fields and skips static or
        // transient ones.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public abstract String getBaseUri();

    /**
     * {@code RequestJsonEntity}的Builder，用于帮助人以友好的方式创建RequestJsonEntity实例。
     *
     * @param <T> 要构建的RequestJsonEntity对象的类型
     */
    public abstract static class Builder<T extends BaseRequestJsonEntity> {
        // Field
        protected String syncKey;
        protected String folderId;
        protected int folderType;
        protected int filterType;

        // support and window size
        protected int windowSize;
        protected String oldestItemId;
        protected int support;
        protected int summarySize;

        protected String filterAccount;

        protected Builder() {

        }

        public Builder setSyncKey(String syncKey) {
            this.syncKey = syncKey;
            return Builder.this;
        }

        public Builder setFolderId(String folderId) {
            this.folderId = folderId;
            return Builder.this;
        }

        public Builder setFolderType(int folderType) {
            // The subclass check runs before the assignment, so if it throws, folderType keeps its
            // previous value.
            checkType(folderType);
            this.folderType = folderType;
            return Builder.this;
        }

        protected abstract void checkType(int folderType);

        public Builder setFilterType(int filterType) {
            this.filterType = filterType;
            return Builder.this;
        }

        public Builder setFilterAccount(String filterAccount) {
            this.filterAccount = filterAccount;
            return Builder.this;
        }

        public Builder setOldestItemId(String oldestItemId) {
            this.oldestItemId = oldestItemId;
            return Builder.this;
        }

        public Builder setWindowSize(int windowSize) {
            this.windowSize = windowSize;
            return Builder.this;
        }

        public Builder setSupport(int support) {
            this.support = support;
            return Builder.this;
        }

        public Builder setSummarySize(int summarySize) {
            this.summarySize = summarySize;
            return Builder.this;
        }

        protected abstract T getRequestEntity();

    }
}
