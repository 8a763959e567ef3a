/*
 * Starts an XMPP server once for the class through a start script, creating users dora and finn,
 * and gives Finn a roster link from Dora and a vCard name. The test adds Dora's account through
 * the app's Accounts helpers, has a separate Smack connection for Finn send her a message, and
 * checks that the chat joins the phone threads in the chats list and that its avatar leads to the
 * contact screen. The account and finn fields hold what the first test opens, so tearDown can stop
 * and disconnect them. The static helpers (login, count, settle, await, text and others) are
 * shared with MainScreensTest.
 */
package com.evvevan.messenger.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.ui.activity.MainActivity;
import com.evvevan.messenger.ui.fragment.ChatsFragment;
import com.evvevan.messenger.ui.fragment.ContactFragment;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.xmpp.XmppAccountConfiguration;
import com.evvevan.messenger.xmpp.XmppSecurityMode;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An XMPP chat (a message from another client through this machine's prosody) in the chats
 * list beside the phone threads, and the contact details its avatar opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerChatsTest {

    public static final String DORA = "dora@xmpp.localhost";
    public static final String FINN = "finn@xmpp.localhost";

    private Account account;
    private XMPPConnection finn;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each argument is a "jid:password" pair. inheritIO sends the script's output to the test
        // log, and a nonzero exit fails the whole class.
        Process process = new ProcessBuilder("stubs/prosody/start.sh", DORA + ":dorapw", FINN + ":finnpw").inheritIO().start();
        assertEquals(0, process.waitFor());
        XMPPConnection dora = login("dora", "dorapw");
        // The entry is created only if missing, so starting against an already set up server still
        // leaves one entry.
        if (dora.getRoster().getEntry(FINN) == null) {
            dora.getRoster().createEntry(FINN, "Finn", null);
        }
        dora.disconnect();
        XMPPConnection finn = login("finn", "finnpw");
        // The chats row later expects the name "Finn", which both the roster entry and this vCard
        // carry.
        VCard vCard = new VCard();
        vCard.setField("FN", "Finn");
        vCard.save(finn);
        finn.disconnect();
    }

    @After
    public void tearDown() {
        // Both are null-checked because the parcel test never sets them.
        if (account != null) {
            Connections.stopListeningAccount(account);
        }
        if (finn != null) {
            finn.disconnect();
        }
    }

    /** Dora's account added as the accounts screen does, connected; then Finn writes to her. */
    public static Account connectDora() throws Exception {
        final Account account = new Account(Accounts.Type.XMPP, DORA, false);
        // The host, JID and password are built into an XMPP configuration, and custom parameters
        // are added before saving. The method then polls until Connections reports the account
        // connected, or fails through await.
        XmppAccountConfiguration configuration = (XmppAccountConfiguration) Accounts.getConfiguration(Accounts.Type.XMPP, "127.0.0.1", DORA, "dorapw");
        Accounts.appendCustomXmppParameters(configuration, "test", XmppSecurityMode.enabled, 5222, false);
        Accounts.saveAccount(account, configuration);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Connections.isAccountConnected(account);
            }
        });
        return account;
    }

    public static XMPPConnection login(String user, String password) throws Exception {
        // Connects to port 5222 on the loopback address under the service name xmpp.localhost and
        // logs in with the resource "other".
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "xmpp.localhost"));
        connection.connect();
        connection.login(user, password, "other");
        return connection;
    }

    /** The bodies of the chat messages that reach this client, in order. */
    public static BlockingQueue<String> received(XMPPConnection connection) {
        // The queue is filled from Smack's listener threads as messages arrive. It is unbounded,
        // so callers can block on take or poll with a timeout.
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        connection.getChatManager().addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(new MessageListener() {
                    @Override
                    public void processMessage(Chat chat, Message message) {
                        received.add(message.getBody());
                    }
                });
            }
        });
        return received;
    }

    public static int count(Uri uri, String selection, String... args) {
        // Null projection and sort order, so any columns are counted. The cursor is closed before
        // returning; a null cursor would throw here.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /** Background threads (loaders, senders) get time to finish; what they post then runs on the main looper, its clock moving on. */
    public static void settle() {
        // Ten rounds of 50 ms real sleep, each followed by one second of main-looper time. That is
        // about half a second of wall time and ten seconds of looper time, enough for delayed
        // posts within that span to run.
        for (int i = 0; i < 10; i++) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times, 100 ms apart (about 30 s). Each round idles the main looper so
        // posted work runs, and the final check fails with "timed out".
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.call());
    }

    public static String text(View row, int id) {
        // Assumes the view with that id is a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void messengerChatJoinsPhoneThreadsAndItsAvatarOpensTheContact() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhoneData.install();
        PhoneData.contact(context, "Ann Lee", "5551234");
        PhoneData.contact(context, "Bob Stone", "5552345");
        PhoneData.sms(context, Telephony.Sms.Inbox.CONTENT_URI, "5551234", "See you at six?", 5, true);
        account = connectDora();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until Finn's row reaches the contact table before Finn writes.
                return count(new ContactTable().CONTENT_URI, "contact_id = ?", FINN) > 0;
            }
        });
        finn = login("finn", "finnpw");
        finn.getChatManager().createChat(DORA, null).sendMessage("hi dora");
        // The chat is found by the thread id the app builds from the account and Finn's JID,
        // stored in the original_id column.
        final String threadId = MessagingContentHelper.buildXmppThreadId(account, FINN);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return count(new ChatTable().CONTENT_URI, "original_id = ?", threadId) > 0;
            }
        });
        // The short sleep keeps Finn's stored chat apart in time from Bob's message, which is
        // written afterwards. The expected order below is Bob, Finn, Ann, then the group.
        Thread.sleep(20);
        PhoneData.sms(context, Telephony.Sms.Sent.CONTENT_URI, "5552345", "On my way", 0, true);
        PhoneData.groupSms(context, "5551234", "5552345", "5551234", 30);

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        final ChatsFragment chats = (ChatsFragment) activity.getSupportFragmentManager().findFragmentByTag("ChatsFragment");
        final RecyclerView list = (RecyclerView) chats.getView().findViewById(R.id.recyclerView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 4;
            }
        });
        // Idling once more makes sure the rows are bound after the count reached four.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Stone", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.name));
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Finn", text(row, R.id.name));
        assertEquals("hi dora", text(row, R.id.message));
        assertEquals("Ann Lee", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.name));
        // the group row shows Ann as its last author; its holder, bound again for Finn's chat, hides her
        RecyclerView.ViewHolder group = list.findViewHolderForAdapterPosition(3);
        assertEquals(View.VISIBLE, group.itemView.findViewById(R.id.last_message_author).getVisibility());
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(group, 1);
        assertEquals(View.GONE, group.itemView.findViewById(R.id.last_message_author).getVisibility());

        // Tapping the avatar of Finn's row replaces the content of R.id.fragment with a
        // ContactFragment.
        row.findViewById(R.id.icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ContactFragment contact = (ContactFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertNotNull(contact);

        // The send_message item opens a conversation. Popping the back stack returns to the same
        // contact screen, whose delete button is then used.
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.send_message));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof ConversationFragment;
            }
        });
        activity.getSupportFragmentManager().popBackStackImmediate();
        ContactFragment again = (ContactFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        again.getView().findViewById(R.id.delete).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Deleting marks Finn's single contact row invisible rather than removing it, and
                // the chats list then drops to three rows.
                return count(new ContactTable().CONTENT_URI, "contact_id = ? AND contact_visible = 0", FINN) == 1;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The chats fragment's view is null while other fragments are on top, so it is
                // checked before being read.
                return chats.getView() != null
                        && ((RecyclerView) chats.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3;
            }
        });
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof ChatsFragment);
    }

    @Test
    public void aChatsContactWithoutAStoredRowGoesThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        XmppContact.getUnknownUserContact(FINN, "Finn", null).writeToParcel(parcel, 0);
        // The read position is reset to the start before createFromParcel. The copy must keep the
        // JID and name, and a null account type must come back as null.
        parcel.setDataPosition(0);
        XmppContact copy = XmppContact.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(FINN, copy.getOriginalId());
        assertEquals("Finn", copy.getDisplayName());
        assertNull(copy.getAccountType());
    }
}
