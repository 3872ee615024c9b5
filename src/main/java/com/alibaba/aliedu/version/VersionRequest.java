/*
 * Holds the fields of the update-check request that VersionChecker fills in; type is "1" until
 * setType is called.
 */
package com.alibaba.aliedu.version;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 用于检测更新的json
 *
 */
public class VersionRequest {
    private String packageName;
    private String version;
    private String type = "1";
    private String md5;

    @JsonIgnore
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String toString() {
        // Prints version, type and md5 one per line; packageName is not printed.
        StringBuilder sb = new StringBuilder("VersionRequest : \n");
        sb.append("version : ").append(version).append("\n");
        sb.append("type : ").append(type).append("\n");
        sb.append("md5 : ").append(md5).append("\n");
        return sb.toString();
    }
}
