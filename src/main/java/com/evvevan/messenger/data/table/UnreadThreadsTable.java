/*
 * Tracks unread threads as rows of thread id and thread type, and offers helpers that check for
 * and delete the rows of one thread through a ContentResolver. Both helpers share one
 * parameterised selection, so thread id and type are bound as arguments rather than spliced into
 * the SQL.
 */
package com.evvevan.messenger.data.table;

import android.content.ContentResolver;
import android.database.Cursor;

public class UnreadThreadsTable extends Table {

	// Table name
	public static final String TABLE_NAME = "unreadthreads";

	// Columns definition
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_THREAD_TYPE = "thread_type";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = 
			"create table " + TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_THREAD_ID + " text not null, " 
			+ COLUMN_THREAD_TYPE + " integer not null " 
			+ ");";

	private static final String SELECTION = COLUMN_THREAD_ID + " = ? AND " + COLUMN_THREAD_TYPE + " = ?";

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
		return COLUMN_THREAD_ID + "=";
	}


	public boolean entriesExist(ContentResolver resolver, String threadId, int threadType) {
		boolean result = false;
		// Counts matching rows with COUNT(*) on the table's CONTENT_URI; a null cursor or an empty
		// result leaves the answer false, and the cursor is closed once read.
		Cursor cursor = resolver.query(CONTENT_URI, PROJECTION_COUNT, SELECTION, getSelectionArgs(threadId, threadType), null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0) > 0;
			}
			cursor.close();
		}
		return result;
	}

	public int deleteEntries(ContentResolver resolver, String threadId, int threadType) {
		// Returns the number of rows the resolver reports deleted, 0 when the thread had none.
		return resolver.delete(CONTENT_URI, SELECTION, getSelectionArgs(threadId, threadType));
	}

	private String[] getSelectionArgs(String threadId, int threadType) {
		// The type is passed as text, e.g. thread 42 with type 1 binds as {"42", "1"}.
		return new String[]{threadId, String.valueOf(threadType)};
	}

}
