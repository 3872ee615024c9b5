/*
 * Computes a file's MD5 as a hex string, reading it in 8 KB chunks; an unreadable file or a
 * missing algorithm gives null.
 */
package com.android.emailcommon.utility;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File digests, for checking downloads and installed packages.
 */
public class FileDigest {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The MD5 of the file, as 32 lower-case hex digits; null when the file can't be read.
     */
    public static String md5(Context context, String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // Only the n bytes actually read are hashed, since the last chunk rarely fills the
            // buffer.
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            byte[] md5 = digest.digest();
            // MD5 yields 16 bytes, so the string has 32 characters.
            char[] out = new char[md5.length * 2];
            for (int i = 0; i < md5.length; i++) {
                // The mask drops the sign that >> carries on a negative byte: 0xff shifts to -1,
                // then masks to 15, giving 'f'.
                out[i * 2] = HEX[(md5[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[md5[i] & 0x0f];
            }
            return new String(out);
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            // The stream is null when opening the file threw.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
