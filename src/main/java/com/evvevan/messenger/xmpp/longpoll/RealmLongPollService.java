package com.evvevan.messenger.xmpp.longpoll;

import com.evvevan.messenger.xmpp.account.AccountConnectionException;

import javax.annotation.Nullable;

/**
 * The realm's side of a long-poll loop: startLongPolling() gets what the first wait needs (the
 * long-poll server), waitForResult() waits for updates, hands them on and returns what the next
 * wait needs.
 */
public interface RealmLongPollService {

    @Nullable
    Object startLongPolling() throws AccountConnectionException;

    /**
     * Takes what startLongPolling() or the previous call returned; null is allowed both in and
     * out.
     */
    @Nullable
    Object waitForResult(@Nullable Object longPollingData) throws AccountConnectionException;
}
