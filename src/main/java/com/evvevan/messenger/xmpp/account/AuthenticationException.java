package com.evvevan.messenger.xmpp.account;

import android.content.Intent;

/**
 * A login that was refused or could not be made. The status is one of the codes below; the intent,
 * if any, lets the user fix the cause (for example Google's sign-in screen).
 */
public class AuthenticationException extends AccountException {

    /**
     * The codes are not contiguous; compare only with these constants.
     */
    public static final int STATUS_ERROR = 1003;
    public static final int STATUS_NETWORK_ERROR = 1005;
    public static final int STATUS_GOOGLE_AUTH_ERROR = 1009;
    /**
     * Has the same value, 1011, as GoogleXmppAccountConfiguration.REQUEST_USER_AUTHENTICATION.
     */
    public static final int STATUS_USER_RECOVERABLE = 1011;

    private final int connectionStatus;

    /**
     * In the shown code, only the user-recoverable status carries an intent; it is null for the
     * others.
     */
    private final Intent intent;

    public AuthenticationException(int connectionStatus, String message, Intent intent) {
        super(message);
        this.connectionStatus = connectionStatus;
        this.intent = intent;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public Intent getIntent() {
        return intent;
    }
}
