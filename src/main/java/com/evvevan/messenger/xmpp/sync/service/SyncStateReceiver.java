/*
 * Turns the sync broadcasts sent by SyncTask into listener calls. The action selects started,
 * finished or error, and the type and account extras are passed through unchanged.
 */
package com.evvevan.messenger.xmpp.sync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvevan.messenger.model.Account;

import javax.annotation.Nonnull;

public final class SyncStateReceiver extends BroadcastReceiver {

    @Nonnull
    private final OnSyncStateChangedListener listener;

    public SyncStateReceiver(@Nonnull OnSyncStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing type extra becomes 0, and a missing account arrives as null.
            final int type = intent.getIntExtra(WorkingSyncService.Extra.TYPE, 0);
            final Account account = intent.getParcelableExtra(WorkingSyncService.Extra.ACCOUNT);
            // Unknown actions are ignored, and the error message extra is never read here.
            if (WorkingSyncService.Action.SYNC_STARTED.equals(action)) {
                listener.onSyncStarted(type, account);
            } else if (WorkingSyncService.Action.SYNC_FINISHED.equals(action)) {
                listener.onSyncFinished(type, account);
            } else if (WorkingSyncService.Action.SYNC_ERROR.equals(action)) {
                listener.onSyncError(type, account);
            }
        }
    }
}
