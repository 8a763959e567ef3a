package com.evvevan.messenger.xmpp.account;

/**
 * Unchecked failure of the account with the given id (its login).
 */
public class AccountRuntimeException extends RuntimeException {

    public AccountRuntimeException(String accountId, Throwable cause) {
        // The account id becomes the exception's message.
        super(accountId, cause);
    }
}
