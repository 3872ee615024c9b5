package com.taobao.statistic;

import java.util.Properties;

/**
 * Stand-in for the maker's usage-statistics SDK (TBS), which can't be had. The app only reports
 * page visits, the signed-in account and custom events to it; nothing is read back, so this
 * stand-in keeps nothing and sends nothing.
 */
public class TBS {

    public static void updateUserAccount(String account) {
    }

    public static void userRegister(String account) {
    }

    public static class Page {

        public static void create(String page) {
        }

        public static void enter(String page) {
        }

        public static void leave(String page) {
        }

        public static void destroy(String page) {
        }
    }

    public static class Ext {

        public static void commitEvent(String event, Properties properties) {
        }
    }
}
