/*
 * JSON request for a stored photo by file id and avatar size. The three-argument constructor also
 * sets the account email, which the two-argument one leaves null.
 */
package com.alibaba.aliedu.contacts.model;

public class PhotoGetModel extends  BaseJsonModel{

    public String email;
    public String fileId;
    public int avatarSpec;

    public PhotoGetModel(String fileId, int avatarSpec) {
        this.fileId = fileId;
        this.avatarSpec = avatarSpec;
    }

    public PhotoGetModel(String account, String fileId, int avatarSpec) {
        this.fileId = fileId;
        this.avatarSpec = avatarSpec;
        this.email = account;
    }
}
