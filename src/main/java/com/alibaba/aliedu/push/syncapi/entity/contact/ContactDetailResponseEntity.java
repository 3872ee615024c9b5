package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.CommonBaseResponseEntity;

/**
 * Response that adds a single ContactCompanyInfo to the common response fields; it stays null
 * until it is set.
 */
public class ContactDetailResponseEntity extends CommonBaseResponseEntity{

	private ContactCompanyInfo companyInfo;
	
	public ContactCompanyInfo getCompanyInfo() {
		return companyInfo;
	}

	public void setCompanyInfo(ContactCompanyInfo companyInfo) {
		this.companyInfo = companyInfo;
	}
}
