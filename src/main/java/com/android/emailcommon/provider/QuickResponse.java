package com.android.emailcommon.provider;

import android.net.Uri;

/**
 * Canned replies of an account, in the QuickResponse table.
 */
public final class QuickResponse {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/quickresponse");

    private QuickResponse() {
    }
}
