/*
 * Re-exports the platform's telephony provider URIs and column interfaces under the names the
 * messenger's MMS code uses. That code can then write Telephony.Sms, Telephony.Mms and so on
 * without naming android.provider directly. Each nested class copies a CONTENT_URI from the
 * matching platform class, and Threads also forwards the thread-id lookup.
 */
package com.miriria.mms.compat;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Set;

/**
 * The telephony provider's URIs and columns the messenger uses; most hand on to the platform's
 * {@link android.provider.Telephony}.
 */
public final class Telephony {
    /**
     * Private, so the holder can't be created; it only groups the nested types.
     */
    private Telephony() {
    }

    public interface TextBasedSmsColumns extends android.provider.Telephony.TextBasedSmsColumns {
    }

    /**
     * Implementing the column interfaces makes column names reachable as Sms.ADDRESS and the like,
     * alongside _ID from BaseColumns.
     */
    public static final class Sms implements BaseColumns, TextBasedSmsColumns {
        public static final Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;

        public static final class Conversations {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Conversations.CONTENT_URI;
        }
    }

    /**
     * Extends the platform's MMS column interface, so MMS column names are reachable through this
     * class as well.
     */
    public static final class Mms implements android.provider.Telephony.BaseMmsColumns {
        public static final Uri CONTENT_URI = android.provider.Telephony.Mms.CONTENT_URI;

        public static final class Draft {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Draft.CONTENT_URI;
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Outbox.CONTENT_URI;
        }
    }

    public static final class MmsSms {
        public static final class PendingMessages {
            public static final Uri CONTENT_URI = android.provider.Telephony.MmsSms.PendingMessages.CONTENT_URI;
        }
    }

    /**
     * Threads of the merged SMS/MMS store: content://mms-sms/conversations.
     */
    public static final class Threads implements android.provider.Telephony.ThreadsColumns {
        public static final Uri CONTENT_URI = android.provider.Telephony.Threads.CONTENT_URI;

        /**
         * Returns the thread id for this set of addresses and creates the thread in the provider
         * when none exists, so the same set of recipients maps to the same id on each call.
         */
        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            return android.provider.Telephony.Threads.getOrCreateThreadId(context, recipients);
        }
    }
}
