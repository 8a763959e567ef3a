/*
 * Defines the account table and wraps its queries and updates behind a ContentResolver. An account
 * is matched by type alone when its type is configurable and by type plus name otherwise, and
 * update and updateState choose the selection on that basis. Count queries read the first column
 * of the first row as a number. Row values for insert and update come from Account.toContentValues
 * with the realm of the account's type.
 */
package com.evvevan.messenger.data.table;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;

public class AccountTable extends Table {

    public static final String TABLE_NAME = "account";

    /**
     * Column order here fixes the positions in ColumnIndices; a query with no projection returns
     * columns in this order, so adding or moving a column means updating ColumnIndices too.
     */
    protected static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + Columns.ID
            + " integer primary key autoincrement, " + Columns.TYPE + " integer, "
            + Columns.NAME + " text, " + Columns.IS_ACTIVE + " integer, " + Columns.CONFIGURATION
            + " text, " + Columns.LAST_CONTACTS_SYNC_DATE + " integer, "
            + Columns.LAST_CHATS_SYNC_DATE + " integer, " + Columns.LAST_USERS_SYNC_DATE
            + " integer );";

    private static final String SELECTION_TYPE = Columns.TYPE + " = ?";
    private static final String SELECTION_TYPE_NAME = Columns.TYPE + " = ? AND " + Columns.NAME
            + " = ?";
    /**
     * The parentheses close and reopen inside the string, so the fragment is a balanced expression
     * only once the query layer wraps the whole selection in parentheses, giving (type != SMS) AND
     * (is_active = 1).
     */
    private static final String SELECTION_ONLINE_ACCOUNTS = Columns.TYPE + " != " + Accounts.Type.SMS + ") AND ("
                                                            + Columns.IS_ACTIVE + " = 1";
    private static final String SELECTION_ONLINE_GTALK_ACCOUNTS = Columns.TYPE + " = " + Accounts.Type.GTALK + ") AND ("
                                                                  + Columns.IS_ACTIVE + " = 1";

    /**
     * Ends with '=' and carries no value; whoever uses it must append the row id.
     */
    @Override
    public String getWhereStatement() {
        return Columns.ID + "=";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Positions valid for cursors from getAll, getOneById, getOnlineAccounts and getByType, which
     * pass a null projection.
     */
    public interface ColumnIndices {
        public static final int ID = 0;
        public static final int TYPE = 1;
        public static final int NAME = 2;
        public static final int IS_ACTIVE = 3;
        public static final int CONFIGURATION = 4;
        public static final int LAST_CONTACTS_SYNC_DATE = 5;
        public static final int LAST_CHATS_SYNC_DATE = 6;
        public static final int LAST_USERS_SYNC_DATE = 7;
    }

    public interface Columns {
        public static final String ID = "_id";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String IS_ACTIVE = "is_active";
        public static final String CONFIGURATION = "configuration";
        public static final String LAST_CONTACTS_SYNC_DATE = "last_contacts_sync_date";
        public static final String LAST_CHATS_SYNC_DATE = "last_chats_sync_date";
        public static final String LAST_USERS_SYNC_DATE = "last_users_sync_date";
    }

    @Override
    String getCreateStatement() {
        return DATABASE_CREATE;
    }

    public boolean empty(ContentResolver cr) {
        // Starts false, so a null cursor or a cursor with no row reports the table as not empty.
        boolean ret = false;
        Cursor c = cr.query(CONTENT_URI, PROJECTION_COUNT, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                ret = (c.getInt(0) == 0);
            }
            c.close();
        }

        return ret;
    }

    public boolean hasOnlineAccounts(ContentResolver cr) {
        boolean ret = false;
        Cursor c = cr.query(CONTENT_URI, PROJECTION_COUNT, SELECTION_ONLINE_ACCOUNTS, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                ret = c.getInt(0) > 0;
            }
            c.close();
        }

        return ret;
    }

    public Cursor getOnlineAccounts(ContentResolver cr) {
        return cr.query(CONTENT_URI, null, SELECTION_ONLINE_ACCOUNTS, null, null);
    }

    /**
     * True only when at least two active accounts of the GTALK type exist; a single one reports
     * false.
     */
    public boolean hasSeveralGTalkOnlineAccounts(ContentResolver cr) {
        boolean ret = false;
        Cursor c = cr.query(CONTENT_URI, PROJECTION_COUNT, SELECTION_ONLINE_GTALK_ACCOUNTS, null,
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                ret = c.getInt(0) > 1;
            }
            c.close();
        }

        return ret;
    }

    /**
     * The id is bound as a selection argument rather than written into the selection string.
     */
    public Cursor getOneById(ContentResolver cr, long id) {
        return cr.query(CONTENT_URI, null, Columns.ID + " = ?", new String[] { String.valueOf(id) }, null);
    }

    public Cursor getByType(ContentResolver cr, int type) {
        return cr.query(CONTENT_URI, null, SELECTION_TYPE, new String[] { String.valueOf(type) }, null);
    }

    public Cursor getAll(ContentResolver cr) {
        return cr.query(CONTENT_URI, null, null, null, null);
    }

    public Uri insert(ContentResolver cr, Account account) {
        return cr.insert(CONTENT_URI, account.toContentValues(Accounts.getRealm(account.type)));
    }

    public int update(ContentResolver cr, Account account) {
        int res = 0;
        // Configurable types are matched by type only, so the update touches every row of that
        // type; other types also need the name to match.
        if (Accounts.isAccountConfigurable(account.type)) {
            res = update(cr, account, SELECTION_TYPE, new String[] { String.valueOf(account.type) });
        } else {
            res = update(cr, account, SELECTION_TYPE_NAME, new String[] { String
                    .valueOf(account.type), account.name });
        }

        return res;
    }

    public int update(ContentResolver cr, Account account, String selection, String[] selectionArgs) {
        return cr.update(CONTENT_URI, account.toContentValues(Accounts.getRealm(account.type)),
                selection, selectionArgs);
    }

    /**
     * Uses the same type or type-and-name rule as update, but writes only the active flag.
     */
    public int updateState(ContentResolver cr, int accountType, String accountName, boolean isActive) {
        ContentValues values = new ContentValues();
        values.put(Columns.IS_ACTIVE, isActive);

        int res = 0;
        if (Accounts.isAccountConfigurable(accountType)) {
            res = cr.update(CONTENT_URI, values, SELECTION_TYPE, new String[] { String.valueOf(accountType) });
        } else {
            res = cr.update(CONTENT_URI, values, SELECTION_TYPE_NAME, new String[] {
                    String.valueOf(accountType), accountName });
        }

        return res;
    }

    public int updateConfiguration(ContentResolver cr, int accountType, String accountName,
            AccountConfiguration configuration) {
        ContentValues values = new ContentValues();
        values.put(Columns.CONFIGURATION, Accounts
                .encryptConfiguration(configuration, Accounts.getRealm(accountType)));

        // Unlike update and updateState, this always matches on type and name, even for
        // configurable types.
        return cr.update(CONTENT_URI, values, SELECTION_TYPE_NAME, new String[] {
                String.valueOf(accountType), accountName });
    }

    /**
     * Blanks the name and configuration and zeroes the flag and sync dates instead of deleting, so
     * the row and its _id remain; afterwards a type-and-name selection finds it only with an empty
     * name.
     */
    public int clear(ContentResolver cr, int accountType, String accountName) {
        ContentValues values = new ContentValues();
        values.put(Columns.NAME, "");
        values.put(Columns.CONFIGURATION, "");
        values.put(Columns.IS_ACTIVE, 0);
        values.put(Columns.LAST_CONTACTS_SYNC_DATE, 0);
        values.put(Columns.LAST_CHATS_SYNC_DATE, 0);
        values.put(Columns.LAST_USERS_SYNC_DATE, 0);

        return cr.update(CONTENT_URI, values, SELECTION_TYPE_NAME, new String[] {
                String.valueOf(accountType), accountName });
    }

    /**
     * Removes the rows matching both type and name, while deleteAll removes every row.
     */
    public int delete(ContentResolver cr, int accountType, String accountName) {
        return cr.delete(CONTENT_URI, SELECTION_TYPE_NAME, new String[] {
                String.valueOf(accountType), accountName });
    }

    public int deleteAll(ContentResolver cr) {
        return cr.delete(CONTENT_URI, null, null);
    }

}
