/*
 * Lets a table build its own query cursor from the usual content provider query arguments.
 */
package com.evvevan.messenger.data.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface IComplexTable {
	
	public Cursor buildQuery(SQLiteDatabase db, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder);

}
