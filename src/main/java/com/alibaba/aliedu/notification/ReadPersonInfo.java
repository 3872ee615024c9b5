package com.alibaba.aliedu.notification;

/**
 * One recipient in a notice's read list: the name and address, and whether the notice was read.
 * The label is also the section the person is listed under.
 */
public class ReadPersonInfo {

    public static final String LABEL_UNREAD = "未阅";
    public static final String LABEL_READ = "已阅";

    private final String name;
    private final String email;
    private final boolean read;

    public ReadPersonInfo(String name, String email, boolean read) {
        this.name = name;
        this.email = email;
        this.read = read;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public boolean isRead() {
        return read;
    }

    public String getReadLabel() {
        return read ? LABEL_READ : LABEL_UNREAD;
    }
}
