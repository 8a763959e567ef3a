/*
 * Describes the SQLite table that holds drafts, one text per row, each tied to a thread id stored
 * as text and an integer type that must both be present.
 */
package com.evvevan.messenger.data.table;

public class DraftTable extends Table {

	// Table name
	public static final String TABLE_NAME = "draft";

	// Columns definition
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_TEXT = "text";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME+ "(" 
			+ COLUMN_ID+ " integer primary key autoincrement," 
			+ COLUMN_THREAD_ID + " text NOT NULL," 
			+ COLUMN_TYPE + " integer NOT NULL,"
			+ COLUMN_TEXT +" text " + ");";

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
}
