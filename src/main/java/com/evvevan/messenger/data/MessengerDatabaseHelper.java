/*
 * Creates and migrates the SQLite file messenger.db by passing each lifecycle callback to seven
 * Table objects, in array order. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when
 * the stored version is below DATABASE_VERSION. Each table decides for itself what creating and
 * upgrading mean.
 */
package com.evvevan.messenger.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvevan.messenger.data.table.AccountTable;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactGroupTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.data.table.ConversationTable;
import com.evvevan.messenger.data.table.DraftTable;
import com.evvevan.messenger.data.table.Table;
import com.evvevan.messenger.data.table.UnreadThreadsTable;

public class MessengerDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes existing files run onUpgrade with the old and new numbers, for example
     * (2, 3), on every table in TABLES.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "messenger.db";

    private static final Table[] TABLES = {
            new ChatTable(),
            new ContactTable(),
            new ConversationTable(),
            new UnreadThreadsTable(),
            new DraftTable(),
            new AccountTable(),
            new ContactGroupTable()
    };

    public MessengerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        for (Table table : TABLES) {
            table.onCreate(sqLiteDatabase);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        for (Table table : TABLES) {
            table.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }
}
