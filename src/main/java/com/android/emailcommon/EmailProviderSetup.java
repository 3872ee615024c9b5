package com.android.emailcommon;

import android.content.ContentProviderClient;
import android.content.Context;

import java.io.IOException;

/**
 * Checks, before a service proxy is used, that the email provider (authority
 * com.alibaba.aliedu.provider) can be reached from this process, starting it if needed.
 */
public class EmailProviderSetup {

    private static final String AUTHORITY = "com.alibaba.aliedu.provider";

    /**
     * @throws IOException when no provider answers to the authority
     */
    public static void init(Context context) throws IOException {
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(AUTHORITY);
        if (client == null) {
            throw new IOException("Email provider unavailable: " + AUTHORITY);
        }
        client.release();
    }
}
