/*
 * Runs the app's XMPP account jobs under Robolectric against a local XMPP server, with a separate
 * bob connection as the peer client. startServer runs the server script once per class and seeds
 * alice's roster and her contacts' vCards. setUp registers receiver, logs bob in and then adds the
 * Smack creation hook, and tearDown undoes these steps. Each test saves or starts listening on
 * alice's account and waits on three things: the states queue filled by receiver, the created list
 * filled by the creation hook, and content-provider rows polled with await and count. nextState
 * and the typing test pump the main looper between checks so that tasks queued there can run.
 */
package com.evvevan.messenger.xmpp;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.table.AccountTable;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.data.table.ConversationTable;
import com.evvevan.messenger.data.table.UnreadThreadsTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.App;
import com.evvevan.messenger.xmpp.service.MessagingService;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.evvevan.messenger.ui.MessengerChatsTest.await;
import static com.evvevan.messenger.ui.MessengerChatsTest.count;
import static com.evvevan.messenger.ui.MessengerChatsTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The XMPP jobs against this machine's prosody (stubs/prosody/start.sh, run here), with bob as the
 * other client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class XmppAccountsTest {

    /**
     * Full JIDs; startServer also passes each to the server script paired with its password.
     */
    private static final String ALICE = "alice@xmpp.localhost";
    private static final String BOB = "bob@xmpp.localhost";

    /**
     * receiver fills this with "connected <name>" or "error <status>" strings, and nextState takes
     * them from the head one at a time.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
    /**
     * onError keeps only the status, so tests match errors by the "error" prefix and never by
     * message text.
     */
    private final Accounts.AccountStateReceiver receiver = new Accounts.AccountStateReceiver(new Accounts.OnAccountStateChangedListener() {
        @Override
        public void onConnected(int type, String accountName) {
            states.add("connected " + accountName);
        }

        @Override
        public void onError(int type, String accountName, int status, String message, Parcelable data) {
            states.add("error " + status);
        }
    });

    private ContentResolver resolver;
    /**
     * The peer client, logged in again for each test and disconnected in tearDown.
     */
    private XMPPConnection bob;
    /**
     * Set by each test that builds alice's account; tearDown stops listening on it only when it is
     * non-null.
     */
    private Account account;
    /** The Smack connections made while a test runs, in order. */
    private final List<Connection> created = new CopyOnWriteArrayList<Connection>();
    /**
     * The hook is global to Smack, so it sees every connection made while it is registered; setUp
     * logs bob in before adding it, which keeps bob's connection out of created.
     */
    private final ConnectionCreationListener creation = new ConnectionCreationListener() {
        @Override
        public void connectionCreated(Connection connection) {
            created.add(connection);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // Each argument pairs a JID with its password after a colon, and the script must exit with
        // 0 before any test runs.
        final Process process = new ProcessBuilder("stubs/prosody/start.sh", ALICE + ":secret", BOB + ":bobpw",
                "cleo@xmpp.localhost:cleopw", "drew@xmpp.localhost:drewpw").inheritIO().start();
        assertEquals(0, process.waitFor());
        // alice has bob, cleo and drew in her roster, each with a vCard name
        final XMPPConnection alice = login("alice", "secret");
        for (String name : new String[]{"bob", "cleo", "drew"}) {
            alice.getRoster().createEntry(name + "@xmpp.localhost", name, null);
            // Each contact logs in with its name plus "pw", matching the pairs given to the
            // script; for example, cleo uses cleopw.
            final XMPPConnection contact = login(name, name + "pw");
            final VCard vCard = new VCard();
            vCard.setField("FN", name);
            // The vCard is saved over the contact's own connection, so the FN field belongs to
            // that contact and not to alice.
            vCard.save(contact);
            contact.disconnect();
        }
        alice.disconnect();
    }

    @Before
    public void setUp() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Accounts.register(receiver);
        bob = login("bob", "bobpw");
        Connection.addConnectionCreationListener(creation);
    }

    @After
    public void tearDown() {
        // Removed first because the registration outlives this test instance and would otherwise
        // keep appending to an old list.
        Connection.removeConnectionCreationListener(creation);
        if (account != null) {
            Connections.stopListeningAccount(account);
        }
        Accounts.unregister(receiver);
        bob.disconnect();
    }

    @Test
    public void addedAccountIsStoredEncryptedAndConnects() throws Exception {
        connectAlice("secret");

        // Columns are read by position: 2 holds the account name, 3 an int expected to be 1, and 4
        // the stored configuration text, which must not contain the plain password, although
        // Account(cursor) still recovers it.
        final Cursor cursor = resolver.query(new AccountTable().CONTENT_URI, null, "type = 4", null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(ALICE, cursor.getString(2));
        assertEquals(1, cursor.getInt(3));
        assertFalse(cursor.getString(4).contains("secret"));
        assertEquals("secret", ((XmppAccountConfiguration) new Account(cursor).configuration).getPassword());
        cursor.close();
        // connectAlice has already seen the connected broadcast, but this also requires
        // Connections to report the account as live.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Connections.isAccountConnected(account);
            }
        });
    }

    @Test
    public void incomingMessageIsStoredUnread() throws Exception {
        connectAlice("secret");
        awaitConnected();

        bob.getChatManager().createChat(ALICE, null).sendMessage("hi alice");

        // Built with the same helper the app uses, so the rows below are found under the app's own
        // thread id for bob.
        final String threadId = MessagingContentHelper.buildXmppThreadId(account, BOB);
        // The incoming message must be stored unread (read = 0) with type 0;
        // sentMessageReachesTheOtherClient expects type 1 for outgoing rows.
        awaitRows(new ConversationTable().CONTENT_URI, "chat_original_id = ? AND body = 'hi alice' AND read = 0 AND type = 0", threadId);
        awaitRows(new ChatTable().CONTENT_URI, "original_id = ? AND snippet = 'hi alice'", threadId);
        // The thread must also be listed among unread threads, not only have an unread
        // conversation row.
        awaitRows(new UnreadThreadsTable().getContentUri(), "thread_id = ?", threadId);
    }

    @Test
    public void sentMessageReachesTheOtherClient() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Added before alice connects, so the chat alice opens toward bob is caught; each message
        // is recorded as "<thread> <body>".
        bob.getChatManager().addChatListener(new org.jivesoftware.smack.ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(new MessageListener() {
                    @Override
                    public void processMessage(Chat chat, Message message) {
                        received.add(message.getThread() + " " + message.getBody());
                    }
                });
            }
        });
        connectAlice("secret");
        awaitConnected();

        final String threadId = MessagingContentHelper.buildXmppThreadId(account, BOB);
        // The expected string below shows that the Smack thread bob sees carries the app's
        // threadId.
        Connections.sendChatMessage(account, threadId, "one", BOB);
        // poll waits at most 20 s and returns null on timeout, which fails the equality.
        assertEquals(threadId + " one", received.poll(20, TimeUnit.SECONDS));
        Connections.sendChatMessage(account, threadId, "two", BOB);
        // the same Smack chat, under the app's thread id
        assertEquals(threadId + " two", received.poll(20, TimeUnit.SECONDS));
        // The sent message must also be stored as a type 1 row in the same conversation.
        awaitRows(new ConversationTable().CONTENT_URI, "chat_original_id = ? AND body = 'two' AND type = 1", threadId);
    }

    @Test
    public void rosterArrivesAsContacts() throws Exception {
        connectAlice("secret");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Compared with == rather than >=, so a duplicate contact row fails just as a
                // missing one does.
                return count(new ContactTable().CONTENT_URI, "account_type = 4") == 3;
            }
        });
    }

    @Test
    public void typingReachesConnectionsBroadcast() throws Exception {
        final BlockingQueue<String> typing = new LinkedBlockingQueue<String>();
        final Connections.OnConnectionReceiver typingReceiver = new Connections.OnConnectionReceiver(new Connections.OnConnectionChangedListener() {
            @Override
            public void onChatInitCompleted(AccountType type, String threadId) {
            }

            @Override
            public void onUserIsTyping(AccountType type, String threadId) {
                typing.add("typing " + threadId);
            }

            @Override
            public void onUserIsNotTyping(AccountType type, String threadId) {
                typing.add("paused " + threadId);
            }
        });
        // Registered before alice connects so that no notification slips by before the receiver
        // exists.
        Connections.register(typingReceiver);
        connectAlice("secret");
        awaitConnected();

        final Chat chat = bob.getChatManager().createChat(ALICE, null);
        chat.sendMessage("look");
        // The "look" row is awaited before the composing state is set, so the chat is already
        // stored when the state arrives.
        awaitRows(new ConversationTable().CONTENT_URI, "body = 'look'");
        ChatStateManager.getInstance(bob).setCurrentState(ChatState.composing, chat);

        final String threadId = MessagingContentHelper.buildXmppThreadId(account, BOB);
        // Up to 200 rounds of idle, about 20 s given its 100 ms sleep; only the first notification
        // is checked, so it must be "typing" rather than "paused".
        for (int i = 0; i < 200 && typing.isEmpty(); i++) {
            idle();
        }
        // Unregistered before the assertion so that a failure does not leave the receiver
        // registered.
        Connections.unregister(typingReceiver);
        assertEquals("typing " + threadId, typing.poll());
    }

    @Test
    public void aRefusedPasswordLeavesNoConnectionOpen() throws Exception {
        account = new Account(Accounts.Type.XMPP, ALICE, false);
        // saveAccount both stores the account and starts the connect, which must end in an error
        // broadcast.
        Accounts.saveAccount(account, configuration("wrong"));
        assertTrue(nextState().startsWith("error"));
        // At least one connection must have been made, so the loop below is not vacuous.
        assertFalse(created.isEmpty());
        for (Connection connection : created) {
            // Every connection must be either closed or logged in; one that is connected but not
            // authenticated fails.
            assertFalse(connection.isConnected() && !connection.isAuthenticated());
        }
    }

    /**
     * Listening started twice keeps one connection; stopped before its connect task ran, none; and
     * a session that the server ends cleanly (Smack then disconnects, as here) is made again.
     */
    @Test
    public void listeningKeepsOneLiveConnectionPerAccount() throws Exception {
        account = new Account(Accounts.Type.XMPP, ALICE, false);
        // The configuration is set directly without saving, so no state broadcast follows, and the
        // test waits on Connections and created instead.
        account.configuration = configuration("secret");
        Connections.startListeningAccount(account);
        // Stopped at once; the 3 s sleep gives any queued connect task time to run, and after it
        // no created connection may be connected.
        Connections.stopListeningAccount(account);
        Thread.sleep(3000);
        for (Connection connection : created) {
            assertFalse(connection.isConnected());
        }

        Connections.startListeningAccount(account);
        awaitConnected();
        // A second start on a live account: awaitConnections(2) needs at least two connections
        // with the newest authenticated, and the first in the list must then be closed.
        Connections.startListeningAccount(account);
        awaitConnections(2);
        assertFalse(created.get(0).isConnected());

        // Closing this connection from the client side must lead to a third connection, with the
        // newest authenticated and the account again reported live.
        created.get(1).disconnect();
        awaitConnections(3);
    }

    @Test
    public void aStoppedMessagingServiceLeavesNoRestartAlarm() {
        final Application app = RuntimeEnvironment.getApplication();
        final MessagingService service = Robolectric.buildService(MessagingService.class).get();
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // start only queues a start intent on the shadow application, and the test hands it to
        // onStartCommand itself with start id 1.
        MessagingService.start(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        MessagingService.stop(app);
        // The stop intent is handled with start id 2, and afterwards no alarm may remain
        // scheduled.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** Until count connections were made, the last logged in, and the account's connection is live. */
    private void awaitConnections(final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The size is checked before the last index is read; the list is copy-on-write, so
                // this thread sees items appended from Smack's threads without a lock.
                return created.size() >= count && created.get(created.size() - 1).isAuthenticated()
                        && Connections.isAccountConnected(account);
            }
        });
    }

    private void connectAlice(String password) throws Exception {
        account = new Account(Accounts.Type.XMPP, ALICE, false);
        Accounts.saveAccount(account, configuration(password));
        // The first state must be "connected"; an "error <status>" string, or null on timeout,
        // fails the equality.
        assertEquals("connected " + ALICE, nextState());
    }

    private void awaitConnected() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Connections.isAccountConnected(account);
            }
        });
    }

    private static XmppAccountConfiguration configuration(String password) {
        final XmppAccountConfiguration result = (XmppAccountConfiguration) Accounts.getConfiguration(Accounts.Type.XMPP, "127.0.0.1", ALICE, password);
        Accounts.appendCustomXmppParameters(result, "test", XmppSecurityMode.enabled, 5222, false);
        return result;
    }

    private String nextState() throws Exception {
        // Up to 300 idle rounds, about 30 s; on timeout poll returns null, which the caller's
        // assertion then rejects.
        for (int i = 0; i < 300 && states.isEmpty(); i++) {
            idle();
        }
        return states.poll();
    }

    private void awaitRows(final Uri uri, final String selection, final String... args) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // At least one matching row is enough, and args fill the ? placeholders in order.
                return count(uri, selection, args) > 0;
            }
        });
    }

    private static void idle() throws InterruptedException {
        // Runs every task queued on the main looper, then sleeps 100 ms so background threads can
        // progress; this sleep sets the timeouts of the loops above.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
