/*
 * Virtual table that answers chat searches through its own URI rather than a stored table.
 * buildQuery takes the search text from the first selection argument and asks the provider's
 * contact filter for matching contact ids. It returns visible chats whose snippet contains the
 * text or whose recipient ids equal one of those ids, in the given sort order.
 */
package com.evvevan.messenger.data.table;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.util.library.L;

public class ChatFilterTable extends Table implements IComplexTable {

    public static final String FILTER_PATH = "chats_filter";
    public static final Uri FILTER_URI = Uri.parse("content://" + MessengerContentProvider.AUTHORITY + "/" + FILTER_PATH);

    /**
     * Format slots, in order: the quoted LIKE pattern, the comma-separated quoted ids, the sort
     * clause.
     */
    public static String SELECTION = "SELECT * from " + ChatTable.TABLE_NAME + " where (("
                                     + ChatTable.COLUMN_SNIPPET + " LIKE %s) OR ("
                                     + ChatTable.COLUMN_RECIPIENT_IDS + " IN (%s))) AND ("
                                     + ChatTable.COLUMN_CHAT_VISIBLE + " =1) ORDER BY %s";

    @Override
    public String getWhereStatement() {
        return null;
    }

    @Override
    public String getTableName() {
        return FILTER_PATH;
    }

    @Override
    String getCreateStatement() {
        // not a base table
        return null;
    }

    @Override
    public Cursor buildQuery(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sort) {
        // Without a selection argument there is nothing to search for, so null is returned;
        // projection and selection are ignored in every case.
        if (selectionArgs != null && selectionArgs.length != 0) {
            StringBuilder chatIdsBuilder = new StringBuilder();
            String filterQuery = selectionArgs[0];

            MessengerContentProvider provider = MessengerContentProvider.instance();

            Uri contactIdsUri = Uri.withAppendedPath(ContactTable.FILTER_URI, filterQuery);
            Cursor contactIds = provider.query(contactIdsUri, new String[] { "contact_id" }, null, null, null);

            if (contactIds != null) {
                while (contactIds.moveToNext()) {
                    // Each id is quoted on its own, so ids 5 and 9 become '5', '9'.
                    String contactId = DatabaseUtils.sqlEscapeString(String.valueOf(contactIds.getString(0)));
                    if (chatIdsBuilder.length() == 0) {
                        chatIdsBuilder.append(contactId);                        
                    } else {
                        chatIdsBuilder.append(", " + contactId);                        
                    }
                }

                contactIds.close();
            }


            // The text is wrapped in % on both sides before quoting, so searching ab matches any
            // snippet containing ab; with no matching contacts the IN list is empty, which SQLite
            // treats as matching nothing.
            String query = String.format(SELECTION, DatabaseUtils.sqlEscapeString("%" + filterQuery + "%"),
                    chatIdsBuilder.toString(), sort);

            Cursor chatIds = db.rawQuery(query, null);
            L.d("ChatFilter %s", query);

            return chatIds;
        }

        return null;
    }

    @Override
    public boolean isComplexTable() {
        return true;
    }

}
