/*
 * Base class for every table the content provider serves: each subclass gives its name, create SQL
 * and WHERE prefix, and this class derives URIs and MIME types from them and creates the table in
 * onCreate.
 */
package com.evvevan.messenger.data.table;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evvevan.messenger.data.MessengerContentProvider;

public abstract class Table {       

	/**
	 * These field initializers call getTableName() while Table is still being constructed, before
	 * subclass fields are set, so getTableName must return a constant, as each subclass shown here
	 * does.
	 */
	private final String CONTENT_ITEM_PATH = "content://" + MessengerContentProvider.AUTHORITY + "/" + getTableName() + "/";

	public final Uri CONTENT_URI = Uri.parse("content://" + MessengerContentProvider.AUTHORITY + "/" + getTableName());

	protected static final String[] PROJECTION_COUNT = {"COUNT(*)"};

	public abstract String getTableName();

	public abstract String getWhereStatement();

	abstract String getCreateStatement();

	public boolean isComplexTable() {		
		return false;
	}

	public String getFilterStatement(String filter) {
		return "";
	}

	public String getContentType() {
		// For ContactTable this yields vnd.android.cursor.dir/ContactTable_contacts, and
		// getContentItemType gives vnd.android.cursor.item/ContactTable_contact.
		return "vnd.android.cursor.dir/" + getClass().getSimpleName() + "_" + getTableName() + "s";
	}

	public String getContentItemType() {
		return "vnd.android.cursor.item/" + getClass().getSimpleName() + "_" + getTableName();
	}

	public Uri getItemUri(int id) {		
		return Uri.parse(CONTENT_ITEM_PATH + id);
	}

	public Uri getContentUri() {
		return CONTENT_URI;
	}

	public void onCreate(SQLiteDatabase database) {
		// A table that reports itself complex gets no table created here.
		if (!isComplexTable()) {
			database.execSQL(getCreateStatement());
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (!isComplexTable()) {
		}
	}
}
