/*
 * Request body for fetching one page of messages: it pairs a domain and a token with a nested
 * Pagination holding page index and size, on top of the common base request fields.
 */
package com.alibaba.aliedu.message;

import com.alibaba.aliedu.push.syncapi.entity.CommonBaseRequestEntity;

public class MessageRequestEntity extends CommonBaseRequestEntity {

    private String domain;
    private String token;
    private Pagination pagination;

    public MessageRequestEntity(String domain, String token, int pageIndex, int pageSize) {
        super();
        this.domain = domain;
        this.token = token;
        // The page values are wrapped in a fresh Pagination at construction; setPagination can
        // replace it later.
        pagination = new Pagination(pageIndex, pageSize);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public static class Pagination {
        private int pageSize;
        private int pageIndex;

        /**
         * Arguments come as index first, then size.
         */
        public Pagination(int pageIndex, int pageSize) {
            this.pageSize = pageSize;
            this.pageIndex = pageIndex;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }
    }
}
