/*
 * Pairs a mail Address with an int status code; the status constants repeat the values of
 * Account's STATUS_ codes (0 graduation, 1 normal, 2 disabled), and nothing here checks the range.
 */
package com.alibaba.aliedu.contacts.model;

import com.android.emailcommon.mail.Address;

public class AccountSender {
	public static final int STATUS_GRADUATION = 0;
	public static final int STATUS_NORMAL = 1;
	public static final int STATUS_DISABLE = 2;

	private Address address;
	private int status;

	public AccountSender(Address address, int status) {
		this.address = address;
		this.status = status;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
