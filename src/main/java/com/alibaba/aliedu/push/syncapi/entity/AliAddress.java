/*
 * Plain holder of one mail address and its display name. The empty constructor leaves both fields
 * null for later setting, while the two-argument constructor sets both at once.
 */
package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 地址：邮箱地址与显示名，JSON中为 {"address":..., "alias":...}。
 */
public class AliAddress {
    public String address;
    public String alias;

    public AliAddress() {
    }

    public AliAddress(String address, String alias) {
        this.address = address;
        this.alias = alias;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
