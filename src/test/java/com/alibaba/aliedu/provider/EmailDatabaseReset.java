package com.alibaba.aliedu.provider;

import com.alibaba.aliedu.AppStateReset;

/** Tests that use the email provider forget the app's static state after each test. */
public final class EmailDatabaseReset {

    private EmailDatabaseReset() {
    }

    public static void reset() {
        AppStateReset.reset();
    }
}
