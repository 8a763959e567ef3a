package com.evvevan.messenger.phone;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.webkit.MimeTypeMap;

import org.robolectric.RuntimeEnvironment;

import com.evvevan.messenger.ui.query.ChatsQuery;
import com.evvevan.messenger.ui.query.ConversationQuery;
import com.evvevan.messenger.util.library.Utils;
import com.google.android.mymms.pdu.EncodedStringValue;
import com.google.android.mymms.pdu.PduPersister;
import com.google.android.mymms.pdu.SendReq;
import com.miriria.mms.MmsApp;
import com.miriria.mms.data.ContactList;
import com.miriria.mms.data.Conversation;
import com.miriria.mms.model.SlideModel;
import com.miriria.mms.model.SlideshowModel;
import com.miriria.mms.model.TextModel;
import com.miriria.mms.transaction.SmsMessageSender;
import com.miriria.mms.ui.SlideshowEditor;
import com.miriria.mms.util.VCardManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubs.host.ContactsProvider;
import stubs.host.TelephonyProvider;

import static org.junit.Assert.assertArrayEquals;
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
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        TelephonyProvider telephony = Robolectric.buildContentProvider(TelephonyProvider.class).create(info).get();
        for (String authority : info.authority.split(";")) {
            ShadowContentResolver.registerProviderInternal(authority, telephony);
        }
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Utils.init(app, false);
        MmsApp.init(app);
        ContentValues ann = new ContentValues();
        ann.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Ann");
        ann.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "555-1234");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ann);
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

    @Test
    public void smsSentReachesSmsManagerAndStandsInTheThreadAsSent() {
        long thread = Conversation.getOrCreateThreadId(app, "5551234");
        new SmsMessageSender(app, new String[]{"5551234"}, "hello Ann", thread).sendMessage(thread);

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
    public void mmsDraftWithImageVcardAndTextIsSavedAndRestored() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File image = new File(app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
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
