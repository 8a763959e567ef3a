/*
 * Describes the SQLite table that stores contacts, one row per phone entry, for use through the
 * content provider. It supplies the table name, the create statement, a projection of every
 * column, a URI for filtered lookups, and a WHERE fragment that matches typed text against display
 * name or phone number. Several column names, such as lookup, photo_thumb_uri, data1, data2,
 * data3, contact_id and account_type, are the same as the column names of Android's contacts
 * provider.
 */
package com.evvevan.messenger.data.table;

import android.net.Uri;

import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.util.library.L;

public class ContactTable extends Table {

	// Table name
	public static final String TABLE_NAME = "contact";

	// Contact filter path
	public final static String FILTER_PATH = "contact_filter";
	public static final Uri FILTER_URI = Uri.parse("content://"
			+ MessengerContentProvider.AUTHORITY + "/" + FILTER_PATH);

	// Columns definition
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_LOOKUP_KEY = "lookup";
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	public static final String COLUMN_PHOTO_THUMBNAIL_URI = "photo_thumb_uri";
	public static final String COLUMN_PHONE_NUMBER = "data1";
	public static final String COLUMN_PHONE_TYPE = "data2";
	public static final String COLUMN_LABEL = "data3";
	public static final String COLUMN_CONTACT_ORIGINAL_ID = "contact_id";
	public static final String COLUMN_ACCOUNT_TYPE = "account_type";
	public static final String COLUMN_ONLINE = "online";
	public static final String COLUMN_NICK_NAME = "nick_name";
	public static final String COLUMN_SEX = "sex";
	public static final String COLUMN_PHONES = "phones";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_BIRTHDAY = "birthday";
	/**
	 * Declared integer default 1 in the create statement, so a row inserted without this column
	 * reads back as 1.
	 */
	public static final String COLUMN_CONTACT_VISIBLE = "contact_visible";
	public static final String COLUMN_ACCOUNT_NAME = "account_name";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME+ "(" 
			+ COLUMN_ID+ " integer primary key autoincrement, " 
			+ COLUMN_DISPLAY_NAME + " text not null, " 
			+ COLUMN_PHOTO_THUMBNAIL_URI + " text , " 
			+ COLUMN_LOOKUP_KEY + " text, " 
			+ COLUMN_PHONE_NUMBER + " text, " 
			+ COLUMN_PHONE_TYPE + " integer, "
			+ COLUMN_CONTACT_ORIGINAL_ID + " text, " 
			+ COLUMN_LABEL + " text, " 
			+ COLUMN_ACCOUNT_TYPE + " integer, "
			+ COLUMN_ONLINE + " integer, " 
			+ COLUMN_NICK_NAME + " text, " 
			+ COLUMN_SEX + " text, " 
			+ COLUMN_PHONES + " text, "
			+ COLUMN_EMAIL + " text, " 
			+ COLUMN_BIRTHDAY + " text, " 
			+ COLUMN_CONTACT_VISIBLE + " integer default 1, "
			+ COLUMN_ACCOUNT_NAME + " text " + ");";

	// Full list of projections
	public static String[] PROJECTION = {
		COLUMN_DISPLAY_NAME,
		COLUMN_PHONE_NUMBER,
		COLUMN_PHONE_TYPE,
		COLUMN_LABEL, 
		COLUMN_CONTACT_ORIGINAL_ID,
		COLUMN_ID,			
		COLUMN_PHOTO_THUMBNAIL_URI,
		COLUMN_LOOKUP_KEY, 
		COLUMN_ACCOUNT_TYPE, 
		COLUMN_ONLINE,
		COLUMN_NICK_NAME,
		COLUMN_SEX, 
		COLUMN_PHONES, 
		COLUMN_EMAIL, 
		COLUMN_CONTACT_VISIBLE,
		COLUMN_BIRTHDAY, 
		COLUMN_ACCOUNT_NAME
	};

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
		// Returns only the column and an equals sign, so the caller must append the row id, e.g.
		// id 7 gives _id=7.
		return COLUMN_ID + "=";
	}

	@Override
	public String getFilterStatement(String filter) {
		// Quotes are doubled so the filter stays inside the SQL string literal
		final String escaped = filter == null ? null : filter.replace("'", "''");
		// For the filter O'Brien the escaped text is O''Brien and the result is " display_name
		// LIKE '%O''Brien%' OR  data1 LIKE '%O''Brien%' ", a substring match on either column that
		// begins with a space. Only quotes are escaped, so a % or _ in the filter keeps its LIKE
		// wildcard meaning.
		final StringBuilder sb = new StringBuilder();
		sb.append(" ");
		sb.append(COLUMN_DISPLAY_NAME + " LIKE '%" + escaped + "%' OR  ");
		sb.append(COLUMN_PHONE_NUMBER + " LIKE '%" + escaped + "%' ");
		String result = sb.toString();
		L.d("ContactFilter filter:%s", result);
		return result;
	}
}
