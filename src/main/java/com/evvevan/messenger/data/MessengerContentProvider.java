/*
 * Exposes the app's SQLite database through Android content URIs. A static UriMatcher maps path
 * patterns to MappedUri codes. getTable turns a code into a fresh Table object, and isItemUri and
 * isFilterUri decide whether the last path segment adds a row id or a filter condition. The query,
 * type, insert, update and delete methods reject unmatched URIs with IllegalArgumentException.
 * Insert, update and delete then call notifyChanges, which stays silent for tables named in the
 * static lock list. onCreate opens the database, so it has to run before any data call; applyBatch
 * runs a batch inside one transaction.
 */
package com.evvevan.messenger.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.evvevan.messenger.data.table.AccountTable;
import com.evvevan.messenger.data.table.ChatFilterTable;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactGroupTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.data.table.ConversationTable;
import com.evvevan.messenger.data.table.DraftTable;
import com.evvevan.messenger.data.table.IComplexTable;
import com.evvevan.messenger.data.table.Table;
import com.evvevan.messenger.data.table.UnreadThreadsTable;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class MessengerContentProvider extends ContentProvider {

    /**
     * The authority is a fixed prefix plus the simple class name, so renaming the class changes
     * every URI this provider answers.
     */
    public static final String AUTHORITY = "siteosapps.messenger.suite.data." + MessengerContentProvider.class.getSimpleName();

    private static final String WRONG_URI_TEXT = "Wrong uri ";

    /**
     * Static, so locks are shared by every instance. Duplicates are kept: locking a table twice
     * needs two unlocks, because remove(Object) drops one occurrence at a time.
     */
    private static List<String> lockNotifyTables = new ArrayList<>();

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private SQLiteDatabase database;
    private MessengerDatabaseHelper helper;

    private static MessengerContentProvider instance;

    /**
     * The platform builds the provider through this constructor, so instance ends up pointing at
     * the last one built.
     */
    public MessengerContentProvider() {
        instance = this;
    }

    /**
     * If no provider has been built yet, this creates one. onCreate has not run on such an object,
     * so getHelper returns null and the database field is unset.
     */
    public static MessengerContentProvider instance() {
        if (instance==null) {
            synchronized (MessengerContentProvider.class) {
                if (instance==null) {
                    instance = new MessengerContentProvider();
                }
            }
        }
        return instance;
    }


    public MessengerDatabaseHelper getHelper() {
        return helper;
    }

    public void lockNotifyForTable(@Nonnull String table) {
        lockNotifyTables.add(table);
    }

    public void unlockNotifyForTable(@Nonnull String table) {
        lockNotifyTables.remove(table);
    }

    /**
     * The codes only need to be distinct. getTable, isItemUri and isFilterUri switch on them, and
     * the gap between 5 and 9 has no effect.
     */
    public interface MappedUri {

        int MESSAGES = 0;
        int MESSAGE_ITEM = 1;
        int CHATS = 2;
        int CHATS_ITEM = 3;
        int CONTACTS = 4;
        int CONTACTS_ITEM = 5;
        int UNREAD_THREADS = 9;
        int UNREAD_THREAD = 10;
        int DRAFTS = 11;
        int DRAFT_ITEM = 12;

        //filter items
        int CONTACTS_FILTER = 13;
        int CHATS_FILTER = 14;

        int ACCOUNTS = 15;
        int ACCOUNT_ITEM = 16;

        int CONTACTS_GROUP = 17;
        int CONTACTS_GROUP_ITEM = 18;

    }

    static {
        // In UriMatcher, "#" matches a numeric segment and "*" matches any single segment. For
        // example, chat/42 gives CHATS_ITEM, while chat/abc matches nothing. contact_filter needs
        // a trailing text segment, but chats_filter takes none.
        uriMatcher.addURI(AUTHORITY, "conversation", MappedUri.MESSAGES);
        uriMatcher.addURI(AUTHORITY, "conversation/#", MappedUri.MESSAGE_ITEM);

        uriMatcher.addURI(AUTHORITY, "chat", MappedUri.CHATS);
        uriMatcher.addURI(AUTHORITY, "chat/#", MappedUri.CHATS_ITEM);

        uriMatcher.addURI(AUTHORITY, "chats_filter", MappedUri.CHATS_FILTER);

        uriMatcher.addURI(AUTHORITY, "contact", MappedUri.CONTACTS);
        uriMatcher.addURI(AUTHORITY, "contact/#", MappedUri.CONTACTS_ITEM);

        uriMatcher.addURI(AUTHORITY, "contact_filter/*", MappedUri.CONTACTS_FILTER);

        uriMatcher.addURI(AUTHORITY, "unreadthreads", MappedUri.UNREAD_THREADS);
        uriMatcher.addURI(AUTHORITY, "unreadthreads/#", MappedUri.UNREAD_THREAD);

        uriMatcher.addURI(AUTHORITY, "draft", MappedUri.DRAFTS);
        uriMatcher.addURI(AUTHORITY, "draft/#", MappedUri.DRAFT_ITEM);

        uriMatcher.addURI(AUTHORITY, "account", MappedUri.ACCOUNTS);
        uriMatcher.addURI(AUTHORITY, "account/#", MappedUri.ACCOUNT_ITEM);

        uriMatcher.addURI(AUTHORITY, "contact_group", MappedUri.CONTACTS_GROUP);
        uriMatcher.addURI(AUTHORITY, "contact_group/#", MappedUri.CONTACTS_GROUP_ITEM);
    }

    @Override
    public boolean onCreate() {
        L.d("MessengerContentProvider created");
        helper = new MessengerDatabaseHelper(getContext());
        // getWritableDatabase makes the helper create the tables or upgrade them on first open.
        // The handle is kept for every later call.
        database = helper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        L.d("MessengerContentProvider query uri:%s, projection:%s, selection:%s, selectionArgs:%s, sortOrder:%s",
                uri, projection, selection, selectionArgs, sortOrder);
        Table table = getTable(uri);
        if (table==null) {
            throw new IllegalArgumentException(WRONG_URI_TEXT + uri);
        }

        Cursor result;
        // A complex table builds its own cursor, so item ids and filter segments in the URI are
        // not applied on this path.
        if (table.isComplexTable()) {
            IComplexTable complexTable = (IComplexTable) table;
            result = complexTable.buildQuery(database, projection, selection, selectionArgs, sortOrder);
        }
        else {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(table.getTableName());
            if (isItemUri(uri)) {
                // The row id is appended right after the table's where statement. For chat/42 that
                // is the where statement followed by "42". The matcher's "#" guarantees the
                // segment is digits.
                builder.appendWhere(table.getWhereStatement() + uri.getLastPathSegment());
            }

            if (isFilterUri(uri)) {
                // For contact_filter/abc the table builds the condition from "abc". No code counts
                // as both an item and a filter, so at most one of these two appendWhere calls
                // runs.
                builder.appendWhere(table.getFilterStatement(uri.getLastPathSegment()));
            }

            result = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Registering the URI lets the notifyChange calls in the write methods reach observers of
        // this cursor.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        L.d("MessengerContentProvider getType ", uri);
        Table table = getTable(uri);
        if (table==null) {
            throw new IllegalArgumentException(WRONG_URI_TEXT + uri);
        }

        if (isItemUri(uri)) {
            return table.getContentItemType();
        }
        else {
            return table.getContentType();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        L.d("MessengerContentProvider insert %s, %s", uri, values);
        Table table = getTable(uri);
        if (table==null) {
            throw new IllegalArgumentException(WRONG_URI_TEXT + uri);
        }

        // SQLiteDatabase.insert returns -1 when the row cannot be inserted. That value reaches
        // getItemUri as -1, and the int cast truncates ids beyond int range.
        long rowID = database.insert(table.getTableName(), null, values);

        Uri result = table.getItemUri((int)rowID);
        notifyChanges(uri, table);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        L.d("MessengerContentProvider delete %s, %s, %s", uri, selection, selectionArgs);
        Table table = getTable(uri);
        if (table==null) {
            throw new IllegalArgumentException(WRONG_URI_TEXT + uri);
        }

        String sel = selection;
        // The id in the URI is used only when the caller gave no selection. A non-empty selection
        // replaces the id condition rather than adding to it.
        if (isItemUri(uri) && Utils.isEmpty(sel)) {
            sel = table.getWhereStatement() + uri.getLastPathSegment();
        }

        int rowsNum = database.delete(table.getTableName(), sel, selectionArgs);
        notifyChanges(uri, table);
        return rowsNum;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        L.d("MessengerContentProvider update ", uri, values, selection, selectionArgs);
        Table table = getTable(uri);
        if (table==null) {
            throw new IllegalArgumentException(WRONG_URI_TEXT + uri);
        }

        String sel = selection;
        if (isItemUri(uri) && Utils.isEmpty(sel)) {
            sel = table.getWhereStatement() + uri.getLastPathSegment();
        }

        int rowsNum = database.update(table.getTableName(), values, sel, selectionArgs);

        // When no row matched, the values are inserted instead, and 1 is reported whatever the
        // insert returns. The selection plays no part in the inserted row.
        if (rowsNum==0)
        {
            database.insert(table.getTableName(), null, values);
            rowsNum = 1;
        }

        notifyChanges(uri, table);
        return rowsNum;
    }

    private void notifyChanges(Uri uri, Table table) {
        // Notifies with the URI the caller passed, so observers of the collection URI are told
        // about item writes only if they registered for descendants.
        if (lockNotifyTables.size()==0 || !lockNotifyTables.contains(table.getTableName())) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(@Nonnull ArrayList<ContentProviderOperation> operations ) throws OperationApplicationException {
        // An empty operation list returns null, not an empty array.
        ContentProviderResult[] result = null;
        if (operations.size()>0)
        {
            database.beginTransaction();
            try
            {
                // The base applyBatch calls this provider's insert, update and delete for each
                // operation. Any exception skips setTransactionSuccessful, so endTransaction rolls
                // the whole batch back. Change notifications for the operations are still sent
                // from inside the transaction.
                result = super.applyBatch(operations);
                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }
        }
        return result;

    }

    /**
     * Returns null for an unmatched URI, which every caller turns into IllegalArgumentException. A
     * new Table object is built on each call.
     */
    private Table getTable(Uri uri) {
        Table result = null;
        switch (uriMatcher.match(uri)) {
            case MappedUri.CONTACTS:
            case MappedUri.CONTACTS_FILTER:
            case MappedUri.CONTACTS_ITEM:
                result = new ContactTable();
                break;

            case MappedUri.CHATS:
            case MappedUri.CHATS_ITEM:
                result = new ChatTable();
                break;

            case MappedUri.MESSAGES:
            case MappedUri.MESSAGE_ITEM:
                result = new ConversationTable();
                break;

            case MappedUri.UNREAD_THREADS:
            case MappedUri.UNREAD_THREAD:
                result = new UnreadThreadsTable();
                break;
            case MappedUri.DRAFTS:
            case MappedUri.DRAFT_ITEM:
                result = new DraftTable();
                break;

            // chats_filter has no item form, so only this one code leads to ChatFilterTable.
            case MappedUri.CHATS_FILTER:
                result = new ChatFilterTable();
                break;

            case MappedUri.ACCOUNTS:
            case MappedUri.ACCOUNT_ITEM:
                result = new AccountTable();
                break;

            case MappedUri.CONTACTS_GROUP:
            case MappedUri.CONTACTS_GROUP_ITEM:
                result = new ContactGroupTable();
                break;
        }
        return result;
    }

    private boolean isItemUri(Uri uri) {
        boolean result = false;
        switch (uriMatcher.match(uri)) {
            case MappedUri.CHATS_ITEM:
            case MappedUri.CONTACTS_ITEM:
            case MappedUri.MESSAGE_ITEM:
            case MappedUri.UNREAD_THREAD:
            case MappedUri.DRAFT_ITEM:
            case MappedUri.ACCOUNT_ITEM:
            case MappedUri.CONTACTS_GROUP_ITEM:
                result = true;
                break;
        }
        return result;
    }

    private boolean isFilterUri(Uri uri) {
        boolean result = false;
        switch (uriMatcher.match(uri)) {
            case MappedUri.CHATS_FILTER:
            case MappedUri.CONTACTS_FILTER:
                result = true;
                break;
        }
        return result;
    }

    public void dump(Uri uri) {
        dump(uri, null, null, null, null);
    }

    public void dump(Uri uri, String[] projection) {
        dump(uri, projection, null, null, null);
    }

    /**
     * Goes through query, so an unmatched URI throws here as well. Each row is logged as
     * name:value pairs separated by spaces.
     */
    public void dump(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = query(uri, projection, selection, selectionArgs, sortOrder);
        int columnCount = cursor.getColumnCount();
        while (cursor.moveToNext())
        {
            StringBuilder builder = new StringBuilder();
            for (int i=0;i<columnCount;i++)
            {
                builder.append(cursor.getColumnName(i) + ":"+cursor.getString(i)+"       ");
            }
            L.d(builder.toString());
        }
        cursor.close();
    }

    /**
     * Reading starts from the cursor's current position, so rows it has already moved past are not
     * logged. A null cursor or one with no rows logs "empty".
     */
    public void dump(Cursor cursor) {
        if (cursor!=null && cursor.getCount()>0) {
            while (cursor.moveToNext())
            {
                StringBuilder builder = new StringBuilder();
                for (int i=0;i<cursor.getColumnCount();i++)
                {
                    builder.append(cursor.getColumnName(i)+":"+cursor.getString(i)+"    ");
                }
                L.d("CursorDump %s", builder.toString());
            }
        }
        else {
            L.d("CursorDump empty");
        }

    }

}
