package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 通用请求（联系人详情、voip状态等）返回结果的基类，status的含义同BaseResponseEntity。
 */
public abstract class CommonBaseResponseEntity extends BaseResponseEntity {

}
