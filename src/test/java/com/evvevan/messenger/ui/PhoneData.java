package com.evvevan.messenger.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.host.ContactsProvider;
import stubs.host.TelephonyProvider;

/**
 * The phone's providers (stand-ins of stubs/) registered, and a few contacts and SMS put in them;
 * for the tests of the main screens and the start.
 */
public final class PhoneData {

    private PhoneData() {
    }

    /**
     * One provider object is created and registered under each of the three authorities, so rows
     * inserted through "sms" are the same rows seen through "mms" and "mms-sms".
     */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        TelephonyProvider telephony = Robolectric.buildContentProvider(TelephonyProvider.class).create(info).get();
        for (String authority : info.authority.split(";")) {
            ShadowContentResolver.registerProviderInternal(authority, telephony);
        }
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a row through the phone-data URI with a display name and a number.
     */
    public static void contact(Context context, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /**
     * An SMS into a box (Telephony.Sms.Inbox.CONTENT_URI, Sent...) dated minutesAgo; returns its thread.
     */
    public static long sms(Context context, Uri box, String address, String body, int minutesAgo, boolean read) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        // The long literal makes the multiplication long, so large minutesAgo cannot overflow int;
        // for example, 2 minutes gives a date 120000 ms before now.
        values.put(Telephony.Sms.DATE, System.currentTimeMillis() - minutesAgo * 60000L);
        values.put(Telephony.Sms.READ, read ? 1 : 0);
        // The thread id is set by the provider on insert, so it is read back by querying the
        // inserted row's own URI; the cursor is expected to hold exactly that one row.
        Cursor cursor = context.getContentResolver().query(context.getContentResolver().insert(box, values),
                new String[]{Telephony.Sms.THREAD_ID}, null, null, null);
        cursor.moveToFirst();
        long thread = cursor.getLong(0);
        cursor.close();
        return thread;
    }

    /** An incoming SMS from a number in the group thread of two members. */
    public static void groupSms(Context context, String member, String other, String from, int minutesAgo) {
        ContentValues values = new ContentValues();
        // The thread comes from the set of both members, so member order does not matter and the
        // same pair always gets the same thread; the sender need not be in the set.
        values.put(Telephony.Sms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(context, new HashSet<>(Arrays.asList(member, other))));
        values.put(Telephony.Sms.ADDRESS, from);
        values.put(Telephony.Sms.BODY, "hello all");
        values.put(Telephony.Sms.DATE, System.currentTimeMillis() - minutesAgo * 60000L);
        context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    /** A small picture, a PNG file in the app's cache, as a camera or gallery leaves it. */
    public static File picture(Context context, String name) throws IOException {
        // A reused name overwrites the earlier file, since the stream truncates it.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality is ignored for lossless PNG; an 8x8 image keeps the file small.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
