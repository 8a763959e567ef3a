/*
 * Runs the VK account jobs under Robolectric against a local VK API server that setUp starts on
 * the port named by the url_vk string and tearDown stops. Tests log alice in through
 * Accounts.saveAccount and wait for the state that receiver writes into accountState. They then
 * poll content-provider rows, read the server's message history through HTTP transactions, or
 * drive the chats screen of MainActivity. accountState is written by the receiver callback and
 * read by await's polling, and logIn clears it first so that an earlier state is not taken for the
 * new one.
 */
package com.evvevan.messenger.xmpp.vk;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.data.table.AccountTable;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.data.table.ConversationTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.ui.activity.MainActivity;
import com.evvevan.messenger.ui.fragment.ChatsFragment;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.ui.fragment.ConversationJobsTest;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.xmpp.account.AccountBuilder;
import com.evvevan.messenger.xmpp.http.HttpTransactions;
import com.evvevan.messenger.xmpp.sync.service.OnSyncStateChangedListener;
import com.evvevan.messenger.xmpp.sync.service.SyncStateReceiver;
import com.evvevan.messenger.xmpp.sync.service.WorkingSyncService;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.vk.chat.VkMessagesGetHistoryHttpTransaction;
import com.evvevan.messenger.xmpp.vk.message.VkMessagesSendHttpTransaction;
import com.evvevan.messenger.xmpp.vk.model.VkMessage;
import com.evvevan.stubs.vk.VkApiServer;

import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.evvevan.messenger.ui.MessengerChatsTest.await;
import static com.evvevan.messenger.ui.MessengerChatsTest.count;
import static com.evvevan.messenger.ui.MessengerChatsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VK jobs, run against the VK stand-in of stubs/ at the address of the url_vk setting.
 */
@RunWith(RobolectricTestRunner.class)
public class VkAccountTest {

    /**
     * The peer's VK user id, which is also the original id of alice's chat with that user in the
     * stored rows.
     */
    private static final String BOB = "1002";

    private VkApiServer server;
    private Account account;
    private String accountState;
    private Accounts.AccountStateReceiver receiver;

    /** The VK stand-in on the port of the url_vk setting. */
    public static VkApiServer startServer() throws Exception {
        // the setting names a fixed port: wait while another run on this machine holds it
        for (int i = 0; ; i++) {
            try {
                // The port is parsed from the url_vk string; a BindException is retried every 200
                // ms and is rethrown on attempt 601 (i == 600), after about two minutes.
                return VkApiServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_vk)).getPort(), VkApiServer.DATA);
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Stores "connected" on success and the error's message text on failure, so tests can
        // compare error wording exactly.
        receiver = new Accounts.AccountStateReceiver(new Accounts.OnAccountStateChangedListener() {
            @Override
            public void onConnected(int type, String accountName) {
                accountState = "connected";
            }

            @Override
            public void onError(int type, String accountName, int status, String message, Parcelable data) {
                accountState = message;
            }
        });
        Accounts.register(receiver);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered and stopped before the server goes down, so shutdown errors are not
        // recorded as a state.
        Accounts.unregister(receiver);
        if (account != null) {
            Connections.stopListeningAccount(account);
        }
        server.stop();
    }

    @Test
    public void addsAccountWithLoginAndPasswordAndRefusesAWrongOne() throws Exception {
        // Saved with a wrong password; the account row still exists afterwards, because the
        // assertion below loads it and requires its configuration to be null.
        Accounts.saveAccount(new Account(Accounts.Type.VKONTAKTE, null, true), "alice@example.org", "wrong");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return accountState != null;
            }
        });
        assertEquals("Username or password is incorrect", accountState);
        // A refused login must leave no configuration on the stored VK account.
        assertNull(AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.VKONTAKTE).configuration);

        logIn();
        final Account stored = AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.VKONTAKTE);
        // The user id comes from the server's login answer, and the password stays in the
        // configuration object.
        assertEquals("1001", ((VkAccountConfiguration) stored.configuration).getUserId());
        assertEquals("alice-pass", ((VkAccountConfiguration) stored.configuration).getPassword());
        // No account row may hold the password as plain text inside its configuration column.
        assertEquals(0, count(new AccountTable().CONTENT_URI, "configuration LIKE '%alice-pass%'"));
    }

    @Test
    public void syncsFriendsAsContactsDialogsAsChatsAndHistoryAsConversationRows() throws Exception {
        logIn();
        // awaitRows waits for at least the given number of rows, here two named contacts with ids
        // 1002 and 1003.
        awaitRows(new ContactTable().CONTENT_URI, "account_type = 3 AND contact_id IN ('1002', '1003') AND display_name IS NOT NULL", 2);
        awaitRows(new ChatTable().CONTENT_URI, "account_type = 3 AND original_id IN ('1002', '1004')", 2);
        // Chat 1002 must get three history rows, of which exactly one is alice's outgoing "Hello
        // Bob" (type 1).
        awaitRows(new ConversationTable().CONTENT_URI, "account_type = 3 AND chat_original_id = '1002'", 3);
        assertEquals(1, count(new ConversationTable().CONTENT_URI, "chat_original_id = '1002' AND body = 'Hello Bob' AND type = 1"));
    }

    /**
     * From the chats list, Bob's chat (a friend) and Dave's (not one): opening it marks it read on the
     * server, and a message typed and sent there is held by the server.
     */
    @Test
    public void chatsOpenedFromTheListAreMarkedReadAndTheirRepliesHeldByTheServer() throws Exception {
        logIn();
        // The contact name and the unread rows of both chats are awaited before the UI starts, so
        // the list shows two named, unread chats.
        awaitRows(new ContactTable().CONTENT_URI, "account_type = 3 AND contact_id = '1002' AND display_name IS NOT NULL", 1);
        awaitRows(new ConversationTable().CONTENT_URI, "account_type = 3 AND chat_original_id IN ('1002', '1004') AND read = 0", 2);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

        replyFromTheList(activity, "Bob", BOB, "See you at eight");
        // After the reply, the server's first history entry for bob must carry message id "5".
        assertEquals("5", history(BOB).get(0).getMessageId());
        awaitRows(new ConversationTable().CONTENT_URI, "chat_original_id = '1002' AND body = 'See you at eight' AND type = 1", 1);
        // A successful send must leave the account active, in contrast to
        // aSendRefusedForAuthorizationTurnsTheAccountOff.
        assertTrue(AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.VKONTAKTE).isActive);

        activity.onBackPressed();
        // Advances the main looper's clock by one second so the animation finishes before the next
        // taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's button animates back in; taps wait for it
        replyFromTheList(activity, "Dave", "1004", "Hi Dave");
    }

    /**
     * Opens a chat by its row name, then waits for the server to report the first history entry as
     * read. It types and sends text, then waits for the server's first history entry to carry that
     * text.
     */
    private void replyFromTheList(MainActivity activity, String name, final String user, final String text) throws Exception {
        activity.getSupportFragmentManager().executePendingTransactions();
        // The chats fragment is looked up by its class-name tag after pending transactions have
        // run.
        final ChatsFragment chats = (ChatsFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatsFragment.class.getSimpleName());
        final RecyclerView list = (RecyclerView) chats.getView().findViewById(R.id.recyclerView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly two rows are required, so the loop below can visit positions 0 and 1.
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is laid out first.
        ConversationJobsTest.laidOut(list);
        for (int i = 0; i < 2; i++) {
            // A row matches when its name text starts with name, so longer names such as full
            // names still match.
            if (((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString().startsWith(name)) {
                chats.onChatClicked(i);
            }
        }
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Opening the chat must make the server mark the first history entry as read (read
                // state 1).
                return history(user).get(0).getReadState() == 1;
            }
        });
        // The conversation fragment is the one placed in the R.id.fragment container after the
        // click.
        ConversationFragment conversation = (ConversationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        ((EditText) conversation.getView().findViewById(R.id.message_input)).setText(text);
        conversation.getView().findViewById(R.id.send).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return history(user).get(0).getBody().equals(text);
            }
        });
    }

    @Test
    public void aSendRefusedForAuthorizationTurnsTheAccountOff() throws Exception {
        logIn();
        ((VkAccountConfiguration) account.configuration).setAccessParameters("revoked", "1001");
        Connections.sendChatMessage(account, BOB, "Lost", BOB);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The refusal must turn the account inactive in the database, which is reloaded on
                // every check.
                return !AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.VKONTAKTE).isActive;
            }
        });
    }

    @Test
    public void aChatsSyncRefusedForAuthorizationKeepsTheStoredChats() throws Exception {
        logIn();
        // The full history of chat 1002 is awaited first, so the counts after the refused sync are
        // compared with a known three.
        awaitRows(new ConversationTable().CONTENT_URI, "account_type = 3 AND chat_original_id = '1002'", 3);
        // A one-element array lets the listener callback set a flag that the polling callable
        // reads.
        final boolean[] finished = new boolean[1];
        final SyncStateReceiver syncReceiver = new SyncStateReceiver(new OnSyncStateChangedListener() {
            public void onSyncStarted(int syncType, Account account) {
            }

            public void onSyncFinished(int syncType, Account account) {
                finished[0] = true;
            }

            public void onSyncError(int syncType, Account account) {
            }
        });
        WorkingSyncService.register(syncReceiver);
        ((VkAccountConfiguration) account.configuration).setAccessParameters("revoked", "1001");
        // A chats sync with the revoked parameters; onSyncFinished sets the flag.
        WorkingSyncService.getInstance().syncChats(account);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return finished[0];
            }
        });
        WorkingSyncService.unregister(syncReceiver);
        // Lets the remaining work finish before the rows are counted again.
        settle();
        assertEquals(3, count(new ConversationTable().CONTENT_URI, "account_type = 3 AND chat_original_id = '1002'"));
        // The refused sync must leave the three rows and the visible chat row in place.
        assertEquals(1, count(new ChatTable().CONTENT_URI, "account_type = 3 AND original_id = '1002' AND chat_visible = 1"));
    }

    @Test
    public void aSendThatCannotReachTheServerIsReported() throws Exception {
        logIn();
        // The server is stopped after login, so the send cannot reach it and must be reported by
        // the network-problem toast.
        server.stop();
        Connections.sendChatMessage(account, BOB, "Lost", BOB);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.notification_network_problem));
            }
        });
    }

    @Test
    public void aMessageFromAnotherUserArrivesThroughLongPoll() throws Exception {
        logIn();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.isLongPolling();
            }
        });
        final VkAccountConfiguration bob = new VkAccountConfiguration("bob@example.org", "bob-pass");
        // Bob logs in as a second VK account through the realm's builder, outside Accounts.
        final AccountBuilder builder = VkRealm.getInstance().newAccountBuilder(bob, null);
        builder.connect();
        // The account built under id "vk~1" sends to user 1001, the id the login test expects for
        // alice.
        HttpTransactions.execute(new VkMessagesSendHttpTransaction((VkAccount) builder.build(new AccountBuilder.Data("vk~1")), "1001", "Are you there?"));
        // The message must appear in chat 1002 as incoming (type 0) and unread.
        awaitRows(new ConversationTable().CONTENT_URI, "account_type = 3 AND chat_original_id = '1002' AND body = 'Are you there?' AND type = 0 AND read = 0", 1);
    }

    private void logIn() throws Exception {
        accountState = null;
        // Clearing accountState first ensures that the wait below sees only this login's result.
        Accounts.saveAccount(new Account(Accounts.Type.VKONTAKTE, null, true), "alice@example.org", "alice-pass");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return accountState != null;
            }
        });
        assertEquals("connected", accountState);
        // Reloaded from the database, so account holds the configuration stored after the login.
        account = AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.VKONTAKTE);
    }

    private java.util.List<VkMessage> history(String user) throws Exception {
        // Asks the server for the user's history with the account built from the stored
        // configuration; callers read element 0.
        return HttpTransactions.execute(VkMessagesGetHistoryHttpTransaction.forUser((VkAccount) Accounts.build(account), user, 0, null)).getMessages();
    }

    private void awaitRows(final Uri uri, final String selection, final int rows) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // At least rows matches are required, so extra rows do not fail the wait.
                return count(uri, selection) >= rows;
            }
        });
    }
}
