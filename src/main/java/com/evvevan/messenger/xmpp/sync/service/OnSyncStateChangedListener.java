/*
 * Callbacks for sync start, finish and error, each given the sync type and the account;
 * SyncStateReceiver calls them.
 */
package com.evvevan.messenger.xmpp.sync.service;

import com.evvevan.messenger.model.Account;

public interface OnSyncStateChangedListener {

    void onSyncStarted(int syncType, Account account);

    void onSyncFinished(int syncType, Account account);

    void onSyncError(int syncType, Account account);
}
