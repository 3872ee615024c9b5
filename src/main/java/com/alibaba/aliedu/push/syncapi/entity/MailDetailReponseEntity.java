/*
 * Response whose own content is a single Mail in the public mail field.
 */
package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 获取邮件详细信息 返回值为JSON类型
 */
public class MailDetailReponseEntity extends BaseResponseEntity {

    public Mail mail;

}
