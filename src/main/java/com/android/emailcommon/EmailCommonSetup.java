package com.android.emailcommon;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Setup the mail code needs in a process before it talks to the mail services: a private
 * directory for temporary files (attachments being sent or fetched). A service proxy runs it when
 * it is made; running it again does no harm.
 */
public class EmailCommonSetup {

    /**
     * @throws IOException when the temporary directory can't be made
     */
    public static synchronized void init(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "email_tmp");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't make " + dir);
        }
    }
}
