/*
 * Keeps the set of thread IDs that have a draft and rebuilds it lazily. An observer on the SMS and
 * MMS content URIs marks the set dirty on any change, and the next hasDraft then reads SMS drafts
 * by type and MMS rows from the drafts box. init must run before getInstance, which otherwise
 * returns null. setDraftState edits the set directly until the next rebuild replaces it.
 */
package com.miriria.mms.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import java.util.HashSet;

/**
 * The threads that have a draft in the telephony store (an SMS of type draft or an MMS in the
 * drafts box), read again after the store changes.
 */
public class DraftCache {
    private static DraftCache sInstance;

    private final Context mContext;
    private final HashSet<Long> mDraftSet = new HashSet<Long>();
    /**
     * Starts true so the first hasDraft reads the store. It is volatile because the observer
     * writes it on the main thread without taking the lock.
     */
    private volatile boolean mDirty = true;

    private DraftCache(Context context) {
        mContext = context;
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                mDirty = true;
            }
        };
        context.getContentResolver().registerContentObserver(Sms.CONTENT_URI, true, observer);
        context.getContentResolver().registerContentObserver(Mms.CONTENT_URI, true, observer);
    }

    public static void init(Context context) {
        sInstance = new DraftCache(context.getApplicationContext());
    }

    public static DraftCache getInstance() {
        return sInstance;
    }

    private synchronized void refresh() {
        // Cleared first so threads whose drafts were deleted drop out of the set.
        mDraftSet.clear();
        readThreadIds(Sms.CONTENT_URI, Sms.TYPE + "=" + Sms.MESSAGE_TYPE_DRAFT);
        readThreadIds(Mms.Draft.CONTENT_URI, null);
        mDirty = false;
    }

    private void readThreadIds(Uri uri, String selection) {
        Cursor c = mContext.getContentResolver().query(uri, new String[]{"thread_id"}, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                mDraftSet.add(c.getLong(0));
            }
            c.close();
        }
    }

    public synchronized boolean hasDraft(long threadId) {
        if (mDirty) {
            refresh();
        }
        return mDraftSet.contains(threadId);
    }

    public synchronized void setDraftState(long threadId, boolean hasDraft) {
        if (hasDraft) {
            mDraftSet.add(threadId);
        } else {
            mDraftSet.remove(threadId);
        }
    }

    /**
     * Set while a draft is being written, so a change seen meanwhile is read again afterwards.
     */
    public void setSavingDraft(boolean savingDraft) {
        // Only the end of a save marks the set dirty, so the draft just written is picked up on
        // the next hasDraft.
        if (!savingDraft) {
            mDirty = true;
        }
    }
}
