/*
 * The checked base for account failures. Subclasses pass either an account id or a message as the
 * message.
 */
package com.evvevan.messenger.xmpp.account;

public class AccountException extends Exception {

    public AccountException(String message) {
        super(message);
    }

    public AccountException(Throwable cause) {
        super(cause);
    }

    public AccountException(String message, Throwable cause) {
        super(message, cause);
    }
}
