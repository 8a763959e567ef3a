// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks: one SQLite
// table of contacts with a phone number each, serving phones, phones filter, phone lookup and a contact's vCard.
// Registered by the tests and the start.
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * Each inserted phones row is its own contact with one number and a lookup key built from its id,
 * where the real provider builds contacts from raw contacts; only the four URIs registered below
 * are answered.
 */
public class ContactsProvider extends ContentProvider {
    private static final int PHONES = 1, PHONES_FILTER = 2, PHONE_LOOKUP = 3, VCARD = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/as_vcard/*", VCARD);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id is the phone row and the contact at once: one number per contact
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                        + " data1 TEXT, data2 INTEGER DEFAULT 2, data3 TEXT, lookup TEXT, photo_thumb_uri TEXT,"
                        + " has_phone_number INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Takes display_name and number (data1); the contact id and lookup key are the row id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != PHONES) {
            throw new IllegalArgumentException("Can't insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insert("phones", null, values);
        ContentValues ids = new ContentValues();
        ids.put("contact_id", id);
        ids.put("lookup", "lookup" + id);
        db.update("phones", ids, "_id=?", new String[]{String.valueOf(id)});
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES_FILTER:
                String filter = "%" + uri.getLastPathSegment() + "%";
                String where = "(display_name LIKE ? OR data1 LIKE ?)" + (selection != null ? " AND (" + selection + ")" : "");
                return db.query("phones", projection, where, concat(new String[]{filter, filter}, selectionArgs), null, null, sortOrder);
            case PHONE_LOOKUP:
                String number = uri.getLastPathSegment();
                // This needs a non-null projection and ignores selection, its arguments and
                // sortOrder, where the real provider gives default columns for null and applies
                // the rest.
                MatrixCursor result = new MatrixCursor(projection);
                Cursor c = db.query("phones", null, null, null, null, null, null);
                while (c.moveToNext()) {
                    if (PhoneNumberUtils.compare(number, c.getString(c.getColumnIndex("data1")))) {
                        Object[] row = new Object[projection.length];
                        for (int i = 0; i < projection.length; i++) {
                            String column = projection[i].equals("_id") ? "contact_id" : projection[i];
                            int index = c.getColumnIndex(column);
                            row[i] = index >= 0 ? c.getString(index) : null;
                        }
                        result.addRow(row);
                    }
                }
                c.close();
                return result;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * The vCard of the contact with the lookup key, written to a file the caller reads.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != VCARD) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor c = helper.getReadableDatabase().query("phones", new String[]{"display_name", "data1"}, "lookup=?",
                new String[]{uri.getLastPathSegment()}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            VCard vcard = new VCard();
            vcard.setFormattedName(c.getString(0));
            vcard.addTelephoneNumber(c.getString(1));
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".vcf");
            Ezvcard.write(vcard).go(file);
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Any URI but a vCard gives null here, where the real provider returns a MIME type for
        // each of its URIs.
        return MATCHER.match(uri) == VCARD ? "text/x-vcard" : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing changes and 0 comes back, unlike the real provider, which updates matching rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed here, unlike the real provider.
        return 0;
    }
}
