/*
 * Plain data holder for a version-check response: a status, a message, a mustUpdate string and a
 * nested VersionData with version, type, md5, url and description. Each field is read and written
 * through its getter and setter, and toString prints them line by line.
 */
package com.alibaba.aliedu.version;

public class VersionResponse {
    /**
     * Stays -2 until setStatus is called.
     */
    private int status = -2;
    private String msg;
    private String mustUpdate;
    private VersionData data;

    public VersionResponse() {
        // The nested data is created up front so getData and toString work before setData is
        // called; after setData(null), toString throws NullPointerException.
        data = new VersionData();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMustUpdate() {
        return mustUpdate;
    }

    public void setMustUpdate(String mustUpdate) {
        this.mustUpdate = mustUpdate;
    }

    public VersionData getData() {
        return data;
    }

    public void setData(VersionData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("VersionResponse: ");
        sb.append("status: ").append(status).append("\n");
        sb.append("msg: ").append(msg).append("\n");
        sb.append("mustupdate: ").append(mustUpdate).append("\n");
        sb.append("data: ").append(data.toString()).append("\n");
        return sb.toString();
    }

    /**
     * This is a non-static inner class, so each instance is tied to an enclosing VersionResponse
     * and can only be created through one.
     */
    public class VersionData {
        private String version;
        /**
         * Stays 0 until setType is called.
         */
        private int type = 0;
        private String md5;
        private String url;
        private String description;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("data: ");
            sb.append("version: ").append(version).append("\n");
            sb.append("type: ").append(String.valueOf(type)).append("\n");
            sb.append("md5: ").append(md5).append("\n");
            sb.append("url: ").append(url).append("\n");
            sb.append("description: ").append(description).append("\n");
            return sb.toString();
        }
    }


}
