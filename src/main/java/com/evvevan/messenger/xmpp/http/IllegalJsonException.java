package com.evvevan.messenger.xmpp.http;

import java.io.IOException;

/**
 * A response body that is not the JSON the transaction expects.
 */
public class IllegalJsonException extends IOException {

    /**
     * It is an IOException, so callers of HttpTransactions.execute catch it together with network
     * failures.
     */
    public IllegalJsonException(Throwable cause) {
        super(cause);
    }
}
