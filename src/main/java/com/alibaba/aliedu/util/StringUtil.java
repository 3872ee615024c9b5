package com.alibaba.aliedu.util;

import android.text.Editable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class StringUtil {

    /**
     * Check if the given string is blank. A string is blank if it is null or empty. White spaces
     * will be trimmed off first.
     */
    public static boolean isBlank(String value) {
        return (value == null || value.trim().length() == 0);
    }
    
    public static boolean isBlank(Editable editable) {
    	return (editable == null || isBlank(editable.toString()));
    }
    
    /**
     * Join a list of objects into a string with specified delimiter.
     * @param objects The objects to be joined.
     * @param delimiter The delimiter string used to join the objects.
     * @return The joined string. If objects is null, null is returned. A null delimiter
     * defaults to ",".
     */
    public static String join(List<String> objects, String delimiter) {
        // A null list returns null, while an empty list returns "". Null elements are appended as
        // "null".
        if (objects == null) {
            return null;
        }
        if (delimiter == null) {
            delimiter = ",";
        }
        
        int size = objects.size();
        if (size == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(objects.get(0));
        for (int i = 1; i < size; ++i) {
            builder.append(delimiter).append(objects.get(i));
        }
        return builder.toString();
    }

    /**
     * Join an array of strings into a string with specified delimiter.
     * @param objects
     * @return
     * @see StringUtil#join(List, String)
     */
    public static String join(String[] objects, String delimiter) {
        if (objects == null) {
            return null;
        }

        int len = objects.length;
        if (len == 0){
            return "";
        }
        
        // The array version checks for emptiness before defaulting the delimiter. The result is
        // the same as in the List version.
        if (delimiter == null) {
            delimiter = ",";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(objects[0]);
        for (int i = 1; i < len; i++) {
            builder.append(delimiter).append(objects[i]);
        }
        
        return builder.toString();
    }

	public static String[] splitByDelimiter(String orig,
			String delimiter) {
		if (orig == null) {
			return null;
		}
		if (delimiter == null) {
			delimiter = ",";
		}
		// The delimiter is a regular expression, and trailing empty strings are dropped. For
		// example, "a,b,," splits into [a, b], while a delimiter of "." splits on every character.
		return orig.split(delimiter);
	}

    /**
     * Join the string repeatedly with the delimiter.
     * e.g. repeatJoin("a", ",", 3) => a,a,a
     * @param str String to repeat
     * @param times The repeat times
     */
    public static String repeatJoin(String str,
            String delimiter,
            int times) {
        // Returns null rather than "" when times is 0 or less. With times 1 only str is returned.
        if (str == null || times <= 0) {
            return null;
        }

        if (delimiter == null) {
            delimiter = ",";
        }

        int idx = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        while (++idx < times) {
            sb.append(delimiter).append(str);
        }

        return sb.toString();
    }
    
	/**
	 * Compare two strings by trimmed.
	 * 
	 * @param one The first string to compare.
	 * @param another The second string to compare.
	 * @return The returned value is a negative integer, zero, or a positive
	 * integer as this object is less than, equal to, or greater than the
	 * specified object.
	 */
	public static int compareTrimmed(String one, String another) {
		// Any null argument gives -1, even when both are null.
		if (one == null || another == null) {
			return -1;
		}
		one = one.trim();
		another = another.trim();
		return one.compareTo(another);
	}

    public static String urlEncode(String str, String enc) {
        String result = str;
        if (enc == null) {
            enc = "UTF-8";
        }

        try {
            // With UTF-8, "a b&c" becomes "a+b%26c". When the encoding is unsupported, str is
            // returned unchanged.
            result = URLEncoder.encode(str, enc);
        } catch (UnsupportedEncodingException e) {

        }

        return result;
    }
}
