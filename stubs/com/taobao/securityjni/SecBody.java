package com.taobao.securityjni;

import android.content.Context;

/**
 * Stand-in for the maker's native request-signing library, which can't be had. It signs
 * nothing: the login request is sent without a signature, as the app does when the library
 * fails.
 */
public class SecBody {

    public SecBody(Context context) {
    }

    public String getSecBodyData(String timestamp) {
        throw new UnsupportedOperationException("security library not available");
    }
}
