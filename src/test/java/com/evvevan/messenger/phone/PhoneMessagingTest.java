/*
 * Robolectric tests of the SMS side of the messenger. They cover sending from a thread, saving and
 * restoring a draft, clearing an unread mark on opening, and turning sendto intents into opened
 * threads. setUp prepares phone data, registers the app's provider, makes the app the default SMS
 * package, initialises the utility and MMS layers and adds one contact. open hosts the
 * conversation screen in a bare activity, settle waits for background work, and bindThreadsListRow
 * renders the first row of the threads list from the list's own query.
 */
package com.evvevan.messenger.phone;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.PhoneData;
import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.ui.adapter.ChatFontsConfig;
import com.evvevan.messenger.ui.adapter.ChatsAdapter;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.ui.query.ChatsQuery;
import com.evvevan.messenger.util.KeyboardState;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;
import com.evvevan.messenger.util.MessagingCallback;
import com.evvevan.messenger.util.MessagingIntentHelper;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;
import com.miriria.mms.MmsApp;
import com.miriria.mms.data.Conversation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;


import static com.evvevan.messenger.ui.MessengerChatsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneMessagingTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PhoneData.install();
        Robolectric.setupContentProvider(MessengerContentProvider.class, MessengerContentProvider.AUTHORITY);
        // Registers the app as the default SMS package, the role Android requires for writing to
        // the SMS store.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Teaches the shadow MIME map the png extension so lookups for .png names resolve to
        // image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        Utils.init(app, false);
        MmsApp.init(app);
        // The contact gives the number a display name. Its number is written with a dash, while
        // the tests use the plain digits.
        PhoneData.contact(app, "Ann", "555-1234");
    }

    /** Opens the thread's screen as the threads list does, in an activity of its own. */
    private ConversationFragment open(long thread, String number) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConversationFragment fragment = ConversationFragment.newInstance(String.valueOf(thread), AccountType.PHONE, number,
                null, KeyboardState.HIDDEN, false);
        // commitNow adds the fragment synchronously, and the looper idle runs whatever it posted,
        // so the views exist when the test reads them.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** Waits for the screen's and the sender's worker threads. */
    private static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unnamed Java threads are called Thread-N, so this catches plain worker threads as
            // well as the MMS sender's named thread. Each join waits at most ten seconds, and the
            // final idle delivers what the threads posted to the main thread.
            if (thread.getName().startsWith("Thread-") || thread.getName().equals("send MMS")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private View bindThreadsListRow() {
        Cursor c = app.getContentResolver().query(ChatsQuery.URI, ChatsQuery.PROJECTION, ChatsQuery.SELECTION, null, ChatsQuery.SORT_ORDER);
        // The raw cast lets the test call onCreateViewHolder and onBindViewHolder with a plain
        // ViewHolder. Only position 0, the first thread in the list's sort order, is bound, so
        // tests that read a row work with a single thread.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) new ChatsAdapter(app, c, null);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    @Test
    public void smsTypedInAThreadReachesSmsManagerAndStandsInTheThreadAsSent() throws Exception {
        long thread = Conversation.getOrCreateThreadId(app, "5551234");
        ConversationFragment fragment = open(thread, "5551234");
        ((EditText) fragment.getView().findViewById(R.id.message_input)).setText("hello Ann");
        fragment.getView().findViewById(R.id.send).performClick();

        // The short text fits one SMS part, so it goes through sendTextMessage, whose parameters
        // the shadow records as the last sent text.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals("hello Ann", sent.getText());
        // Reads the thread's messages back to check the body and that the stored type is sent.
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(Sms.Conversations.CONTENT_URI, thread),
                new String[]{Sms.BODY, Sms.TYPE}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("hello Ann", c.getString(0));
        assertEquals(Sms.MESSAGE_TYPE_SENT, c.getInt(1));
        c.close();
    }

    @Test
    public void draftSavedOnLeavingIsRestoredAndMarkedInTheThreadsList() throws Exception {
        long thread = PhoneData.sms(app, Sms.Inbox.CONTENT_URI, "5551234", "hi there", 5, true);
        ConversationFragment fragment = open(thread, "5551234");
        ((EditText) fragment.getView().findViewById(R.id.message_input)).setText("half written");
        // The fragment is expected to consume the back press. settle then waits for the background
        // draft save before the list and a fresh screen read it.
        assertTrue(fragment.onBackPressed());
        settle();

        View row = bindThreadsListRow();
        // A thread with a draft shows the draft label in place of its time and the draft text in
        // place of its last message.
        assertEquals(app.getString(R.string.draft), text(row, R.id.time));
        assertEquals("half written", text(row, R.id.message));
        EditText input = (EditText) open(thread, "5551234").getView().findViewById(R.id.message_input);
        assertEquals("half written", input.getText().toString());
    }

    @Test
    public void openingAThreadClearsItsUnreadMark() throws Exception {
        long thread = PhoneData.sms(app, Sms.Inbox.CONTENT_URI, "5551234", "hi there", 5, false);
        // Records the thread as unread in the app's own table and refreshes the cache, so the
        // row's name starts in the unread typeface.
        MessagingContentHelper.saveUnreadThreadToDatabase(app.getContentResolver(), AccountType.PHONE.getValue(), String.valueOf(thread));
        LocalPhoneUnreadCache.getInstance().refresh();
        assertEquals(ChatFontsConfig.UNREAD_NAME, ((TextView) bindThreadsListRow().findViewById(R.id.name)).getTypeface());

        open(thread, "5551234");
        settle();
        // Opening the thread and letting its work finish must switch the row to the read typeface
        // and, after a refresh, clear the cache entry.
        assertEquals(ChatFontsConfig.READ_NAME, ((TextView) bindThreadsListRow().findViewById(R.id.name)).getTypeface());
        LocalPhoneUnreadCache.getInstance().refresh();
        assertFalse(LocalPhoneUnreadCache.getInstance().isUnread(String.valueOf(thread), AccountType.PHONE.getValue()));
    }

    @Test
    public void sendToIntentsOpenAThreadWithTheirRecipient() {
        final ArrayList<String> opened = new ArrayList<>();
        // A dynamic proxy implements the callback and logs every call as its method name followed
        // by arguments 1 to 3. The expected strings show these are the thread ID, the number and
        // the shared text.
        MessagingCallback callback = (MessagingCallback) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MessagingCallback.class}, new java.lang.reflect.InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                        opened.add(method.getName() + " " + args[1] + " " + args[2] + " " + args[3]);
                        return null;
                    }
                });
        MessagingIntentHelper helper = new MessagingIntentHelper(app, callback);
        helper.handle(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234")).putExtra(Intent.EXTRA_TEXT, "hi"));
        helper.handle(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:5559999")));

        // getOrCreateThreadId returns the threads the helper already created for these numbers, so
        // the expected strings carry the same IDs. The sms: intent has no text, which the log
        // shows as null.
        long ann = Conversation.getOrCreateThreadId(app, "5551234"), other = Conversation.getOrCreateThreadId(app, "5559999");
        assertEquals(Arrays.asList("onShareText " + ann + " 5551234 hi", "onShareText " + other + " 5559999 null"), opened);
    }
}
