/*
 * Robolectric tests of the app's content provider. setUp registers the provider under its
 * authority and inserts one contact, one chat whose recipient ID matches the contact's original
 * ID, and one message tied to that chat. The tests read those rows back through the row URI, a
 * chat-ID selection and the contact filter URI. They also check that the chat filter matches both
 * by contact name and by a word of the snippet.
 */
package com.evvevan.messenger.data;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evvevan.messenger.data.table.ChatFilterTable;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.data.table.ConversationTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessengerContentProviderTest {

    private ContentResolver resolver;
    private Uri chatUri;

    @Before
    public void setUp() {
        // Must come first, so the resolver calls below reach this provider.
        Robolectric.setupContentProvider(MessengerContentProvider.class, MessengerContentProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues contact = new ContentValues();
        contact.put(ContactTable.COLUMN_DISPLAY_NAME, "Alice Smith");
        contact.put(ContactTable.COLUMN_CONTACT_ORIGINAL_ID, "alice@example.org");
        contact.put(ContactTable.COLUMN_ACCOUNT_TYPE, 3);
        resolver.insert(new ContactTable().getContentUri(), contact);

        ContentValues chat = new ContentValues();
        chat.put(ChatTable.COLUMN_DATE, "1000");
        chat.put(ChatTable.COLUMN_RECIPIENT_IDS, "alice@example.org");
        chat.put(ChatTable.COLUMN_SNIPPET, "see you at the harbour");
        chat.put(ChatTable.COLUMN_ACCOUNT_TYPE, 3);
        // The returned row URI is kept. Its last path segment is the new chat's ID, which the
        // message row and later queries reuse.
        chatUri = resolver.insert(new ChatTable().getContentUri(), chat);

        ContentValues message = new ContentValues();
        message.put(ConversationTable.COLUMN_CHAT_ID, Long.parseLong(chatUri.getLastPathSegment()));
        message.put(ConversationTable.COLUMN_TEXT, "see you at the harbour");
        message.put(ConversationTable.COLUMN_AUTHOR, "alice@example.org");
        message.put(ConversationTable.COLUMN_DATE, "1000");
        resolver.insert(new ConversationTable().getContentUri(), message);
    }

    @Test
    public void insertedRowsComeBackFromTheirUris() {
        Cursor chat = resolver.query(chatUri, null, null, null, null);
        assertTrue(chat.moveToFirst());
        assertEquals("alice@example.org", chat.getString(chat.getColumnIndex(ChatTable.COLUMN_RECIPIENT_IDS)));
        chat.close();

        Cursor messages = resolver.query(new ConversationTable().getContentUri(), null,
                ConversationTable.COLUMN_CHAT_ID + "=?", new String[]{chatUri.getLastPathSegment()}, null);
        assertEquals(1, messages.getCount());
        messages.moveToFirst();
        assertEquals("see you at the harbour", messages.getString(messages.getColumnIndex(ConversationTable.COLUMN_TEXT)));
        messages.close();

        // The filter text travels as the last path segment. It is a lowercase fragment of the
        // contact's display name, so neither the full name nor matching case is needed for one
        // hit.
        Cursor contacts = resolver.query(Uri.withAppendedPath(ContactTable.FILTER_URI, "smi"), null, null, null, null);
        assertEquals(1, contacts.getCount());
        contacts.close();
    }

    @Test
    public void chatsFilterFindsAChatByItsContactsNameAndByAWordOfItsSnippet() {
        // The first query targets the contact's display name and the second a word of the snippet,
        // while the third appears in neither. That gives the expected counts 1, 1 and 0.
        assertEquals(1, filterChats("Alice"));
        assertEquals(1, filterChats("harbour"));
        assertEquals(0, filterChats("nobody"));
    }

    private int filterChats(String query) {
        // The query text is passed as the only selection argument, with no selection of its own,
        // and results are ordered newest chat first.
        Cursor cursor = resolver.query(ChatFilterTable.FILTER_URI, null, null, new String[]{query},
                ChatTable.COLUMN_DATE + " DESC");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
