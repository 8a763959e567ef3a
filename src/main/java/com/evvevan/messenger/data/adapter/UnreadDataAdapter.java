/*
 * Reduces a Chat to the two columns of an unread-threads row: its id as thread_id and its account
 * type as thread_type.
 */
package com.evvevan.messenger.data.adapter;

import android.content.ContentValues;

import com.evvevan.messenger.model.Chat;

public class UnreadDataAdapter implements IAdapter<Chat> {

    @Override
    public ContentValues adapt(Chat item) {
        ContentValues values = new ContentValues();
        values.put("thread_id", item.id);
        values.put("thread_type", item.accountType);
        return values;
    }

}
