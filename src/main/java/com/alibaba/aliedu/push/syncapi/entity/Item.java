/*
 * Base for synced entries such as Mail, holding an action code and a local id.
 */
package com.alibaba.aliedu.push.syncapi.entity;

//同步返回标签
public class Item {
    public int action;
    public long localId;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
