package com.android.emailcommon.mail;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Several named values packed into one string, as the meetingInfo column of a message holds
 * them: each value followed by \u0002 and its name, entries separated by \u0001.
 */
public class PackedString {
    private static final char DELIMITER_ELEMENT = '\u0001';
    private static final char DELIMITER_TAG = '\u0002';

    /**
     * Collects the values; a repeated name replaces the earlier value.
     */
    public static class Builder {
        private final Map<String, String> values = new LinkedHashMap<String, String>();

        public Builder put(String name, String value) {
            values.put(name, value);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(DELIMITER_ELEMENT);
                }
                if (entry.getValue() != null) {
                    sb.append(entry.getValue());
                }
                sb.append(DELIMITER_TAG);
                sb.append(entry.getKey());
            }
            return sb.toString();
        }
    }
}
