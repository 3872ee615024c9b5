/*
 * Holds the outcome of a group operation: a success flag, the request URI it concerns, and a toast
 * text to show. All three are set at construction and can be changed through setters. Unlike the
 * request models, it does not extend BaseJsonModel.
 */
package com.alibaba.aliedu.contacts.model;

public class GroupOperateResult {

    private boolean success;

    private String requestUri;

    private String toast;

    public GroupOperateResult(boolean success, String requestUri, String toast) {
        this.success = success;
        this.requestUri = requestUri;
        this.toast = toast;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public String getToast() {
        return toast;
    }

    public void setToast(String toast) {
        this.toast = toast;
    }
}
