package com.miriria.mms.data;

import android.provider.Telephony.Mms;

/**
 * Projections of the MMS store used when a message is composed.
 */
public class WorkingMessage {
    /**
     * Column 1 is the message size.
     */
    public static final String[] MMS_OUTBOX_PROJECTION = {Mms._ID, Mms.MESSAGE_SIZE};

    /**
     * Column 0 is the id; the subject and its charset are read together.
     */
    public static final String[] MMS_DRAFT_PROJECTION = {Mms._ID, Mms.SUBJECT, Mms.SUBJECT_CHARSET};
}
