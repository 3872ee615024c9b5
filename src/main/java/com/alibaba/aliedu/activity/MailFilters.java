/*
 * Mail filter kinds, each carrying an int code.
 */
package com.alibaba.aliedu.activity;

public class MailFilters {
    /**
     * 邮件过滤类型
     */
    public static enum FilterType {
        ALL(0),
        UNREAD(1),
        STAR(2);

        private int code;

        private FilterType(int cd) {
            code = cd;
        }

        public int getCode() {
            return code;
        }

        /**
         * Codes equal ordinals, so fromCode(2) returns STAR, and a code outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static FilterType fromCode(int cd) {
            return FilterType.values()[cd];
        }

        public int getValue() {
            return code;
        }
    }
}
