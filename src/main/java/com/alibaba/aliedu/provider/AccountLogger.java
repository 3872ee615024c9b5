package com.alibaba.aliedu.provider;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

/**
 * Logs the accounts known to the account manager and to the email provider.
 */
public class AccountLogger {

    @VisibleForTesting
    static final String ACCOUNT_SEPARATOR = " _";

    public static void printAccounts(Context context,
            List<com.android.emailcommon.provider.Account> emailProviderAccounts,
            Account[] accountManagerAccounts, Context mContext) {
        logAccounts(context, emailProviderAccounts, accountManagerAccounts, mContext, true);
    }

    /**
     * Logs the account manager accounts and the email provider accounts. Always returns false.
     */
    private static boolean logAccounts(Context context,
            List<com.android.emailcommon.provider.Account> emailProviderAccounts,
            Account[] accountManagerAccounts, Context mContext, boolean getAccountError) {
        if ((null != accountManagerAccounts) && accountManagerAccounts.length > 0) {

            StringBuilder accountsInAccountManagerErrorBuffer = new StringBuilder();
            for (int i = 0; i < accountManagerAccounts.length; i++) {
                accountsInAccountManagerErrorBuffer.append(accountManagerAccounts[i].name);
                // We append a space after each account to give separation between the different
                // accounts.
                accountsInAccountManagerErrorBuffer.append(" ");
            }

            Log.d("Email", "Print accountManagerAccounts "
                    + accountsInAccountManagerErrorBuffer.toString());
        }

        if ((null != emailProviderAccounts) && emailProviderAccounts.size() > 0) {
            StringBuilder accountsWithError = new StringBuilder();
            for (int i = 0; i < emailProviderAccounts.size(); i++) {
                accountsWithError.append(emailProviderAccounts.get(i).mEmailAddress);
                accountsWithError.append(" ");
            }
            Log.d("Email", "Print emailProviderAccounts " + accountsWithError.toString());
        }

        return false;
    }
}
