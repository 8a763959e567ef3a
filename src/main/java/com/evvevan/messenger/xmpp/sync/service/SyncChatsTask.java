/*
 * Syncs the chat list of a VK account. It passes the given content resolver and the built VK
 * account to MessagingContentHelper and applies the returned operations as one batch. Other
 * account types are a no-op.
 */
package com.evvevan.messenger.xmpp.sync.service;

import android.content.ContentResolver;

import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;
import com.evvevan.messenger.xmpp.vk.VkAccount;

import java.io.IOException;

final class SyncChatsTask extends SyncTask {

    /**
     * Used only by the chat helper; the inherited resolver is the one that applies batches.
     */
    private final ContentResolver contentResolver;

    SyncChatsTask(ContentResolver contentResolver, Account account) {
        // The chats sync type identifies this task in started, finished and error broadcasts.
        super(account, WorkingSyncService.SyncType.CHATS);
        this.contentResolver = contentResolver;
    }

    @Override
    protected void doSync() throws IOException, AccountConnectionException {
        final int accountType = account.type;
        L.v("SyncChatsTask: run, account type " + accountType);

        switch (accountType) {

            case Accounts.Type.VKONTAKTE:
                applyBatch(MessagingContentHelper.handleVkChats(contentResolver, (VkAccount) getAccount()));
                break;
        }
    }
}
