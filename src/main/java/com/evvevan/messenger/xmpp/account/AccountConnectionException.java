package com.evvevan.messenger.xmpp.account;

/**
 * The account with the given id could not connect to its server.
 */
public class AccountConnectionException extends AccountException {

    public AccountConnectionException(String accountId) {
        // The account id becomes the exception's message.
        super(accountId);
    }

    public AccountConnectionException(String accountId, Throwable cause) {
        super(accountId, cause);
    }
}
