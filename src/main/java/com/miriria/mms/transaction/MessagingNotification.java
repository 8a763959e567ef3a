/*
 * Posts a single new-message notification, optionally opens the popup with unread threads, and
 * tracks which thread is on screen. A screen sets sCurrentlyDisplayedThreadId, and
 * blockingUpdateNewMessageIndicator compares against it before notifying. unreadThreads queries
 * UnreadThreadsTable to order the popup list. The class also finds the newest inbox time across
 * SMS and MMS and crops bitmaps to bordered circles.
 */
package com.miriria.mms.transaction;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import androidx.core.app.NotificationCompat;

import com.evvevan.messenger.R;
import com.evvevan.messenger.data.table.UnreadThreadsTable;
import com.evvevan.messenger.ui.activity.PopupActivity;
import com.evvevan.messenger.util.Prefs;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The new-message notification, and which thread is on screen (its messages need no
 * notification).
 */
public class MessagingNotification {
    /**
     * Value held while no thread is on screen.
     */
    public static final String THREAD_NONE_VALUE = "-1";
    /**
     * One fixed id, so each new notification replaces the previous one, and
     * cancelMessagesNotifications removes it.
     */
    private static final int NOTIFICATION_ID = 123;

    /**
     * Volatile, so a write from one thread is seen by the thread that checks it in
     * blockingUpdateNewMessageIndicator.
     */
    private static volatile String sCurrentlyDisplayedThreadId = THREAD_NONE_VALUE;

    /**
     * A thread shown in the incoming-message popup.
     */
    public static class NotificationThread implements Serializable {
        public final String mThreadId;
        public final int mAccountType;

        public NotificationThread(String threadId, int accountType) {
            mThreadId = threadId;
            mAccountType = accountType;
        }

        @Override
        public boolean equals(Object o) {
            // Both fields must match, so the same thread id under another account type counts as a
            // different entry; hashCode combines the same two fields.
            return o instanceof NotificationThread && ((NotificationThread) o).mAccountType == mAccountType
                    && ((NotificationThread) o).mThreadId.equals(mThreadId);
        }

        @Override
        public int hashCode() {
            return mThreadId.hashCode() * 31 + mAccountType;
        }
    }

    public static void setCurrentlyDisplayedThreadId(String threadId) {
        sCurrentlyDisplayedThreadId = threadId;
    }

    public static String getCurrentlyDisplayedThreadId() {
        return sCurrentlyDisplayedThreadId;
    }

    /**
     * Tells of a new message in the thread, unless the thread is on screen.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, String threadId, boolean isStatusMessage) {
        // Status messages, a null id and the thread on screen produce neither a notification nor a
        // popup.
        if (isStatusMessage || threadId == null || threadId.equals(sCurrentlyDisplayedThreadId)) {
            return;
        }
        // Tapping the notification opens the app's launch activity through a PendingIntent with
        // request code 0.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "messages")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_new_message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, 0));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        ArrayList<NotificationThread> threads;
        // The query runs only when popups are enabled, and the popup opens only if the unread
        // table returned at least one row.
        if (Prefs.isPopupsEnabled() && !(threads = unreadThreads(context, threadId)).isEmpty()) {
            PopupActivity.show(threads);
        }
    }

    /**
     * The threads of the unread table for the popup, the one with the new message first, then the
     * others newest first.
     */
    private static ArrayList<NotificationThread> unreadThreads(Context context, String threadId) {
        ArrayList<NotificationThread> threads = new ArrayList<>();
        ArrayList<NotificationThread> others = new ArrayList<>();
        // Rows come newest first by the table's id column.
        Cursor c = context.getContentResolver().query(new UnreadThreadsTable().getContentUri(),
                new String[]{UnreadThreadsTable.COLUMN_THREAD_ID, UnreadThreadsTable.COLUMN_THREAD_TYPE},
                null, null, UnreadThreadsTable.COLUMN_ID + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                // Column 0 is the thread id and column 1 the account type, in projection order.
                // The row for the new message's thread goes to the front list.
                NotificationThread thread = new NotificationThread(c.getString(0), c.getInt(1));
                (thread.mThreadId.equals(threadId) ? threads : others).add(thread);
            }
            c.close();
        }
        // For example, rows for threads 9, 5 and 7 with new thread 5 give 5, 9, 7: the matching
        // thread first, then the rest in query order.
        threads.addAll(others);
        return threads;
    }

    public static void cancelMessagesNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Time in milliseconds of the newest SMS or MMS received, 0 when there is none.
     */
    public static long lastInboxMessageTime(Context context) {
        long sms = newest(context, Sms.Inbox.CONTENT_URI);
        // For example, an MMS date of 1,700,000,000 becomes 1,700,000,000,000, directly comparable
        // with an SMS date.
        long mms = newest(context, Mms.Inbox.CONTENT_URI) * 1000; // MMS dates are in seconds
        return Math.max(sms, mms);
    }

    private static long newest(Context context, Uri uri) {
        long date = 0;
        // MAX(date) makes the query return one aggregate row. An empty inbox gives NULL there,
        // which getLong reads as 0.
        Cursor c = context.getContentResolver().query(uri, new String[]{"MAX(date)"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                date = c.getLong(0);
            }
            c.close();
        }
        return date;
    }

    /**
     * The middle square of the bitmap cut to a circle, with a border of the given width and colour
     * (none when 0); the source is recycled when asked.
     */
    public static Bitmap transformToCircle(Bitmap source, int borderWidth, int borderColor, boolean recycleSource) {
        // Side of the largest centred square. For example, 300x200 gives 200, cropped from x=50,
        // y=0.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The clamped shader paints the square's pixels inside the circle, leaving the corners of
        // the ARGB_8888 result transparent.
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(borderColor);
            border.setStrokeWidth(borderWidth);
            // The radius is reduced by half the stroke so the centred stroke stays inside the
            // bitmap. For example, size 200 with border 4 gives radius 98, and the stroke spans 96
            // to 100.
            canvas.drawCircle(r, r, r - borderWidth / 2f, border);
        }
        // createBitmap can return the source itself when the crop covers all of it, so the
        // intermediate is recycled only when it is a separate bitmap.
        if (squared != source) {
            squared.recycle();
        }
        if (recycleSource) {
            source.recycle();
        }
        return result;
    }
}
