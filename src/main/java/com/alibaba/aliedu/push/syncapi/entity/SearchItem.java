package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 搜索返回的一项，具体字段由子类定义。
 */
public class SearchItem {

}
