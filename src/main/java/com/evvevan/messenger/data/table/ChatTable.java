/*
 * Declares the chat table: column names, a default projection and its create statement. Each row
 * keeps the source chat id in original_id alongside a local autoincrement _id.
 */
package com.evvevan.messenger.data.table;

public class ChatTable extends Table {

    public static final String TABLE_NAME = "chat";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ORIGINAL_ID = "original_id";
    public static final String COLUMN_SNIPPET = "snippet";
    public static final String COLUMN_RECIPIENT_IDS = "recipient_ids";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_MESSAGE_COUNT = "message_count";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_ERROR = "error";
    public static final String COLUMN_HAS_ATTACHMENT = "has_attachment";
    public static final String COLUMN_ACCOUNT_TYPE = "account_type";
    public static final String COLUMN_ACCOUNT_NAME = "account_name";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_PRIVATE = "private";
    public static final String COLUMN_CHAT_DISPLAY_NAME = "chat_display_name";
    public static final String COLUMN_SNIPPET_CS = "snippet_cs";
    public static final String COLUMN_CHAT_PHOTO = "chat_photo";
    /**
     * Defaults to 1 in the create statement, and ChatFilterTable only returns rows where it equals
     * 1, so a chat inserted without it shows up in search.
     */
    public static final String COLUMN_CHAT_VISIBLE = "chat_visible";
    public static final String COLUMN_HAS_MESSAGES = "has_messages";
    public static final String COLUMN_LAST_MESSAGE_ID = "last_message_id";
    public static final String COLUMN_LAST_SYNC_DATE = "last_sync_date";

    /**
     * Holds 18 of the 20 columns, leaving out last_message_id and has_messages, in an order unlike
     * the create statement, so cursor positions from this projection differ from table order.
     */
    public static final String[] PROJECTION = { COLUMN_ID, COLUMN_DATE, COLUMN_MESSAGE_COUNT,
        COLUMN_RECIPIENT_IDS, COLUMN_SNIPPET, COLUMN_SNIPPET_CS, COLUMN_READ, COLUMN_ERROR,
        COLUMN_HAS_ATTACHMENT, COLUMN_ORIGINAL_ID, COLUMN_ACCOUNT_TYPE, COLUMN_PRIVATE,
        COLUMN_TITLE, COLUMN_LAST_SYNC_DATE, COLUMN_CHAT_DISPLAY_NAME, COLUMN_CHAT_PHOTO,
        COLUMN_CHAT_VISIBLE, COLUMN_ACCOUNT_NAME };


    /**
     * date is NOT NULL, so every insert must supply it; read and has_attachment hold 1 or 0 as
     * written by ChatsDataAdapter.
     */
    protected static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
            COLUMN_ID  + " integer primary key autoincrement, " + 
            COLUMN_DATE  + " text NOT NULL," +
            COLUMN_MESSAGE_COUNT  + " integer, " + 
            COLUMN_RECIPIENT_IDS  + " text, " +
            COLUMN_SNIPPET  + " text," +
            COLUMN_SNIPPET_CS  + " text," +
            COLUMN_READ  + " integer, " + 
            COLUMN_ERROR  + " text," + 
            COLUMN_HAS_ATTACHMENT  + " integer, " + 
            COLUMN_ORIGINAL_ID  + " text, " + 
            COLUMN_ACCOUNT_TYPE  + " integer, " + 
            COLUMN_PRIVATE  + " integer, " + 
            COLUMN_TITLE  + " text, " + 
            COLUMN_CHAT_DISPLAY_NAME  + " text, " +
            COLUMN_CHAT_PHOTO  + " text, " + 
            COLUMN_CHAT_VISIBLE  + " integer default 1, " + 
            COLUMN_LAST_MESSAGE_ID  + " text, " + 
            COLUMN_LAST_SYNC_DATE  + " integer, " +
            COLUMN_HAS_MESSAGES  + " integer, " +
            COLUMN_ACCOUNT_NAME  + " text );";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    String getCreateStatement() {
        return DATABASE_CREATE;
    }

    /**
     * Returns '_id=' with no value; the row id has to be appended by the user.
     */
    @Override
    public String getWhereStatement() {
        return COLUMN_ID + "=";
    }
}
