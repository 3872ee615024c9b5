/*
 * Upload response that adds a single tempLocation string to the base response fields.
 */
package com.alibaba.aliedu.push.syncapi.entity;

public class UploadAttachmentResponseEntity extends BaseResponseEntity {

    public String tempLocation;
}
