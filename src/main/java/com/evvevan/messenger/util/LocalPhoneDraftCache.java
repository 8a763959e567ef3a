package com.evvevan.messenger.util;

import android.database.Cursor;
import android.text.TextUtils;

import com.evvevan.messenger.data.table.DraftTable;
import com.evvevan.messenger.util.library.Utils;

import java.util.HashMap;

/**
 * The drafts of the app's own draft table by thread and account type, read once and then kept in
 * step by the callers that write the table.
 */
public final class LocalPhoneDraftCache {
    private static LocalPhoneDraftCache sInstance;

    private final HashMap<String, String> drafts = new HashMap<>();

    private LocalPhoneDraftCache() {
        Cursor cursor = Utils.getApp().getContentResolver().query(new DraftTable().getContentUri(),
                new String[]{DraftTable.COLUMN_THREAD_ID, DraftTable.COLUMN_TYPE, DraftTable.COLUMN_TEXT}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                setDraftState(cursor.getString(0), cursor.getInt(1), cursor.getString(2));
            }
            cursor.close();
        }
    }

    public static synchronized LocalPhoneDraftCache getInstance() {
        if (sInstance == null) {
            sInstance = new LocalPhoneDraftCache();
        }
        return sInstance;
    }

    private static String key(String threadId, int accountType) {
        return accountType + "/" + threadId;
    }

    public synchronized boolean hasDraft(String threadId, int accountType) {
        return drafts.containsKey(key(threadId, accountType));
    }

    public synchronized String getDraft(String threadId, int accountType) {
        return drafts.get(key(threadId, accountType));
    }

    /**
     * An empty draft removes the thread's entry.
     */
    public synchronized void setDraftState(String threadId, int accountType, String draft) {
        if (TextUtils.isEmpty(draft)) {
            drafts.remove(key(threadId, accountType));
        } else {
            drafts.put(key(threadId, accountType), draft);
        }
    }
}
