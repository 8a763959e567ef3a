/*
 * Sends one text to every recipient through the platform SmsManager, and after each send writes a
 * matching row into the given thread's sent box, marked read and seen. sendMessage returns false
 * without sending anything when the text is null or there are no recipients; otherwise it returns
 * true.
 */
package com.miriria.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

/**
 * Sends a text to each recipient through SmsManager and stores it in the thread as sent, as the
 * default SMS app has to.
 */
public class SmsMessageSender implements MessageSender {
    private final Context mContext;
    private final String[] mDests;
    private final String mMessageText;
    private final long mThreadId;

    public SmsMessageSender(Context context, String[] dests, String msgText, long threadId) {
        mContext = context;
        mDests = dests;
        mMessageText = msgText;
        mThreadId = threadId;
    }

    @Override
    public boolean sendMessage(long token) {
        if (mMessageText == null || mDests == null || mDests.length == 0) {
            return false;
        }
        SmsManager smsManager = SmsManager.getDefault();
        // The first element from calculateLength is the number of SMS parts the text needs. A text
        // needing more than one part is split by divideMessage and sent as a multipart message.
        boolean multipart = SmsMessage.calculateLength(mMessageText, false)[0] > 1;
        for (String dest : mDests) {
            if (multipart) {
                smsManager.sendMultipartTextMessage(dest, null, smsManager.divideMessage(mMessageText), null, null);
            } else {
                smsManager.sendTextMessage(dest, null, mMessageText, null, null);
            }
            ContentValues values = new ContentValues();
            values.put(Sms.ADDRESS, dest);
            values.put(Sms.BODY, mMessageText);
            values.put(Sms.DATE, System.currentTimeMillis());
            values.put(Sms.THREAD_ID, mThreadId);
            values.put(Sms.READ, 1);
            values.put(Sms.SEEN, 1);
            values.put(Sms.TYPE, Sms.MESSAGE_TYPE_SENT);
            // One sent row is written per recipient, each stamped with the time of its own insert.
            mContext.getContentResolver().insert(Sms.Sent.CONTENT_URI, values);
        }
        return true;
    }
}
