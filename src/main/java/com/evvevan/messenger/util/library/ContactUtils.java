package com.evvevan.messenger.util.library;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;

/**
 * Phone numbers and the phone's contacts.
 */
public final class ContactUtils {

    private ContactUtils() {}

    public static String stripSeparators(String number) {
        return PhoneNumberUtils.stripSeparators(number);
    }

    /**
     * Whether the address is a phone number that can be dialled (an e-mail address of an MMS can't).
     */
    public static boolean canBeCalled(String address) {
        return !Utils.isEmpty(address) && PhoneNumberUtils.isGlobalPhoneNumber(stripSeparators(address));
    }

    public static void launchAddContactActivity(Context context, String number) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        context.startActivity(intent);
    }

    /**
     * Shows the phone contact that has this number beside the anchor; false when there is none.
     */
    public static boolean showContactInfoIfExists(Activity activity, View anchor, String number) {
        if (Utils.isEmpty(number)) {
            return false;
        }
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            Uri contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
            ContactsContract.QuickContact.showQuickContact(activity, anchor, contactUri,
                    ContactsContract.QuickContact.MODE_LARGE, null);
            return true;
        } finally {
            cursor.close();
        }
    }
}
