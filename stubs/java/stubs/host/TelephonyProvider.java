// Stand-in for the phone's telephony provider (authorities sms, mms, mms-sms), which Robolectric lacks: SQLite tables
// of SMS, MMS (pdu, part, addr), threads, canonical addresses and pending messages, with only the URIs and columns the
// app and klinker's PDU persister use. Registered by the tests and the start.
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Thread rows are recounted by this class after each write to sms or pdu, and getOrCreateThread
 * makes them from canonical addresses sorted into recipient_ids; only the boxes and URIs
 * registered below are answered.
 */
public class TelephonyProvider extends ContentProvider {
    /**
     * Only these four boxes are served, so URIs such as sms/failed or sms/queued, which the real
     * SMS provider answers, match nothing here and fail.
     */
    private static final String[] SMS_BOXES = {"", "inbox", "sent", "draft", "outbox"};
    private static final String[] MMS_BOXES = {"", "inbox", "sent", "drafts", "outbox"};

    private static final int SMS = 1, SMS_ID = 2, SMS_CONVERSATION = 3, MMS = 4, MMS_ID = 5, MMS_PARTS = 6,
            MMS_ADDR = 7, PART_ID = 8, THREADS = 9, THREAD_ID = 10, THREAD_ID_LOOKUP = 11,
            CANONICAL_ADDRESS = 12, CANONICAL_ADDRESSES = 13, PENDING = 14;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String box : SMS_BOXES) {
            String path = box.isEmpty() ? "" : box + "/";
            MATCHER.addURI("sms", box.isEmpty() ? null : box, SMS);
            MATCHER.addURI("sms", path + "#", SMS_ID);
        }
        MATCHER.addURI("sms", "conversations/#", SMS_CONVERSATION);
        for (String box : MMS_BOXES) {
            String path = box.isEmpty() ? "" : box + "/";
            MATCHER.addURI("mms", box.isEmpty() ? null : box, MMS);
            MATCHER.addURI("mms", path + "#", MMS_ID);
        }
        MATCHER.addURI("mms", "#/part", MMS_PARTS);
        MATCHER.addURI("mms", "#/addr", MMS_ADDR);
        MATCHER.addURI("mms", "part/#", PART_ID);
        MATCHER.addURI("mms-sms", "conversations", THREADS);
        MATCHER.addURI("mms-sms", "conversations/#", THREAD_ID);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID_LOOKUP);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "pending", PENDING);
    }

    /**
     * One thread's SMS and MMS in one list; MMS dates are in seconds, normalized_date in milliseconds.
     */
    private static final String MERGED = "(SELECT _id, thread_id, body, date, date AS normalized_date, type, address,"
            + " status, 'sms' AS transport_type, NULL AS sub, NULL AS sub_cs, NULL AS m_type, NULL AS msg_box,"
            + " NULL AS d_rpt, NULL AS rr, NULL AS err_type, NULL AS st, NULL AS text_only, read"
            + " FROM sms WHERE type != 3 UNION ALL"
            + " SELECT _id, thread_id, NULL, date, date * 1000, NULL, NULL, NULL, 'mms', sub, sub_cs, m_type, msg_box,"
            + " d_rpt, rr, (SELECT err_type FROM pending_msgs WHERE msg_id = pdu._id), st, text_only, read"
            + " FROM pdu WHERE msg_box != 3)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "telephony.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                        + " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
                        + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                        + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                        + " type INTEGER, subject TEXT, body TEXT,"
                        + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, creator TEXT, sub_id INTEGER)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT,"
                        + " exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
                        + " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
                        + " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0, sub_id INTEGER, creator TEXT)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                        + " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT,"
                        + " type INTEGER, charset INTEGER)");
                // an MMS goes with its parts and addresses, and its id is not handed out again
                db.execSQL("CREATE TRIGGER pdu_cleanup AFTER DELETE ON pdu BEGIN DELETE FROM part WHERE mid = old._id;"
                        + " DELETE FROM addr WHERE msg_id = old._id; END");
                db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY, proto_type INTEGER, msg_id INTEGER,"
                        + " msg_type INTEGER, err_type INTEGER DEFAULT 0, err_code INTEGER DEFAULT 0, retry_index INTEGER DEFAULT 0,"
                        + " due_time INTEGER, last_try INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int box(Uri uri, String[] boxes) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        for (int i = 1; i < boxes.length; i++) {
            if (boxes[i].equals(first)) {
                return i;
            }
        }
        return 0;
    }

    private static String and(String a, String b) {
        return TextUtils.isEmpty(a) ? b : TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    /**
     * The table, and the rows a URI names: a column and the value its ? takes, or none.
     */
    private String[] target(Uri uri, int match) {
        switch (match) {
            case SMS:
                int smsBox = box(uri, SMS_BOXES);
                return smsBox == 0 ? rows("sms", null, 0) : rows("sms", "type", smsBox);
            case SMS_ID:
                return rows("sms", "_id", ContentUris.parseId(uri));
            case SMS_CONVERSATION:
                return rows("sms", "thread_id", ContentUris.parseId(uri));
            case MMS:
                int mmsBox = box(uri, MMS_BOXES);
                return mmsBox == 0 ? rows("pdu", null, 0) : rows("pdu", "msg_box", mmsBox);
            case MMS_ID:
                return rows("pdu", "_id", ContentUris.parseId(uri));
            case MMS_PARTS:
                return rows("part", "mid", Long.parseLong(uri.getPathSegments().get(0)));
            case MMS_ADDR:
                return rows("addr", "msg_id", Long.parseLong(uri.getPathSegments().get(0)));
            case PART_ID:
                return rows("part", "_id", ContentUris.parseId(uri));
            case THREADS:
                // mms-sms/conversations gives the bare threads table here, whereas the real
                // provider returns each thread's latest message unless the URI asks for
                // simple=true.
                return rows("threads", null, 0);
            case THREAD_ID:
                return rows(MERGED, "thread_id", ContentUris.parseId(uri));
            case CANONICAL_ADDRESSES:
                return rows("canonical_addresses", null, 0);
            case CANONICAL_ADDRESS:
                return rows("canonical_addresses", "_id", ContentUris.parseId(uri));
            case PENDING:
                return rows("pending_msgs", null, 0);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] rows(String table, String column, long value) {
        return column == null ? new String[]{table, null, null} : new String[]{table, column + "=?", String.valueOf(value)};
    }

    /**
     * The value of the URI's ? before the caller's own.
     */
    private static String[] args(String[] target, String[] selectionArgs) {
        if (target[2] == null) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = target[2];
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == THREAD_ID_LOOKUP) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{getOrCreateThread(db, uri.getQueryParameters("recipient"))});
            return cursor;
        }
        if (match == CANONICAL_ADDRESS && projection == null) {
            projection = new String[]{"address"};
        }
        if (match == THREAD_ID && sortOrder == null) {
            sortOrder = "normalized_date ASC";
        }
        String[] target = target(uri, match);
        Cursor cursor = db.query(target[0], projection, and(target[1], selection), args(target, selectionArgs), null, null, sortOrder);
        // as the phone's providers do, a cursor watches its whole authority, so a change in any box reaches it
        cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + uri.getAuthority() + "/"));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        values = values != null ? new ContentValues(values) : new ContentValues();
        Uri result;
        long threadId = -1;
        switch (match) {
            case SMS:
                int smsBox = box(uri, SMS_BOXES);
                if (smsBox != 0) {
                    values.put("type", smsBox);
                }
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis());
                }
                if (values.getAsLong("thread_id") == null) {
                    List<String> recipients = new ArrayList<String>();
                    recipients.add(values.getAsString("address"));
                    values.put("thread_id", getOrCreateThread(db, recipients));
                }
                threadId = values.getAsLong("thread_id");
                result = ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, columns(db, "sms", values)));
                break;
            case MMS:
                int mmsBox = box(uri, MMS_BOXES);
                if (mmsBox != 0) {
                    values.put("msg_box", mmsBox);
                }
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis() / 1000);
                }
                threadId = values.getAsLong("thread_id") != null ? values.getAsLong("thread_id") : -1;
                result = ContentUris.withAppendedId(Uri.parse("content://mms"), db.insert("pdu", null, columns(db, "pdu", values)));
                break;
            case MMS_PARTS:
                values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
                long partId = db.insert("part", null, columns(db, "part", values));
                ContentValues data = new ContentValues();
                data.put("_data", new File(partsDir(), String.valueOf(partId)).getPath());
                db.update("part", data, "_id=?", new String[]{String.valueOf(partId)});
                result = ContentUris.withAppendedId(Uri.parse("content://mms/part"), partId);
                break;
            case MMS_ADDR:
                values.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
                result = ContentUris.withAppendedId(uri, db.insert("addr", null, columns(db, "addr", values)));
                break;
            case PENDING:
                result = ContentUris.withAppendedId(uri, db.insert("pending_msgs", null, columns(db, "pending_msgs", values)));
                break;
            default:
                throw new IllegalArgumentException("Can't insert into " + uri);
        }
        if (threadId >= 0) {
            updateThread(db, threadId);
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] target = target(uri, match);
        String where = and(target[1], selection);
        String[] args = args(target, selectionArgs);
        HashSet<Long> threads = threadsOf(db, target[0], where, args);
        int count = db.update(target[0], columns(db, target[0], values), where, args);
        threads.addAll(threadsOf(db, target[0], where, args));
        for (long threadId : threads) {
            updateThread(db, threadId);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        if (match == THREAD_ID || match == THREADS) {
            String[] target = match == THREAD_ID ? rows("threads", "_id", ContentUris.parseId(uri)) : rows("threads", null, 0);
            Cursor c = db.query("threads", new String[]{"_id"}, and(target[1], selection), args(target, selectionArgs), null, null, null);
            count = 0;
            while (c.moveToNext()) {
                String[] thread = {c.getString(0)};
                db.delete("sms", "thread_id=?", thread);
                db.delete("pdu", "thread_id=?", thread);
                count += db.delete("threads", "_id=?", thread);
            }
            c.close();
        } else {
            String[] target = target(uri, match);
            String where = and(target[1], selection);
            String[] args = args(target, selectionArgs);
            HashSet<Long> threads = threadsOf(db, target[0], where, args);
            count = db.delete(target[0], where, args);
            for (long threadId : threads) {
                updateThread(db, threadId);
            }
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Only a part's content type is given; every other URI yields null, where the real sms and
        // mms providers return a MIME type for their own URIs.
        if (MATCHER.match(uri) == PART_ID) {
            Cursor c = helper.getReadableDatabase().query("part", new String[]{"ct"}, "_id=?",
                    new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(partsDir(), String.valueOf(ContentUris.parseId(uri))),
                ParcelFileDescriptor.parseMode(mode));
    }

    private File partsDir() {
        File dir = new File(getContext().getFilesDir(), "mms-parts");
        dir.mkdirs();
        return dir;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
    }

    /**
     * Only the values of columns the table has; the store ignores the others.
     */
    private static ContentValues columns(SQLiteDatabase db, String table, ContentValues values) {
        ContentValues known = new ContentValues();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            String column = c.getString(1);
            if (values.containsKey(column)) {
                Object value = values.get(column);
                if (value == null) {
                    known.putNull(column);
                } else if (value instanceof byte[]) {
                    known.put(column, (byte[]) value);
                } else {
                    known.put(column, value.toString());
                }
            }
        }
        c.close();
        return known;
    }

    private static HashSet<Long> threadsOf(SQLiteDatabase db, String table, String where, String[] args) {
        HashSet<Long> threads = new HashSet<Long>();
        if (table.equals("sms") || table.equals("pdu")) {
            Cursor c = db.query(table, new String[]{"thread_id"}, where, args, null, null, null);
            while (c.moveToNext()) {
                threads.add(c.getLong(0));
            }
            c.close();
        }
        return threads;
    }

    private static long getOrCreateThread(SQLiteDatabase db, List<String> recipients) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (String recipient : recipients) {
            long id = -1;
            Cursor c = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, null);
            while (c.moveToNext() && id < 0) {
                if (PhoneNumberUtils.compare(recipient, c.getString(1)) || recipient.equals(c.getString(1))) {
                    id = c.getLong(0);
                }
            }
            c.close();
            if (id < 0) {
                ContentValues values = new ContentValues();
                values.put("address", recipient);
                id = db.insert("canonical_addresses", null, values);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        java.util.Collections.sort(ids);
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids=?", new String[]{recipientIds}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    /**
     * Count, date, snippet, read and attachment state of a thread from its messages other than drafts.
     */
    private static void updateThread(SQLiteDatabase db, long threadId) {
        String[] thread = {String.valueOf(threadId)};
        Cursor c = db.rawQuery("SELECT COUNT(*), MAX(normalized_date), SUM(read = 0 AND (type = 1 OR msg_box = 1)),"
                + " SUM(transport_type = 'mms' AND text_only = 0) FROM " + MERGED + " WHERE thread_id=?", thread);
        Cursor last = db.rawQuery("SELECT body, sub FROM " + MERGED + " WHERE thread_id=?"
                + " ORDER BY normalized_date DESC LIMIT 1", thread);
        ContentValues values = new ContentValues();
        if (c.moveToFirst()) {
            values.put("message_count", c.getInt(0));
            if (!c.isNull(1)) {
                values.put("date", c.getLong(1));
            }
            values.put("read", c.getInt(2) > 0 ? 0 : 1);
            values.put("has_attachment", c.getInt(3) > 0 ? 1 : 0);
        }
        values.put("snippet", last.moveToFirst() ? (last.isNull(0) ? last.getString(1) : last.getString(0)) : null);
        c.close();
        last.close();
        // A thread left with no messages keeps its row here with message_count 0 and its old date,
        // whereas the real provider deletes a thread once its last message is gone.
        db.update("threads", values, "_id=?", thread);
    }
}
