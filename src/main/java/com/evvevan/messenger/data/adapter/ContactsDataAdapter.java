/*
 * Maps an XmppContact onto contact column values keyed by literal column names, with the phone
 * number in data1 and the type in data2.
 */
package com.evvevan.messenger.data.adapter;

import android.content.ContentValues;

import com.evvevan.messenger.model.XmppContact;

public class ContactsDataAdapter implements IAdapter<XmppContact> {

    @Override
    public ContentValues adapt(XmppContact item) {
        ContentValues values = new ContentValues();

        values.put("contact_id", item.getId());
        values.put("display_name", item.getDisplayName());
        values.put("photo_thumb_uri", item.getPhotoThumbnail());
        values.put("data1", item.getPhoneNumber());
        values.put("data2", item.getType());
        // getAccountType() must not return null; the account type is stored as its integer value.
        values.put("account_type", item.getAccountType().getValue());

        return values;
    }

}
