package com.evvevan.messenger.xmpp.account;

import javax.annotation.Nonnull;

/**
 * Made by a realm for one configuration: connect() logs in with it (a refused login throws), build()
 * makes the account.
 */
public interface AccountBuilder {

    /**
     * Called before build(). A refused login throws, and no account should be built then.
     */
    void connect() throws AuthenticationException;

    void disconnect();

    @Nonnull
    Account build(@Nonnull Data data);

    /**
     * Carries the id under which the built account is stored.
     */
    final class Data {

        @Nonnull
        private final String accountId;

        public Data(@Nonnull String accountId) {
            this.accountId = accountId;
        }

        @Nonnull
        public String getAccountId() {
            return accountId;
        }
    }
}
