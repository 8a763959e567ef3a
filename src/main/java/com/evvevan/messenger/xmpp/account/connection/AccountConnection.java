package com.evvevan.messenger.xmpp.account.connection;

import com.evvevan.messenger.xmpp.account.AccountConnectionException;

/**
 * A running link of one account to its server: start() blocks while it works, stop() ends it.
 */
public interface AccountConnection {

    boolean isStopped();

    /**
     * Failures of the link are thrown as AccountConnectionException.
     */
    void start() throws AccountConnectionException;

    void stop();

    void stopDelayed();

    boolean isInternetConnectionRequired();

    int getRetryCount();
}
