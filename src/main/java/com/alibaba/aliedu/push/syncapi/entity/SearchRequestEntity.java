/*
 * Describes one page of a search: the constructor fixes all four fields, and getBaseUri points the
 * request at the search endpoint from ApiEndpoints. For example, start 20 with number 10 asks for
 * ten results beginning at offset 20.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;

/**
 * 搜索请求：type 搜索类型（3 联系人），query 关键字，从 start 开始取 number 条。
 */
public class SearchRequestEntity extends BaseRequestJsonEntity {
    private int type;
    private String query;
    private int start;
    private int number;

    public SearchRequestEntity(int type, String query, int start, int number) {
        this.type = type;
        this.query = query;
        this.start = start;
        this.number = number;
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getSearchUrl();
    }
}
