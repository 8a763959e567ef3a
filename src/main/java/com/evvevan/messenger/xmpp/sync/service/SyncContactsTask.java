/*
 * Syncs an account's contact list. For GTalk, Facebook and XMPP accounts it applies the roster
 * operations from MessagingContentHelper. For VK it applies the friends list, fetched with the
 * built VK account. Each is applied as one batch, and other types do nothing but still report
 * finished.
 */
package com.evvevan.messenger.xmpp.sync.service;

import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;
import com.evvevan.messenger.xmpp.vk.VkAccount;

import java.io.IOException;

final class SyncContactsTask extends SyncTask {

    SyncContactsTask(Account account) {
        // The contacts sync type identifies this task in its sync broadcasts.
        super(account, WorkingSyncService.SyncType.CONTACTS);
    }

    @Override
    protected void doSync() throws IOException, AccountConnectionException {
        final int accountType = account.type;
        L.v("SyncContactsTask: run, account type " + accountType);

        switch (accountType) {
            // XMPP-based account types
            case Accounts.Type.GTALK:
            case Accounts.Type.FACEBOOK:
            case Accounts.Type.XMPP:
                applyBatch(MessagingContentHelper.handleXmppRoster(account));
                break;
            case Accounts.Type.VKONTAKTE:
                // The VK path gives the helper both the stored account and the built VK account.
                applyBatch(MessagingContentHelper.handleVkFriends(account, (VkAccount) getAccount()));
                break;
        }
    }

}
