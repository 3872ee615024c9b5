/*
 * Listener base class for contact controller events, with one method per result such as sync,
 * upload, load or attachment completion. Only two methods do anything by default: refreshTokenFail
 * logs a line, and showPhoto with an ImageView decodes and displays the bytes. Every other method
 * is an empty body. Callers subclass it and override just the events they need. A plain instance,
 * as ContactPushHandler passes, lets results go unobserved.
 */
package com.alibaba.aliedu.contacts.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.alibaba.aliedu.contacts.common.BitmapCompressor;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;

import java.util.ArrayList;

/**
 * A concrete class rather than an interface, so callers override only the events they need and can
 * pass a plain instance when they need none.
 */
public class ContactControllerCallback {

    // 操作命令返回
    public void controllerCommandCompleted(boolean isSuccess) {

    }

    // 开始添加联系人
    public void addContactStarted() {

    }

    // 添加联系人完毕
    public void addContactCompleted() {

    }

    // 操作完毕
    public void operateCompletedToast(String toastId) {

    }

    // 操作完毕带入参数
    public void operateCompletedToast(String toastId, String paramsToast, boolean isSuccess) {

    }

    // 操作完毕
    public void operateCompletedToast(String toastId, boolean isSuccess) {

    }

    // 上传联系人完成
    public void uploadCompleted() {

    }

    // 同步联系人未完成
    public void syncUnCompleted(String message) {

    }

    // 同步联系人完成
    public void syncCompleted() {

    }

    // 同步联系人出错
    public void syncError() {

    }

    /**
     * Empty by default; success after a token refresh is observed only through an override.
     */
    public void refreshTokenSuccess() {

    }

    /**
     * The default only logs, so any recovery after a failed refresh has to come from an override.
     */
    public void refreshTokenFail() {
        // Verbose log under the tag "tokenRefresh".
        Log.v("tokenRefresh", "token refresh fail");
    }

    /**
     * The single-argument form does nothing; a subclass decides where the photo goes.
     */
    public void showPhoto(byte[] photo) {
    }

    /**
     * Works on the calling thread; because it ends by setting a view's image, Android requires it
     * to be called on the UI thread.
     */
    public void showPhoto(byte[] photo, ImageView imageView) {
        // Decodes the whole array from offset 0.
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The decoded bitmap is replaced by whatever BitmapCompressor.compress returns, and that
        // result is what gets displayed.
        bitmap = BitmapCompressor.compress(bitmap);
        imageView.setImageBitmap(bitmap);
    }

    // 获取家长联系人列表
    public void loadContactOfParent(ArrayList<ContactViewModel> parentList) {

    }

    // 获取群组列表
    public void loadGroupOfTeacher(ArrayList<GroupViewModel> groupViewModelArrayList) {

    }

    // 获取最近联系人列表
    public void loadRecentContact(ArrayList<GroupViewModel> recentContactList) {

    }

    // 获取按群组的联系人列表
    public void loadContactByGroup(ArrayList<ContactViewModel> contactList) {

    }

    // 获取角色列表
    public void loadRoles(ArrayList<Account> roleList) {

    }

    // 根据邮件列表获取群组
    public void getGroupByMailList(GroupViewModel temp) {

    }

    // 更新联系人本地域信息
    public void syncDomainCompleted(boolean isSuccess) {

    }

    // 更新联系人本地群组信息
    public void syncGroupCompleted(boolean isSuccess) {

    }

    // 更新联系人本地成员信息
    public void syncMemberCompleted(boolean isSuccess) {

    }

    // 设置群组消息推送完成
    public void setGroupMessagePushComplete(boolean isSuccess) {

    }

    // 根据邮箱地址获取联系人信息
    public void getMemberByEmailComplete(boolean isSuccess, ContactViewModel cm) {

    }

    // 获取发送消息对象
    public void loadNotificationMessageTo(String mailAddress) {

    }

    // 角色更名处理行
    public void roleNameChange(boolean isSuccess, String newName) {

    }

    // 获取消息详情处理行
    public void getFeedDetailComplete(boolean result, String id) {

    }

    // 文件上传处理行
    public void uploadAttachComplete(boolean isSuccess, String fileName, String url) {

    }

    // 文件下载处理行
    public void downloadAttachComplete(boolean isSuccess, String url, String path) {

    }

    // 获取群组置顶邮件
    public void getGroupTopEmail(ArrayList<String> journalMails) {

    }
}
