/*
 * Converts a Chat into the values for one chat table row; DataManageService feeds it each chat of
 * a save batch.
 */
package com.evvevan.messenger.data.adapter;

import android.content.ContentValues;

import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.model.Chat;

public class ChatsDataAdapter implements IAdapter<Chat> {

    @Override
    public ContentValues adapt(Chat item) {
        ContentValues values = new ContentValues();

        // The date column is declared NOT NULL, so a chat whose date is null cannot be inserted.
        values.put(ChatTable.COLUMN_DATE, item.date);
        values.put(ChatTable.COLUMN_ERROR, item.error);

        values.put(ChatTable.COLUMN_SNIPPET, item.snippet);
        values.put(ChatTable.COLUMN_SNIPPET_CS, item.snippetCs);
        // The chat's own id goes to original_id, while the row's _id is assigned by autoincrement.
        values.put(ChatTable.COLUMN_ORIGINAL_ID, item.id);
        values.put(ChatTable.COLUMN_MESSAGE_COUNT, item.messageCount);
        values.put(ChatTable.COLUMN_RECIPIENT_IDS, item.recipientIds);
        values.put(ChatTable.COLUMN_READ, item.isRead ? 1 : 0);
        values.put(ChatTable.COLUMN_HAS_ATTACHMENT, item.hasAttachment ? 1 : 0);
        values.put(ChatTable.COLUMN_ACCOUNT_TYPE, item.accountType);

        return values;
    }

}
