package com.evvevan.messenger.ui.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.ui.MessengerChatsTest;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.ui.fragment.ConversationJobsTest;
import com.evvevan.messenger.ui.fragment.DefaultMessagesEditorFragment;
import com.evvevan.messenger.xmpp.util.Connections;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An XMPP message from prosody opens the popup; a quick message edited in Settings, chosen there, reaches the other client. */
@RunWith(RobolectricTestRunner.class)
public class PopupReplyTest {

    private Account account;
    private XMPPConnection finn;

    @After
    public void tearDown() {
        // Both are null-checked because the test can fail before either is assigned; stopping them
        // keeps the connections from outliving the test.
        if (account != null) {
            Connections.stopListeningAccount(account);
        }
        if (finn != null) {
            finn.disconnect();
        }
    }

    @Test
    public void quickMessageEditedInSettingsIsChosenInThePopup() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment_container);
        PreferenceScreen screen = preferences.getPreferenceScreen();
        // Opens the screen whose fragment is the quick-message editor; if no preference matches,
        // nothing opens and the cast below fails.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (DefaultMessagesEditorFragment.class.getName().equals(screen.getPreference(i).getFragment())) {
                SettingsActivityTest.click(preferences, screen.getPreference(i));
            }
        }
        // Runs the pending replace so the container holds the editor list before it is looked up.
        settings.getFragmentManager().executePendingTransactions();
        // Laid out so that view holders exist for findViewHolderForAdapterPosition.
        RecyclerView list = ConversationJobsTest.laidOut((RecyclerView) settings.getFragmentManager().findFragmentById(R.id.settings_fragment_container).getView());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the edit dialog to be the only fragment in the support manager.
        Dialog editor = ((DialogFragment) settings.getSupportFragmentManager().getFragments().get(0)).getDialog();
        ((EditText) editor.findViewById(R.id.tv_default_message_editor_content)).setText("on my way");
        editor.findViewById(R.id.btn_default_message_editor_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is edited because the popup later picks row 0.
        assertEquals("on my way", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message)).getText().toString());

        final Application app = RuntimeEnvironment.getApplication();
        MessengerChatsTest.startServer();
        account = MessengerChatsTest.connectDora();
        finn = MessengerChatsTest.login("finn", "finnpw");
        // The queue is registered before any message is sent, so the reply cannot arrive unseen.
        final BlockingQueue<String> received = MessengerChatsTest.received(finn);
        finn.getChatManager().createChat(MessengerChatsTest.DORA, null).sendMessage("are you there?");
        // A one-element array, because the anonymous Callable can only capture final locals.
        final Intent[] popup = new Intent[1];
        MessengerChatsTest.await(new Callable<Boolean>() {
            public Boolean call() {
                // Each call takes one started intent; intents for other activities are dropped
                // until the popup's arrives.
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

        conversation.getView().findViewById(R.id.default_message_chooser).performClick();
        RecyclerView chooser = ConversationJobsTest.laidOut((RecyclerView) conversation.getView().findViewById(R.id.recyclerView));
        // Picks the first quick message, the one edited to "on my way".
        chooser.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        MessengerChatsTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return !received.isEmpty();
            }
        });
        // Await has made sure the queue is non-empty, so poll returns the reply.
        assertEquals("on my way", received.poll());
    }
}
