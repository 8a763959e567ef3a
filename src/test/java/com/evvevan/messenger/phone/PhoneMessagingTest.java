package com.evvevan.messenger.phone;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony.Mms;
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
import com.evvevan.messenger.ui.attachment.Attachment;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.ui.query.ChatsQuery;
import com.evvevan.messenger.ui.query.ConversationQuery;
import com.evvevan.messenger.util.KeyboardState;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;
import com.evvevan.messenger.util.MessagesSenderEvolveMms;
import com.evvevan.messenger.util.MessagingCallback;
import com.evvevan.messenger.util.MessagingIntentHelper;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;
import com.google.android.mymms.pdu.EncodedStringValue;
import com.google.android.mymms.pdu.PduPersister;
import com.google.android.mymms.pdu.SendReq;
import com.miriria.mms.MmsApp;
import com.miriria.mms.data.ContactList;
import com.miriria.mms.data.Conversation;
import com.miriria.mms.model.SlideModel;
import com.miriria.mms.model.SlideshowModel;
import com.miriria.mms.model.TextModel;
import com.miriria.mms.ui.SlideshowEditor;
import com.miriria.mms.util.VCardManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        Utils.init(app, false);
        MmsApp.init(app);
        PhoneData.contact(app, "Ann", "555-1234");
    }

    private long sms(Uri box, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, address);
        values.put(Sms.BODY, body);
        values.put(Sms.DATE, date);
        Uri uri = app.getContentResolver().insert(box, values);
        Cursor c = app.getContentResolver().query(uri, new String[]{Sms.THREAD_ID}, null, null, null);
        c.moveToFirst();
        long threadId = c.getLong(0);
        c.close();
        return threadId;
    }

    @Test
    public void threadsListHasContactNamesSnippetsAndReadState() {
        long annThread = sms(Sms.Inbox.CONTENT_URI, "5551234", "hi there", 2000);
        long otherThread = sms(Sms.Sent.CONTENT_URI, "5559999", "see you", 1000);

        Cursor c = app.getContentResolver().query(ChatsQuery.URI, ChatsQuery.PROJECTION, ChatsQuery.SELECTION, null, ChatsQuery.SORT_ORDER);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(annThread, c.getLong(0));
        assertEquals("Ann", ContactList.getByIds(c.getString(3), true).formatNames(", "));
        assertEquals("hi there", c.getString(4));
        assertEquals(0, c.getInt(6));
        c.moveToNext();
        assertEquals("5559999", ContactList.getByIds(c.getString(3), true).formatNames(", "));
        assertEquals("see you", c.getString(4));
        assertEquals(1, c.getInt(6));
        c.close();
    }

    @Test
    public void threadMessagesMergeSmsAndMmsInDateOrder() {
        long thread = sms(Sms.Sent.CONTENT_URI, "5551234", "first", 1000);
        sms(Sms.Inbox.CONTENT_URI, "5551234", "third", 3000);
        ContentValues mms = new ContentValues();
        mms.put(Mms.THREAD_ID, thread);
        mms.put(Mms.DATE, 2); // seconds
        mms.put(Mms.MESSAGE_TYPE, 132);
        app.getContentResolver().insert(Mms.Inbox.CONTENT_URI, mms);
        sms(Sms.Draft.CONTENT_URI, "5551234", "draft, not a message", 4000);

        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(com.miriria.mms.compat.Telephony.Threads.CONTENT_URI, thread),
                ConversationQuery.PROJECTION, null, null, null);
        assertEquals(3, c.getCount());
        StringBuilder seen = new StringBuilder();
        while (c.moveToNext()) {
            seen.append(c.getString(6)).append(':').append(c.getString(1)).append(' ');
        }
        assertEquals("sms:first mms:null sms:third ", seen.toString());
        c.close();
    }

    /** Opens the thread's screen as the threads list does, in an activity of its own. */
    private ConversationFragment open(long thread, String number) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConversationFragment fragment = ConversationFragment.newInstance(String.valueOf(thread), AccountType.PHONE, number,
                null, KeyboardState.HIDDEN, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** Waits for the screen's and the sender's worker threads. */
    private static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-") || thread.getName().equals("send MMS")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private View bindThreadsListRow() {
        Cursor c = app.getContentResolver().query(ChatsQuery.URI, ChatsQuery.PROJECTION, ChatsQuery.SELECTION, null, ChatsQuery.SORT_ORDER);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) new ChatsAdapter(app, c, null);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void smsTypedInAThreadReachesSmsManagerAndStandsInTheThreadAsSent() throws Exception {
        long thread = Conversation.getOrCreateThreadId(app, "5551234");
        ConversationFragment fragment = open(thread, "5551234");
        ((EditText) fragment.getView().findViewById(R.id.message_input)).setText("hello Ann");
        fragment.getView().findViewById(R.id.send).performClick();

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals("hello Ann", sent.getText());
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(Sms.Conversations.CONTENT_URI, thread),
                new String[]{Sms.BODY, Sms.TYPE}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("hello Ann", c.getString(0));
        assertEquals(Sms.MESSAGE_TYPE_SENT, c.getInt(1));
        c.close();
    }

    @Test
    public void mmsWithImageOrVcardIsStoredInTheOutboxAndHandedToTheTransaction() throws Exception {
        File image = PhoneData.picture(app, "photo.png");
        Attachment picture = new Attachment(Attachment.IMAGE);
        picture.setUri(Uri.fromFile(image));
        Attachment vcard = new Attachment(Attachment.VCARD);
        vcard.setUri(VCardManager.createVCardFromContacts("lookup1"));
        long thread = Conversation.getOrCreateThreadId(app, "5551234");
        MessagesSenderEvolveMms sender = new MessagesSenderEvolveMms(open(thread, "5551234"));

        String[] types = {"image/jpeg", "text/x-vcard"};
        Attachment[] attachments = {picture, vcard};
        Uri handedOn = null;
        for (int i = 0; i < 2; i++) {
            sender.sendMessage(String.valueOf(thread), 201, "look", attachments[i], false, 0, new String[]{"5551234"});
            settle();
            Uri pdu = shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams().getContentUri();
            assertNotEquals(handedOn, pdu);
            handedOn = pdu;
            Cursor box = app.getContentResolver().query(Mms.Outbox.CONTENT_URI, new String[]{Mms._ID, Mms.THREAD_ID}, null, null, Mms._ID);
            assertEquals(i + 1, box.getCount());
            box.moveToLast();
            assertEquals(thread, box.getLong(1));
            Cursor parts = app.getContentResolver().query(Uri.parse("content://mms/" + box.getLong(0) + "/part"),
                    new String[]{Mms.Part.CONTENT_TYPE, Mms.Part.TEXT}, null, null, null);
            StringBuilder seen = new StringBuilder();
            while (parts.moveToNext()) {
                seen.append(parts.getString(0)).append(' ').append(parts.getString(1)).append(';');
            }
            assertTrue(seen.toString(), seen.toString().contains(types[i]));
            assertTrue(seen.toString(), seen.toString().contains("text/plain look"));
            parts.close();
            box.close();
        }
    }

    @Test
    public void draftSavedOnLeavingIsRestoredAndMarkedInTheThreadsList() throws Exception {
        long thread = sms(Sms.Inbox.CONTENT_URI, "5551234", "hi there", 2000);
        ConversationFragment fragment = open(thread, "5551234");
        ((EditText) fragment.getView().findViewById(R.id.message_input)).setText("half written");
        assertTrue(fragment.onBackPressed());
        settle();

        View row = bindThreadsListRow();
        assertEquals(app.getString(R.string.draft), text(row, R.id.time));
        assertEquals("half written", text(row, R.id.message));
        EditText input = (EditText) open(thread, "5551234").getView().findViewById(R.id.message_input);
        assertEquals("half written", input.getText().toString());
    }

    @Test
    public void openingAThreadClearsItsUnreadMark() throws Exception {
        long thread = sms(Sms.Inbox.CONTENT_URI, "5551234", "hi there", 2000);
        MessagingContentHelper.saveUnreadThreadToDatabase(app.getContentResolver(), AccountType.PHONE.getValue(), String.valueOf(thread));
        LocalPhoneUnreadCache.getInstance().refresh();
        assertEquals(ChatFontsConfig.UNREAD_NAME, ((TextView) bindThreadsListRow().findViewById(R.id.name)).getTypeface());

        open(thread, "5551234");
        settle();
        assertEquals(ChatFontsConfig.READ_NAME, ((TextView) bindThreadsListRow().findViewById(R.id.name)).getTypeface());
        LocalPhoneUnreadCache.getInstance().refresh();
        assertFalse(LocalPhoneUnreadCache.getInstance().isUnread(String.valueOf(thread), AccountType.PHONE.getValue()));
    }

    @Test
    public void sendToIntentsOpenAThreadWithTheirRecipient() {
        final ArrayList<String> opened = new ArrayList<>();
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

        long ann = Conversation.getOrCreateThreadId(app, "5551234"), other = Conversation.getOrCreateThreadId(app, "5559999");
        assertEquals(Arrays.asList("onShareText " + ann + " 5551234 hi", "onShareText " + other + " 5559999 null"), opened);
    }

    @Test
    public void mmsDraftWithImageVcardAndTextIsSavedAndRestored() throws Exception {
        File image = PhoneData.picture(app, "photo.png");
        Uri vcard = VCardManager.createVCardFromContacts("lookup1");

        SlideshowModel slideshow = SlideshowModel.createNew(app);
        slideshow.add(new SlideModel(slideshow));
        SlideshowEditor editor = new SlideshowEditor(app, slideshow);
        editor.changeImage(0, Uri.fromFile(image));
        editor.changeVcard(0, vcard);
        TextModel text = new TextModel(app, "text/plain", "text_0.txt", slideshow.getLayout().getTextRegion());
        text.setText("look at this");
        slideshow.get(0).add(text);

        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(new String[]{"5551234"}));
        req.setBody(slideshow.toPduBody());
        Uri draft = PduPersister.getPduPersister(app).persist(req, Mms.Draft.CONTENT_URI, true, true, null);

        SlideModel restored = SlideshowModel.createFromMessageUri(app, draft).get(0);
        assertEquals("look at this", restored.getText().getText());
        assertArrayEquals(readAll(image), restored.getImage().getData());
        assertEquals("Ann", restored.getVcard().getFormattedMessage());
    }

    private static byte[] readAll(File file) throws Exception {
        byte[] data = new byte[(int) file.length()];
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        int n = in.read(data);
        in.close();
        return Arrays.copyOf(data, n);
    }
}
