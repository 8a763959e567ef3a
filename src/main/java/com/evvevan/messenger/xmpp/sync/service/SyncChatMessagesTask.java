/*
 * Syncs the messages of each VK chat already stored in the chat table. It reads the original_id of
 * every chat row with the VK account type. For each id, MessagingContentHelper fetches the
 * messages, and the returned operations are applied as a separate batch. Other account types do
 * nothing. Whether chats were synced just before this depends on the order chosen by SyncAllTask.
 */
package com.evvevan.messenger.xmpp.sync.service;

import android.database.Cursor;

import com.miriria.mms.MmsApp;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;
import com.evvevan.messenger.xmpp.vk.VkAccount;

import java.io.IOException;

final class SyncChatMessagesTask extends SyncTask {

    private final ChatTable chatTable = new ChatTable();


    SyncChatMessagesTask(Account account) {
        // The messages sync type is sent in every broadcast this task emits.
        super(account, WorkingSyncService.SyncType.MESSAGES);
    }

    @Override
    protected void doSync() throws IOException, AccountConnectionException {
        final int accountType = account.type;
        L.v("SyncChatMessagesTask: run, account type " + accountType);

        // Only VK accounts are handled. Any other type does no work and still reports finished
        // through SyncTask.run.
        switch (accountType) {
            case Accounts.Type.VKONTAKTE:
                final Cursor chatCursor = getVkChatsIds();
                if (chatCursor != null) {
                    // An empty cursor skips the loop but is still closed below, as is one whose
                    // fetch fails.
                    try {
                        if (chatCursor.moveToFirst()) {
                            // The account is built once and reused for every chat.
                            final VkAccount vkAccount = (VkAccount) getAccount();
                            while (!chatCursor.isAfterLast()) {
                                // Column 0 is original_id, the only column in the projection.
                                final String userId = chatCursor.getString(0);
                                // Each chat gets its own batch. A database failure in one batch is
                                // reported by applyBatch, and the loop still goes on to the next
                                // chat.
                                applyBatch(MessagingContentHelper.handleVkMessages(userId, vkAccount));
                                chatCursor.moveToNext();
                            }
                        }
                    } finally {
                        chatCursor.close();
                    }
                }
                break;
        }
    }

    /**
     * The VK type is passed as a selection argument rather than concatenated, and no sort order is
     * given.
     */
    private Cursor getVkChatsIds() {
        return MmsApp.getApplication().getApplicationContext().getContentResolver().query(
                chatTable.CONTENT_URI,
                new String[]{"original_id"},
                "account_type = ?",
                new String[]{String.valueOf(Accounts.Type.VKONTAKTE)},
                null);
    }
}
