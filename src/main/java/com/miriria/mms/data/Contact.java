/*
 * Resolves phone numbers and telephony canonical-address ids to contact names through a cache
 * keyed by number and shared across the process. init must run first: it stores the application
 * context every query uses, and it registers an observer that clears the cache and raises a flag
 * for the UI whenever contacts change. get creates and loads a Contact on a cache miss, and
 * getByRecipientId first looks up the number for an id. filter turns a contact search into
 * recipient ids. Cache access is synchronized on the map, and loading happens inside that lock.
 */
package com.miriria.mms.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * A recipient: its canonical address id and number, and the phone contact the number belongs to,
 * if any. Contacts are cached by number; a change in the contacts provider empties the cache.
 */
public class Contact {
    private static final Uri CANONICAL_ADDRESS_URI = Uri.parse("content://mms-sms/canonical-address");
    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

    /**
     * Keyed by the exact number string, so "+1 555 0100" and "+15550100" are cached as separate
     * entries.
     */
    private static final Map<String, Contact> sCache = new HashMap<String, Contact>();
    /**
     * volatile so that a value set by the observer on the main thread is seen by other threads
     * that read or reset it.
     */
    private static volatile boolean sNeedUpdateUi;
    private static Context sContext;

    private final String mNumber;
    /**
     * Null until the contact is reached through getByRecipientId.
     */
    private Long mRecipientId;
    /**
     * Stays 0 when no contact matched the number; existsInDatabase relies on that.
     */
    private long mPersonId;
    private String mName;

    private Contact(String number) {
        mNumber = number;
    }

    /**
     * Watches the contacts provider, so renamed or added contacts show on the next lookup.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sContext.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        clearCache();
                        // Set after the cache is cleared, so a UI that sees the flag and reloads
                        // gets fresh lookups. Callers reset it through
                        // setNeedUpdateUiBecauseOfContactChange.
                        sNeedUpdateUi = true;
                    }
                });
    }

    public static void clearCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    public static boolean needUpdateUiBecauseOfContactChange() {
        return sNeedUpdateUi;
    }

    public static void setNeedUpdateUiBecauseOfContactChange(boolean need) {
        sNeedUpdateUi = need;
    }

    public static Contact get(String number) {
        synchronized (sCache) {
            Contact contact = sCache.get(number);
            if (contact == null) {
                contact = new Contact(number);
                // The provider query runs while the cache lock is held, so concurrent get calls
                // wait for it, and a number requested twice is loaded only once.
                contact.load();
                sCache.put(number, contact);
            }
            return contact;
        }
    }

    /**
     * The contact of a canonical address id of the telephony store, or null for an unknown id.
     */
    static Contact getByRecipientId(long recipientId) {
        String number = null;
        // Column 0 of the first row is the address stored for that id; if there is no row, number
        // stays null.
        Cursor c = sContext.getContentResolver().query(ContentUris.withAppendedId(CANONICAL_ADDRESS_URI, recipientId),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                number = c.getString(0);
            }
            c.close();
        }
        if (number == null) {
            return null;
        }
        Contact contact = get(number);
        // Set on the shared cached instance, so later get calls for the same number also see this
        // id.
        contact.mRecipientId = recipientId;
        return contact;
    }

    private void load() {
        // An empty or null number skips the lookup; the contact stays unnamed with person id 0.
        if (TextUtils.isEmpty(mNumber)) {
            return;
        }
        // PhoneLookup matches the number against the numbers stored in contacts, and only the
        // first matching row is used.
        Cursor c = sContext.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber)),
                new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                mPersonId = c.getLong(0);
                mName = c.getString(1);
            }
            c.close();
        }
    }

    /**
     * The recipient ids, comma separated, of the canonical addresses whose number belongs to a
     * contact matching the filter.
     */
    public static StringBuilder filter(String filter) {
        // The LinkedHashSet drops duplicate numbers while keeping the provider's order.
        LinkedHashSet<String> numbers = new LinkedHashSet<String>();
        Cursor c = sContext.getContentResolver().query(Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(filter)),
                new String[]{Phone.NUMBER}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                numbers.add(c.getString(0));
            }
            c.close();
        }
        StringBuilder ids = new StringBuilder();
        c = sContext.getContentResolver().query(CANONICAL_ADDRESSES_URI, new String[]{"_id", "address"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // Each canonical address is compared with every matched number using the
                // platform's loose comparison. break stops at the first hit, so each id is
                // appended at most once; for example, addresses 3 and 7 matching gives "3,7".
                for (String number : numbers) {
                    if (android.telephony.PhoneNumberUtils.compare(number, c.getString(1))) {
                        ids.append(ids.length() > 0 ? "," : "").append(c.getLong(0));
                        break;
                    }
                }
            }
            c.close();
        }
        return ids;
    }

    /**
     * The contact's name, or the number for an unknown one.
     */
    public String getName() {
        // An empty name also falls back, so a contact without a display name shows its number.
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    public String getNumber() {
        return mNumber;
    }

    public Long getRecipientId() {
        return mRecipientId;
    }

    public long getPersonId() {
        return mPersonId;
    }

    public boolean existsInDatabase() {
        return mPersonId > 0;
    }

    public Uri getUri() {
        // Built even when existsInDatabase is false, in which case the URI ends in /0.
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, mPersonId);
    }
}
