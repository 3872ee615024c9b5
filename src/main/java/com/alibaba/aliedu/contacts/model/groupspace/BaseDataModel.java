package com.alibaba.aliedu.contacts.model.groupspace;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Base of the group-space album rows (folders, messages, files): the local row id and the
 * creation time, and the conversion to and from the provider's rows.
 */
public abstract class BaseDataModel {
    /**
     * The row's _id in the contacts provider.
     */
    protected long id;
    /**
     * Creation time in milliseconds.
     */
    protected long createTime;

    public long getId() {
        return id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public abstract ContentValues toContentValues();

    /**
     * Fills this object from the cursor's current row and returns it.
     */
    public abstract BaseDataModel getItemByCursor(Cursor cursor);
}
