/*
 * Adapts the MMS library's sender to this app's MessageSender interface. The constructor builds
 * the library sender for the stored message Uri and size, and sendMessage forwards the token and
 * returns the library's result unchanged.
 */
package com.miriria.mms.transaction;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;

/**
 * Sends a stored MMS through the MMS library's MmsMessageSender.
 */
public class MmsMessageSender implements MessageSender {
    private final com.android.mms.transaction.MmsMessageSender mSender;

    public MmsMessageSender(Context context, Uri location, long messageSize) {
        mSender = new com.android.mms.transaction.MmsMessageSender(context, location, messageSize);
    }

    @Override
    public boolean sendMessage(long token) throws MmsException {
        return mSender.sendMessage(token);
    }
}
