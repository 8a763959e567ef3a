package com.evvevan.messenger.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evvevan.messenger.R;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.ui.MessengerChatsTest;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.xmpp.util.Connections;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: an XMPP message from prosody opens the popup, and its quick reply reaches the other client. */
@RunWith(RobolectricTestRunner.class)
public class PopupReplyTest {

    private Account account;
    private XMPPConnection finn;

    @BeforeClass
    public static void startServer() throws Exception {
        MessengerChatsTest.startServer();
    }

    @After
    public void tearDown() {
        if (account != null) {
            Connections.stopListeningAccount(account);
        }
        if (finn != null) {
            finn.disconnect();
        }
    }

    @Test
    public void incomingMessageOpensThePopupWhoseReplyReachesTheSender() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        account = MessengerChatsTest.connectDora();
        finn = MessengerChatsTest.login("finn", "finnpw");
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        finn.getChatManager().addChatListener(new ChatManagerListener() {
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
        finn.getChatManager().createChat(MessengerChatsTest.DORA, null).sendMessage("are you there?");

        final Intent[] popup = new Intent[1];
        MessengerChatsTest.await(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent().getClassName().equals(PopupActivity.class.getName())) {
                    popup[0] = next;
                }
                return popup[0] != null;
            }
        });
        PopupActivity activity = Robolectric.buildActivity(PopupActivity.class, popup[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        ConversationFragment conversation = (ConversationFragment) activity.getSupportFragmentManager().getFragments().get(0);

        ((EditText) conversation.getView().findViewById(R.id.message_input)).setText("yes, here");
        conversation.getView().findViewById(R.id.send).performClick();
        String reply = null;
        for (int i = 0; i < 200 && reply == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            reply = received.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("yes, here", reply);
    }
}
