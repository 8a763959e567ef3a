package com.miriria.mms.data;

import android.content.Context;
import android.provider.Telephony.Threads;

/**
 * A thread of the telephony store.
 */
public class Conversation {
    /**
     * The id of the thread with just this recipient, made when there is none.
     */
    public static long getOrCreateThreadId(Context context, String number) {
        // The telephony provider looks up or inserts the thread for this single address.
        return Threads.getOrCreateThreadId(context, number);
    }
}
