/*
 * Turns an incoming Intent into at most one call on a MessagingCallback. An action-less Intent
 * built by createNotificationIntent opens a conversation from its two extras. An Intent with an
 * action is treated as a share or compose request: the phone number and thread id are first taken
 * from its data URI, then the action, MIME type and scheme pick between onShareText and
 * onShareMedia. Intents that match no branch produce no callback.
 */
package com.evvevan.messenger.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miriria.mms.data.Conversation;
import com.miriria.mms.transaction.MessagingNotification;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.ui.activity.MainActivity;

import java.util.ArrayList;

public final class MessagingIntentHelper {

    private static final String NOTIFICATION_ACCOUNT_TYPE = "extra_notification_account_type";
    private static final String NOTIFICATION_THREAD_ID = "extra_notification_thread_id";
    private static final int INVALID_ACCOUNT_TYPE = -1;

    private final Context context;
    private final MessagingCallback messagingCallback;

    /**
     * The Intent gets no action, and that is what sends it down the notification branch of handle.
     */
    public static Intent createNotificationIntent(Context context, int accountType, String threadId) {
        return new Intent(context.getApplicationContext(), MainActivity.class)
                .putExtra(NOTIFICATION_ACCOUNT_TYPE, accountType)
                .putExtra(NOTIFICATION_THREAD_ID, threadId);
    }

    public MessagingIntentHelper(Context context, MessagingCallback messagingCallback) {
        if (messagingCallback == null) {
            throw new NullPointerException("Callback must be not null.");
        }
        // Only the application context is kept; it is used later for thread-id lookups in
        // getThreadId.
        this.context = context.getApplicationContext();
        this.messagingCallback = messagingCallback;
    }

    public void handle(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // A null or empty action marks a notification intent, which needs both extras; otherwise
        // nothing is called.
        if (TextUtils.isEmpty(action)) {
            if (intent.hasExtra(NOTIFICATION_ACCOUNT_TYPE) && intent.hasExtra(NOTIFICATION_THREAD_ID)) {
                // A missing or non-int account type falls back to -1, which validExtras rejects.
                int notificationAccountType = intent.getIntExtra(NOTIFICATION_ACCOUNT_TYPE, INVALID_ACCOUNT_TYPE);
                String notificationThreadId = intent.getStringExtra(NOTIFICATION_THREAD_ID);
                if (validExtras(notificationAccountType, notificationThreadId)) {
                    messagingCallback.onOpenConversation(AccountType.valueOf(notificationAccountType), notificationThreadId, null);
                }
            }
            return;
        }

        final String mimeType = intent.getType();
        final String scheme = getScheme(intent.getData());
        // For a data URI such as "smsto:5551234", the scheme is "smsto" and the scheme-specific
        // part is "5551234".
        final String phoneNumber = getPhone(intent.getData());

        // This runs for every intent with an action and a non-empty number, before the action is
        // matched.
        final String threadId = getThreadId(phoneNumber);

        if (Intent.ACTION_VIEW.equals(action)) {
            if (MimeType.SMS_MMS_DIR.equals(mimeType)) {
                messagingCallback.onShareText(AccountType.PHONE, threadId, phoneNumber, getText(intent));
            }

        } else if (Intent.ACTION_SENDTO.equals(action)) {
            if (Scheme.SMS.equals(scheme) || Scheme.SMS_TO.equals(scheme)) {
                messagingCallback.onShareText(AccountType.PHONE, threadId, phoneNumber, getText(intent));
            } else if (Scheme.MMS.equals(scheme) || Scheme.MMS_TO.equals(scheme)) {
                messagingCallback.onShareText(AccountType.PHONE, threadId, phoneNumber, getText(intent));
            }

        } else if (Intent.ACTION_SEND.equals(action)) {
            if (MimeType.PLAIN_TEXT.equals(mimeType)) {
                // The number is passed as null here, and threadId is null unless the data URI
                // carried a number.
                messagingCallback.onShareText(AccountType.PHONE, threadId, null, getText(intent));
            } else if (mimeType != null && mimeType.startsWith(MimeType.IMAGE)) {
                messagingCallback.onShareMedia(threadId, null, MediaType.IMAGE, getImageUri(intent));
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mimeType != null && mimeType.startsWith(MimeType.IMAGE)) {
            // Unlike the single-image case, a list of URIs is passed.
            messagingCallback.onShareMedia(threadId, null, MediaType.IMAGE, getImagesUri(intent));
        }

    }

    /**
     * Rejects the -1 fallback, a null thread id and the notification's no-thread marker value.
     */
    private boolean validExtras(int notificationAccountType, String notificationThreadId) {
        return notificationAccountType != INVALID_ACCOUNT_TYPE
                && notificationThreadId != null
                && !notificationThreadId.equals(MessagingNotification.THREAD_NONE_VALUE);
    }

    private String getScheme(Uri dataUri) {
        return dataUri != null ? dataUri.getScheme() : null;
    }

    private String getPhone(Uri dataUri) {
        return dataUri != null ? dataUri.getSchemeSpecificPart() : null;
    }

    /**
     * A null or empty number gives null; otherwise the numeric thread id from Conversation is
     * turned into a String.
     */
    private String getThreadId(String number) {
        return TextUtils.isEmpty(number) ? null
                : String.valueOf(Conversation.getOrCreateThreadId(context, number));
    }

    private String getText(Intent intent) {
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Uri getImageUri(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private ArrayList<Uri> getImagesUri(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Public codes passed to onShareMedia; only IMAGE is used in this class.
     */
    public interface MediaType {
        int IMAGE = 12561;
        int AUDIO = 12817;
        int VIDEO = 13073;
    }

    private interface MimeType {
        String PLAIN_TEXT = "text/plain";
        String SMS_MMS_DIR = "vnd.android-dir/mms-sms";
        /**
         * A prefix: any image type, such as "image/png" or "image/*", starts with it.
         */
        String IMAGE = "image/";
    }

    private interface Scheme {
        String SMS = "sms";
        /**
         * Evaluates to "smsto" and, for MMS_TO, to "mmsto".
         */
        String SMS_TO = SMS + "to";
        String MMS = "mms";
        String MMS_TO = MMS + "to";
    }

}
