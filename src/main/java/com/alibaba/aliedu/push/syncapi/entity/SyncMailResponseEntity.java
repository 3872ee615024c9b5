/*
 * Sorts mail sync results into six lists, one for each callback from the base class: added,
 * deleted, changed, read changes, favorite changes and moves. Each callback keeps only Mail
 * instances and drops any other Item. Validity comes from the base check on syncKey alone, without
 * the status test that the folder and load-more replies add.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取邮箱邮件列表返回参数 返回值为JSON类型
 */
public class SyncMailResponseEntity extends SyncBaseResponseEntity {

    /**
     * Each list starts empty, so the getters never return null unless a setter has stored null.
     */
    List<Mail> addedMails = new ArrayList<Mail>();

    List<Mail> deletedMails = new ArrayList<Mail>();

    List<Mail> changeMails = new ArrayList<Mail>();

    public String messageOldestServerId;

    List<Mail> changeReadMails = new ArrayList<Mail>();

    List<Mail> changeFavoriteMails = new ArrayList<Mail>();

    List<Mail> moveMails = new ArrayList<Mail>();

    public List<Mail> getAddedMails() {
        return addedMails;
    }

    /**
     * Setters replace a list outright, so items added earlier are not carried over, and a null
     * list makes the matching add callback throw NullPointerException.
     */
    public void setAddedMails(List<Mail> addedMails) {
        this.addedMails = addedMails;
    }

    public List<Mail> getDeletedMails() {
        return deletedMails;
    }

    public void setDeletedMails(List<Mail> deletedMails) {
        this.deletedMails = deletedMails;
    }

    public List<Mail> getChangeMails() {
        return changeMails;
    }

    public void setChangeMails(List<Mail> changeMails) {
        this.changeMails = changeMails;
    }

    @Override
    public void addAddedItem(Item item) {
        if (item instanceof Mail) {
            addedMails.add((Mail) item);
        }
    }

    @Override
    public void addDeletedItem(Item item) {
        if (item instanceof Mail) {
            deletedMails.add((Mail) item);
        }

    }

    @Override
    public void addChangedItem(Item item) {
        if (item instanceof Mail) {
            changeMails.add((Mail) item);
        }
    }

    /**
     * Favorite, read and move changes go to their own lists, not to changeMails, so a mail
     * reported under one of these is absent from getChangeMails.
     */
    @Override
    public void addFavoriteItem(Item item) {
        if (item instanceof Mail) {
            changeFavoriteMails.add((Mail) item);
        }
    }

    @Override
    public void addReadItem(Item item) {
        if (item instanceof Mail) {
            changeReadMails.add((Mail) item);
        }
    }

    @Override
    public void addMoveChangeItem(Item item) {
        if (item instanceof Mail) {
            moveMails.add((Mail) item);
        }
    }

    public List<Mail> getChangeReadMails() {
        return changeReadMails;
    }

    public void setChangeReadMails(List<Mail> changeReadMails) {
        this.changeReadMails = changeReadMails;
    }

    public List<Mail> getChangeFavoriteMails() {
        return changeFavoriteMails;
    }

    public void setChangeFavoriteMails(List<Mail> changeFavoriteMails) {
        this.changeFavoriteMails = changeFavoriteMails;
    }

    public List<Mail> getMoveMails() {
        return moveMails;
    }

    public void setMoveMails(List<Mail> moveMails) {
        this.moveMails = moveMails;
    }

}
