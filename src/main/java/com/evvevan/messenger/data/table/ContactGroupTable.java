/*
 * Declares the contact group table, where each row stores one account's group ids as a single
 * space-separated string plus a visibility flag that defaults to 1.
 */
package com.evvevan.messenger.data.table;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class ContactGroupTable extends Table {

    public static final String TABLE_NAME = "contact_group";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACCOUNT_TYPE = "account_type";
    public static final String COLUMN_ACCOUNT_NAME = "account_name";
    public static final String COLUMN_CONTACT_GROUP_IDS = "contact_group_ids";
    public static final String COLUMN_CONTACT_GROUP_VISIBLE = "contact_group_visible";

    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID +
            " integer primary key autoincrement, " + COLUMN_CONTACT_GROUP_IDS + " text, " + 
            COLUMN_CONTACT_GROUP_VISIBLE + " integer default 1, " +
            COLUMN_ACCOUNT_TYPE + " integer, " + COLUMN_ACCOUNT_NAME + " text" + 
            " );";

    /**
     * Positions follow the create statement's column order and must change with it.
     */
    public interface ColumnIndices {
        public static final int COLUMN_ID = 0;
        public static final int COLUMN_CONTACT_GROUP_IDS = 1;
        public static final int COLUMN_CONTACT_GROUP_VISIBLE = 2;
        public static final int COLUMN_ACCOUNT_TYPE = 3;
        public static final int COLUMN_ACCOUNT_NAME = 4;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    String getCreateStatement() {
        return DATABASE_CREATE;
    }

    @Override
    public String getWhereStatement() {
        return COLUMN_ID + "=";
    }

    @Override
    public String getFilterStatement(String query) {
        // stub method
        return null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases upgraded from a version below 2 run this table's create step; upgrades
        // starting at 2 or later leave it untouched.
        if (oldVersion < 2) {
            onCreate(db);
        }
    }

    /**
     * Every call inserts a new row, even for an account that already has one; group ids a and b
     * become the string "a b", and no ids give an empty string.
     */
    public final void addGroup(ContentResolver cr, int accountType, String accountName, String... groupIds) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONTACT_GROUP_IDS, TextUtils.join(" ", groupIds));
        values.put(COLUMN_ACCOUNT_TYPE, accountType);
        values.put(COLUMN_ACCOUNT_NAME, accountName);

        cr.insert(CONTENT_URI, values);
    }

}
