package com.evvevan.messenger.xmpp.account;

import android.os.Parcelable;

/**
 * The settings an account logs in with; each realm has its own kind, stored encrypted with the account.
 */
public interface AccountConfiguration extends Parcelable {

    /**
     * XMPP configurations return the login as typed, domain included.
     */
    String getLogin();
}
