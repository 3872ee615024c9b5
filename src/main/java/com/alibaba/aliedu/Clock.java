package com.alibaba.aliedu;

/**
 * The time source of the notifications, so that their timing can be checked.
 */
public class Clock {
    public static final Clock INSTANCE = new Clock();

    protected Clock() {
    }

    public long getTime() {
        return System.currentTimeMillis();
    }
}
