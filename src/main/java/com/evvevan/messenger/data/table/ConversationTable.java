/*
 * Describes the SQLite table of conversation messages, each row tied to a chat by chat_id and
 * chat_original_id. It gives the create statement, a general projection, and a notification
 * projection that pulls recipient ids from the chat table through a subquery. Several constants
 * map to column names unlike their own, such as COLUMN_STATE to type, COLUMN_AUTHOR to address and
 * COLUMN_TEXT to body, so SQL and callers should go through the constants.
 */
package com.evvevan.messenger.data.table;

public class ConversationTable extends Table {

	// Table name
	public static final String TABLE_NAME = "conversation";

	// Columns definition
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ORIGINAL_ID = "original_id";
	public static final String COLUMN_CHAT_ID = "chat_id";
	public static final String COLUMN_CHAT_ORIGINAL_ID = "chat_original_id";
	public static final String COLUMN_STATE = "type";
	public static final String COLUMN_READ = "read";
	public static final String COLUMN_ACCOUNT_TYPE = "account_type";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_AUTHOR = "address";
	public static final String COLUMN_AVATAR = "avatar";
	public static final String COLUMN_TEXT = "body";
	public static final String COLUMN_PRIVATE = "private";
	public static final String COLUMN_LOCAL_SEND_DATE = "local_send_date";
	public static final String COLUMN_TITLE = "title";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME+ "(" 
			+ COLUMN_ID+ " integer primary key autoincrement, " 
			+ COLUMN_ORIGINAL_ID + " text, "
			+ COLUMN_CHAT_ID + " integer, " 
			+ COLUMN_CHAT_ORIGINAL_ID + " text, "
			+ COLUMN_STATE + " integer, "
			+ COLUMN_READ + " integer, "
			+ COLUMN_ACCOUNT_TYPE + " integer, "
			+ COLUMN_DATE + " text, " 
			+ COLUMN_AUTHOR + " text, " 
			+ COLUMN_AVATAR + " text, " 
			+ COLUMN_TEXT + " text, "
			+ COLUMN_PRIVATE + " integer, " 
			+ COLUMN_LOCAL_SEND_DATE + " integer, " 
			+ COLUMN_TITLE + " text " + ");";

	/**
	 * Correlated subquery: for each conversation row it reads recipient_ids from the chat row
	 * whose original_id equals this row's chat_original_id and returns it under the alias
	 * recipient_ids. If no chat row matches, the value is null.
	 */
	public static final String PROJECTION_CONTACT_ID = "(SELECT recipient_ids FROM chat WHERE original_id = chat_original_id) AS recipient_ids";

	// Full list of projections
	public static String[] PROJECTION = {
		COLUMN_ID, 
		COLUMN_TEXT,
		COLUMN_DATE, 
		COLUMN_STATE, 
		COLUMN_AUTHOR, 
		COLUMN_STATE, 		
		COLUMN_ORIGINAL_ID,
		COLUMN_PRIVATE,
		COLUMN_LOCAL_SEND_DATE,
		COLUMN_TITLE
	};


	// Notifications projection
	public static final String[] NOTIFICATION_PROJECTION = {
		ConversationTable.COLUMN_CHAT_ORIGINAL_ID,						
		ConversationTable.COLUMN_TEXT,	
		ConversationTable.COLUMN_DATE,					
		ConversationTable.COLUMN_ACCOUNT_TYPE,
		PROJECTION_CONTACT_ID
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
		// Lookups built from this prefix match on chat_id, not _id, so appending a value selects
		// every message of one chat, e.g. chat_id=3.
		return COLUMN_CHAT_ID + "=";
	}
}
