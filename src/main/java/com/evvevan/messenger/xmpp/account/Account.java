package com.evvevan.messenger.xmpp.account;

import com.evvevan.messenger.xmpp.realm.Realm;

import javax.annotation.Nonnull;

/**
 * An account of a realm as its builder made it: the realm, its configuration and whether it is on.
 */
public interface Account {

    @Nonnull
    Realm getRealm();

    @Nonnull
    AccountConfiguration getConfiguration();

    /**
     * XMPP accounts always return true.
     */
    boolean isEnabled();
}
