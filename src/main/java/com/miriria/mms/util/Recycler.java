/*
 * Trims a thread down to its newest messages when the auto-delete preference is on. One shared
 * instance keeps 500 SMS and the other keeps 50 MMS.
 */
package com.miriria.mms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

/**
 * Deletes the oldest messages of a thread beyond the limit, when the user has turned automatic
 * deletion on.
 */
public class Recycler {
    public static final String AUTO_DELETE = "pref_key_auto_delete";

    private static final Recycler SMS_RECYCLER = new Recycler(Sms.CONTENT_URI, 500);
    private static final Recycler MMS_RECYCLER = new Recycler(Mms.CONTENT_URI, 50);

    private final Uri mUri;
    private final int mLimit;

    private Recycler(Uri uri, int limit) {
        mUri = uri;
        mLimit = limit;
    }

    public static Recycler getSmsRecycler() {
        return SMS_RECYCLER;
    }

    public static Recycler getMmsRecycler() {
        return MMS_RECYCLER;
    }

    public void deleteOldMessagesByThreadId(Context context, long threadId) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUTO_DELETE, false)) {
            return;
        }
        Cursor c = context.getContentResolver().query(mUri, new String[]{"date"}, "thread_id=?",
                new String[]{String.valueOf(threadId)}, "date DESC");
        if (c != null) {
            // Rows come newest first, so position mLimit is the first row past the limit, and it
            // and every row dated no later are deleted. For example, a thread of 503 SMS lands on
            // the 501st row, which leaves the newest 500. With 500 or fewer rows the move fails
            // and nothing is deleted.
            if (c.moveToPosition(mLimit)) {
                context.getContentResolver().delete(mUri, "thread_id=? AND date<=?",
                        new String[]{String.valueOf(threadId), c.getString(0)});
            }
            c.close();
        }
    }
}
