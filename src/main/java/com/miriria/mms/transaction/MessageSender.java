/*
 * Sends the message identified by a token; recipient lists are semicolon-separated.
 */
package com.miriria.mms.transaction;

import com.google.android.mms.MmsException;

public interface MessageSender {
    public final static String RECIPIENTS_SEPARATOR = ";";

    public boolean sendMessage(long token) throws MmsException;
}
