/*
 * Result item of a contact update that adds pinyin and jianpin name forms and an update index to
 * UpdateItem; it only stores these values.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.UpdateItem;

public class UpdateContactItem extends UpdateItem{
	private String nameInPinyin;
	private String nameInJianpin;
	private int updateIndex;
	public String getNameInPinyin() {
		return nameInPinyin;
	}
	public void setNameInPinyin(String nameInPinyin) {
		this.nameInPinyin = nameInPinyin;
	}
	public String getNameInJianpin() {
		return nameInJianpin;
	}
	public void setNameInJianpin(String nameInJianpin) {
		this.nameInJianpin = nameInJianpin;
	}
    public int getUpdateIndex() {
        return updateIndex;
    }
    public void setUpdateIndex(int updateIndex) {
        this.updateIndex = updateIndex;
    }



}
