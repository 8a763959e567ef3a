package com.evvevan.messenger.util;

import android.database.Cursor;

import com.evvevan.messenger.data.table.UnreadThreadsTable;
import com.evvevan.messenger.util.library.Utils;

import java.util.HashSet;

/**
 * The threads of the app's unread table by thread and account type.
 */
public final class LocalPhoneUnreadCache {
    private static LocalPhoneUnreadCache sInstance;

    private final HashSet<String> unread = new HashSet<>();

    private LocalPhoneUnreadCache() {
        refresh();
    }

    public static synchronized LocalPhoneUnreadCache getInstance() {
        if (sInstance == null) {
            sInstance = new LocalPhoneUnreadCache();
        }
        return sInstance;
    }

    private static String key(String threadId, int accountType) {
        return accountType + "/" + threadId;
    }

    /**
     * Reads the unread table again.
     */
    public synchronized void refresh() {
        unread.clear();
        Cursor cursor = Utils.getApp().getContentResolver().query(new UnreadThreadsTable().getContentUri(),
                new String[]{UnreadThreadsTable.COLUMN_THREAD_ID, UnreadThreadsTable.COLUMN_THREAD_TYPE}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                unread.add(key(cursor.getString(0), cursor.getInt(1)));
            }
            cursor.close();
        }
    }

    public synchronized boolean isUnread(String threadId, int accountType) {
        return unread.contains(key(threadId, accountType));
    }

    public synchronized void setUnreadState(String threadId, int accountType, boolean isUnread) {
        if (isUnread) {
            unread.add(key(threadId, accountType));
        } else {
            unread.remove(key(threadId, accountType));
        }
    }
}
