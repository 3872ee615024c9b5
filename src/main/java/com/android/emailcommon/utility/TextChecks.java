package com.android.emailcommon.utility;

/**
 * Character checks on names and addresses.
 */
public class TextChecks {

    /**
     * Whether the text holds at least one Han (Chinese) character.
     */
    public static boolean containsHanCharacters(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }
}
