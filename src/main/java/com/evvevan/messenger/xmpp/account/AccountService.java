package com.evvevan.messenger.xmpp.account;

import javax.annotation.Nonnull;

public interface AccountService {

    void init();

    /**
     * Logs in with the builder's configuration and stores the account, enabled, with its
     * configuration encrypted by the realm's cipherer.
     */
    @Nonnull
    Account saveAccount(@Nonnull AccountBuilder accountBuilder) throws AuthenticationException;
}
