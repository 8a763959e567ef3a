/*
 * Builds conversation-row values from a Message.
 */
package com.evvevan.messenger.data.adapter;

import android.content.ContentValues;

import com.evvevan.messenger.model.Message;

public class MessagesDataAdapter implements IAdapter<Message>{

    @Override
    public ContentValues adapt(Message item) {
        ContentValues values = new ContentValues();

        values.put("account_type", item.accountType.getValue());
        values.put("address" /*FROM */, item.authorName);
        values.put("body", item.text);

        values.put("avatar", item.avatar);
        values.put("chat_id", item.chatId);
        // type is 1 for incoming and 0 for outgoing messages.
        values.put("type", item.isIncoming ? 1 : 0);

        // read is the inverse of isUnread, so an unread message stores 0.
        values.put("read", item.isUnread ? 0 : 1);

        values.put("date", item.timeMillis);

        return values;
    }

}
