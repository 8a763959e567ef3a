/*
 * Base class for a single sync step. Run sends a started broadcast, calls the subclass's doSync,
 * then sends finished. If doSync throws a network or account-connection exception, it sends an
 * error broadcast carrying a string resource id instead. Every broadcast carries the task's sync
 * type and account, added in buildIntent and sent through the service's broadcast manager.
 * Subclasses pass their content provider operations to applyBatch, which sends its own error
 * broadcast on a database failure without stopping the sync.
 */
package com.evvevan.messenger.xmpp.sync.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.miriria.mms.MmsApp;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.util.Collections;

import java.io.IOException;
import java.util.ArrayList;

abstract class SyncTask implements Runnable {

    protected final Account account;

    protected final ContentResolver contentResolver;

    private final int type;

    SyncTask(Account account, int type) {
        L.v("SyncTask: init");
        this.account = account;
        // Taken from the application, independent of any resolver a subclass is given.
        this.contentResolver = MmsApp.getApplication().getContentResolver();
        this.type = type;
    }

    @Override
    public void run() {
        L.v("SyncTask: run");

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        send(buildIntent(WorkingSyncService.Action.SYNC_STARTED));
        try {
            doSync();
            // Finished is sent even when applyBatch already reported a database error during
            // doSync, so a receiver can see both an error and a finished broadcast for one run.
            send(buildIntent(WorkingSyncService.Action.SYNC_FINISHED));
        } catch (IOException e) {
            L.e(e);
            send(buildIntent(WorkingSyncService.Action.SYNC_ERROR).putExtra(WorkingSyncService.Extra.ERROR, R.string.xmpp_error_network_or_server));
        } catch (AccountConnectionException e) {
            L.e(e);
            send(buildIntent(WorkingSyncService.Action.SYNC_ERROR).putExtra(WorkingSyncService.Extra.ERROR, R.string.xmpp_error_sync));
        }
    }

    protected Intent buildIntent(String action) {
        return new Intent(action)
                .putExtra(WorkingSyncService.Extra.TYPE, type)
                .putExtra(WorkingSyncService.Extra.ACCOUNT, account);
    }

    protected void send(Intent intent) {
        WorkingSyncService.getBroadcastManager().sendBroadcast(intent);
    }

    protected void applyBatch(ArrayList<ContentProviderOperation> operations) {
        // An empty operation list skips the provider call and sends nothing.
        if (!Collections.isEmpty(operations)) {
            L.v("SyncTask: applyBatch size " + operations.size());
            try {
                contentResolver.applyBatch(MessengerContentProvider.AUTHORITY, operations);
            } catch (RemoteException e) {
                L.e(e);
                send(buildIntent(WorkingSyncService.Action.SYNC_ERROR).putExtra(WorkingSyncService.Extra.ERROR, R.string.xmpp_error_sync_database));
            } catch (OperationApplicationException e) {
                L.e(e);
                send(buildIntent(WorkingSyncService.Action.SYNC_ERROR).putExtra(WorkingSyncService.Extra.ERROR, R.string.xmpp_error_sync_database));
            }
        }
    }

    /**
     * Built afresh on each call; subclasses cast the result to the type-specific account class.
     */
    protected Object getAccount() {
        return Accounts.build(account);
    }

    protected abstract void doSync() throws IOException, AccountConnectionException;
}
