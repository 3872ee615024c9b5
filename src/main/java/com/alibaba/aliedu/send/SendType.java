/*
 * Selects the manager in SendManagerFactory; each constant carries a fixed int.
 */
package com.alibaba.aliedu.send;

public enum SendType {
    Chat(0),
    Notification(1),
    Homework(2);

    private int value;

    private SendType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
