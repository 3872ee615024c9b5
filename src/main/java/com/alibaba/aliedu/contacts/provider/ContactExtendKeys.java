package com.alibaba.aliedu.contacts.provider;

/**
 * Labels sent to the server for the extra entries of a cloud contact (ContactExtend): the flag
 * names the kind of entry, and each kind turns the type code stored in data2 into its label.
 * MimeTypeContract turns the labels back into type codes when a contact is synced down.
 */
public class ContactExtendKeys {

    static String label(String[] labels, int typeCode) {
        if (typeCode >= 0 && typeCode < labels.length && labels[typeCode] != null) {
            return labels[typeCode];
        }
        return "other";
    }

    /**
     * The flag of each mime type, in the order ContactExtend reads them (1 phone … 8 address);
     * 0 for a mime type without labels.
     */
    public static class MimeType {
        public static int getFlag(String mimeType) {
            if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
                return 1;
            } else if ("vnd.android.cursor.item/website".equals(mimeType)) {
                return 2;
            } else if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
                return 3;
            } else if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
                return 4;
            } else if ("vnd.android.cursor.item/im".equals(mimeType)) {
                return 5;
            } else if ("vnd.android.cursor.item/contact_event".equals(mimeType)
                    || "vnd.android.cursor.item/date".equals(mimeType)) {
                return 6;
            } else if ("vnd.android.cursor.item/relation".equals(mimeType)) {
                return 7;
            } else if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
                return 8;
            }
            return 0;
        }
    }

    // Type codes as in ContactsContract.CommonDataKinds (0 is the custom type).

    public static class Phone {
        static final String[] LABELS = {"custom", "home", "mobile", "work", "fax_work", "fax_home",
                "pager", "other"};

        public static String getLabel(int typeCode) {
            return label(LABELS, typeCode);
        }
    }

    public static class Url {
        static final String[] LABELS = {"custom", "homepage", "blog", "profile", "home", "work",
                "ftp", "other"};

        public static String getLabel(int typeCode) {
            return label(LABELS, typeCode);
        }
    }

    public static class Name {
        static final String[] LABELS = {"custom", "default", "other", "maiden", "short", "initials"};

        public static String getLabel(int typeCode) {
            return label(LABELS, typeCode);
        }
    }

    public static class Email {
        static final String[] LABELS = {"custom", "home", "work", "other", "mobile"};

        public static String getLabel(int typeCode) {
            return label(LABELS, typeCode);
        }
    }

    public static class Im {
        static final String[] LABELS = {"custom", "home", "work", "other"};

        public static String getLabel(int typeCode) {
            return label(LABELS, typeCode);
        }
    }

    public static class Event {
        static final String[] LABELS = {"custom", "anniversary", "other", "birthday"};

        public static String getLabel(int typeCode) {
            return label(LABELS, typeCode);
        }
    }

    public static class Relation {
        static final String[] LABELS = {"custom", "assistant", "brother", "child", "partner",
                "father", "friend", "manager", "mother", "parent", "partner", "referred_by",
                "relative", "sister", "spouse"};

        public static String getLabel(int typeCode) {
            return label(LABELS, typeCode);
        }
    }

    public static class Address {
        static final String[] LABELS = {"custom", "home", "work", "other"};

        public static String getLabel(int typeCode) {
            return label(LABELS, typeCode);
        }
    }
}
