package com.evvevan.messenger.ui.activity;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.util.library.PrefUtils;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;
import com.miriria.mms.transaction.MessagingNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    /**
     * An incoming message opens the popup with its thread; a second thread's message adds a page in
     * front; with popups off no popup opens.
     */
    @Test
    public void incomingMessagesOpenThePopup() {
        Application app = RuntimeEnvironment.getApplication();
        // No popup is showing yet, so this message starts one.
        receive(app, "me@localhost/bob@localhost");
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        ActivityController<PopupActivity> controller = Robolectric.buildActivity(PopupActivity.class, popup).setup();
        PopupActivity activity = controller.get();
        // One page per thread with unread messages.
        assertEquals(1, activity.viewPager.getAdapter().getCount());

        receive(app, "me@localhost/eve@localhost");
        // The update reaches the running popup only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        // The newest thread becomes page 0, in front of the older one.
        assertEquals("me@localhost/eve@localhost", activity.getThreadIds().get(0).mThreadId);
        // While the popup is open, the update goes to it and no second activity starts.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The popup is destroyed after turning popups off, so with no popup running, the empty
        // start queue can come only from the setting.
        PrefUtils.put(app.getString(R.string.pref_key_popup), false);
        controller.pause().stop().destroy();
        receive(app, "me@localhost/ann@localhost");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A thread without a chat row gets no page: the toolbar opens the page's own thread, and an
     * update whose first thread has no row closes the popup.
     */
    @Test
    public void threadsWithoutARowAreSkipped() {
        Application app = RuntimeEnvironment.getApplication();
        receive(app, "me@localhost/bob@localhost");
        receive(app, "me@localhost/eve@localhost");
        // Drains the starts from receive, so the next read sees only the toolbar's intent.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        ArrayList<MessagingNotification.NotificationThread> threads = new ArrayList<>();
        // "gone" never went through receive, so it has no chat row.
        for (String id : new String[]{"me@localhost/eve@localhost", "me@localhost/gone@localhost", "me@localhost/bob@localhost"}) {
            threads.add(new MessagingNotification.NotificationThread(id, AccountType.XMPP.getValue()));
        }
        Intent popup = new Intent(app, PopupActivity.class).putExtra(PopupActivity.EXTRA_THREADS, threads);
        ActivityController<PopupActivity> controller = Robolectric.buildActivity(PopupActivity.class, popup).setup();
        // Three threads minus the row-less one give two pages: eve, then bob.
        assertEquals(2, controller.get().viewPager.getAdapter().getCount());
        // Page 1 is bob's; the toolbar has to open that page's thread, not the first in the list.
        controller.get().viewPager.setCurrentItem(1, false);
        controller.get().toolbar.performClick();
        assertEquals("me@localhost/bob@localhost", shadowOf(app).getNextStartedActivity().getStringExtra("extra_notification_thread_id"));
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(PopupActivity.class, popup).setup();
        // The copied sublist holds only "gone", so the update's first thread has no row.
        PopupActivity.show(new ArrayList<>(threads.subList(1, 2)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /** What XmppAccountConnection does for a message: the chat row, the unread entry, the indicator. */
    private static void receive(Application app, String threadId) {
        ContentValues chat = new ContentValues();
        chat.put(ChatTable.COLUMN_ORIGINAL_ID, threadId);
        chat.put(ChatTable.COLUMN_ACCOUNT_TYPE, AccountType.XMPP.getValue());
        // The recipient is the part after '/'; for example, "me@localhost/bob@localhost" gives
        // "bob@localhost". Without a '/', indexOf gives -1 and the whole id is used.
        chat.put(ChatTable.COLUMN_RECIPIENT_IDS, threadId.substring(threadId.indexOf('/') + 1));
        chat.put(ChatTable.COLUMN_DATE, System.currentTimeMillis());
        chat.put(ChatTable.COLUMN_ACCOUNT_NAME, "me@localhost");
        app.getContentResolver().insert(new ChatTable().getContentUri(), chat);
        MessagingContentHelper.saveUnreadThreadToDatabase(app.getContentResolver(), AccountType.XMPP.getValue(), threadId);
        MessagingNotification.blockingUpdateNewMessageIndicator(app, threadId, false);
    }
}
