package com.alibaba.aliedu.contacts.provider;

/**
 * Type codes (data2) of the extra entries of a synced cloud contact, from the label the server
 * sends in the entry's "name". The labels are those of ContactExtendKeys; an unknown or empty
 * label gives the kind's "other" type.
 */
public class MimeTypeContract {

    static int typeOf(String[] labels, String label, int other) {
        if (label != null) {
            for (int i = 0; i < labels.length; i++) {
                if (label.equalsIgnoreCase(labels[i])) {
                    return i;
                }
            }
        }
        return other;
    }

    public static class EmailType {
        public static int typeOf(String label) {
            return MimeTypeContract.typeOf(ContactExtendKeys.Email.LABELS, label, 3);
        }
    }

    public static class PhoneType {
        public static int typeOf(String label) {
            return MimeTypeContract.typeOf(ContactExtendKeys.Phone.LABELS, label, 7);
        }
    }

    public static class PostalType {
        public static int typeOf(String label) {
            return MimeTypeContract.typeOf(ContactExtendKeys.Address.LABELS, label, 3);
        }
    }

    public static class DateType {
        public static int typeOf(String label) {
            return MimeTypeContract.typeOf(ContactExtendKeys.Event.LABELS, label, 2);
        }
    }

    /**
     * An organization entry is one field: the upload reads data2 4 as the department (data5) and
     * 5 as the title (data4); the company name is the work organization (1).
     */
    public static class OrganizationType {
        public static int typeOf(String label) {
            if ("department".equals(label)) {
                return 4;
            } else if ("title".equals(label)) {
                return 5;
            } else if ("companyName".equals(label)) {
                return 1;
            }
            return 2;
        }
    }

    public static class ImType {
        public static int typeOf(String label) {
            return MimeTypeContract.typeOf(ContactExtendKeys.Im.LABELS, label, 3);
        }
    }

    public static class CommunityType {
        static final String[] LABELS = {"custom", "weibo", "weixin", "other"};

        public static int typeOf(String label) {
            return MimeTypeContract.typeOf(LABELS, label, 3);
        }
    }

    public static class WebsiteType {
        public static int typeOf(String label) {
            return MimeTypeContract.typeOf(ContactExtendKeys.Url.LABELS, label, 7);
        }
    }
}
