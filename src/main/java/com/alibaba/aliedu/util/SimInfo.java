/*
 * Holds the identity data read for a dual-SIM phone. For each of the two slots it keeps the slot
 * id, the IMSI and device id strings and the phone type. It also keeps a fallback id and an
 * availability flag. TelephonyUtil.getDualSimInfo fills it and sets available to true only when
 * every reflective lookup succeeded.
 */
package com.alibaba.aliedu.util;

/**
 * 双卡信息model
 * 
 *
 */
public class SimInfo {
	
	private String deviceId1;
	private String deviceId2;
	private String imsi1;
	private String imsi2;
	private Integer phoneType1;
	private Integer phoneType2;
	private Integer slot1Id;
	private Integer slot2Id;
	
	/**
	 * False by default; getDualSimInfo sets it explicitly on both its success and failure paths.
	 */
	private boolean available;
	
	/**
	 * Set by getDualSimInfo to the only non-empty IMSI when exactly one slot reports one;
	 * otherwise it stays null.
	 */
	private String fallbackId;
	
	public void setSlot1Id(Integer slot1Id) {
		this.slot1Id = slot1Id;
	}

	public void setSlot2Id(Integer slot2Id) {
		this.slot2Id = slot2Id;
	}

	public Integer getSlot1Id() {
		return slot1Id;
	}

	public Integer getSlot2Id() {
		return slot2Id;
	}

	public void setImsi1(String imsi1) {
		this.imsi1 = imsi1;
	}

	public void setImsi2(String imsi2) {
		this.imsi2 = imsi2;
	}

	public void setDeviceId1(String deviceId1) {
		this.deviceId1 = deviceId1;
	}

	public void setDeviceId2(String deviceId2) {
		this.deviceId2 = deviceId2;
	}

	public void setPhoneType1(Integer phoneType1) {
		this.phoneType1 = phoneType1;
	}

	public void setPhoneType2(Integer phoneType2) {
		this.phoneType2 = phoneType2;
	}

	public String getImsi1() {
		return imsi1;
	}

	public String getImsi2() {
		return imsi2;
	}

	public void setFallbackId(String fallbackId) {
		this.fallbackId = fallbackId;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isAvailable() {
		return available;
	}
	
}
