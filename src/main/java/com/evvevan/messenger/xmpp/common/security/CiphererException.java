/*
 * Checked exception wrapping whatever made a cipher, hash or key step fail.
 */
package com.evvevan.messenger.xmpp.common.security;

public class CiphererException extends Exception {

    public CiphererException(Throwable cause) {
        super(cause);
    }
}
