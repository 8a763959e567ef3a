/*
 * Runs a long-poll loop on the thread that calls start: the first polling data comes from
 * startLongPolling, and each waitForResult result is passed into the next call. The loop continues
 * until isStopped reports true. stop0 does nothing, so a stop takes effect only after the current
 * waitForResult returns and the loop condition is checked again.
 */
package com.evvevan.messenger.xmpp.service;

import android.content.Context;

import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.longpoll.RealmLongPollService;

import javax.annotation.Nonnull;

public abstract class LongPollAccountConnection extends BaseAccountConnection {

    @Nonnull
    private final RealmLongPollService realmLongPollService;

    protected LongPollAccountConnection(@Nonnull Context context, @Nonnull Account account, @Nonnull RealmLongPollService realmLongPollService, int retryCount) {
        super(context, account, retryCount);
        this.realmLongPollService = realmLongPollService;
    }

    @Override
    public void start0() throws AccountConnectionException {
        // The returned object is opaque here; it is only passed back to the realm service.
        Object longPollingData = realmLongPollService.startLongPolling();
        // isStopped is also true after stopDelayed, so a delayed stop ends the loop at its next
        // check.
        while (!isStopped()) {
            longPollingData = realmLongPollService.waitForResult(longPollingData);
        }
    }

    @Override
    protected void stop0() {

    }
}
