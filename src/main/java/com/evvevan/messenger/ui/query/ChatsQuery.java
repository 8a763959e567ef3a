/*
 * Constants for querying the conversation-thread table: a content URI with an extra query
 * parameter, newest-first ordering, a projection, and selections that keep only threads holding
 * messages.
 */
package com.evvevan.messenger.ui.query;

import android.net.Uri;

import com.miriria.mms.compat.Telephony.Threads;

public interface ChatsQuery {

    Uri URI = Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

    String SORT_ORDER = "date DESC";

    /**
     * A thread with zero messages is excluded by every selection built on this one.
     */
    String SELECTION = "(" + Threads.MESSAGE_COUNT + " > 0" + " )";

    String ONE_THREAD_SELECTION = SELECTION + " AND " + Threads._ID + "=?";

    /**
     * Both %s slots must be filled with String.format before use; a thread matches if its
     * recipients are listed and its snippet is non-empty, or if its id is listed directly.
     */
    String FILTER_SELECTION = "(" + Threads.RECIPIENT_IDS + " IN (%s) AND " + Threads.SNIPPET + " NOTNULL AND " + Threads.SNIPPET + " != '') OR (" + Threads._ID + " IN (%s))";

    String[] PROJECTION = {Threads._ID,
            Threads.DATE,
            Threads.MESSAGE_COUNT,
            Threads.RECIPIENT_IDS,
            Threads.SNIPPET,
            Threads.SNIPPET_CHARSET,
            Threads.READ,
            Threads.ERROR,
            Threads.HAS_ATTACHMENT};
}
