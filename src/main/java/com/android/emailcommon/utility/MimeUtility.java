package com.android.emailcommon.utility;

/**
 * MIME type checks.
 */
public class MimeUtility {

    /**
     * Whether the MIME type matches one of the patterns. A pattern is "type/subtype", where either
     * part may be "*"; case is ignored. A null type matches nothing.
     */
    public static boolean mimeTypeMatches(String mimeType, String[] patterns) {
        if (mimeType == null || patterns == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (mimeTypeMatches(mimeType, pattern)) {
                return true;
            }
        }
        return false;
    }

    private static boolean mimeTypeMatches(String mimeType, String pattern) {
        if (pattern == null) {
            return false;
        }
        String[] type = mimeType.trim().toLowerCase().split("/", 2);
        String[] wanted = pattern.trim().toLowerCase().split("/", 2);
        if (!wanted[0].equals("*") && !wanted[0].equals(type[0])) {
            return false;
        }
        if (wanted.length < 2 || wanted[1].equals("*")) {
            return true;
        }
        return type.length == 2 && wanted[1].equals(type[1]);
    }
}
