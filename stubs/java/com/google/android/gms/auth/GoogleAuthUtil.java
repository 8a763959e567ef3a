// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (Google sign-in, not
// served and not rebuilt): the token of a Google account is the one the device's AccountManager holds
// for it (a run puts the account and its token there); an account without one needs the user's consent.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws java.io.IOException, UserRecoverableAuthException, GoogleAuthException {
        final AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                // Only reads the cached token, while the library fetches one from Play services.
                final String token = accountManager.peekAuthToken(account, scope);
                if (token == null) {
                    throw new UserRecoverableAuthException("NeedPermission",
                            AccountManager.newChooseAccountIntent(account, null, new String[]{GOOGLE_ACCOUNT_TYPE}, false, null, scope, null, null));
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
