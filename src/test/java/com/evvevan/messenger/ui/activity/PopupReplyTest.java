package com.evvevan.messenger.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.ui.MessengerChatsTest;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.ui.fragment.DefaultMessagesEditorFragment;
import com.evvevan.messenger.xmpp.util.Connections;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An XMPP message from prosody opens the popup; its reply, typed or a quick message, reaches the other client. */
@RunWith(RobolectricTestRunner.class)
public class PopupReplyTest {

    private Account account;
    private XMPPConnection finn;
    private ActivityController<PopupActivity> popup;
    private BlockingQueue<String> received;

    @BeforeClass
    public static void startServer() throws Exception {
        MessengerChatsTest.startServer();
    }

    @After
    public void tearDown() {
        if (popup != null) {
            popup.pause().stop().destroy(); // a popup left open keeps its thread shown, and that thread then gets none
        }
        if (account != null) {
            Connections.stopListeningAccount(account);
        }
        if (finn != null) {
            finn.disconnect();
        }
    }

    /** Finn writes to Dora; her popup opens on his chat. Returns its conversation; what Finn receives goes to received. */
    private ConversationFragment popupFromFinn() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        account = MessengerChatsTest.connectDora();
        finn = MessengerChatsTest.login("finn", "finnpw");
        received = MessengerChatsTest.received(finn);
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
        this.popup = Robolectric.buildActivity(PopupActivity.class, popup[0]).setup();
        PopupActivity activity = this.popup.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        return (ConversationFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private String poll() throws InterruptedException {
        String reply = null;
        for (int i = 0; i < 200 && reply == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            reply = received.poll(100, TimeUnit.MILLISECONDS);
        }
        return reply;
    }

    @Test
    public void incomingMessageOpensThePopupWhoseReplyReachesTheSender() throws Exception {
        ConversationFragment conversation = popupFromFinn();

        ((EditText) conversation.getView().findViewById(R.id.message_input)).setText("yes, here");
        conversation.getView().findViewById(R.id.send).performClick();
        assertEquals("yes, here", poll());
    }

    /** Settings, quick messages: the first is edited; in the popup it is chosen and reaches the sender. */
    @Test
    public void quickMessageEditedInSettingsIsChosenInThePopup() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment_container);
        Preference quickMessages = null;
        for (int i = 0; quickMessages == null; i++) {
            Preference item = (Preference) preferences.getPreferenceScreen().getRootAdapter().getItem(i);
            if (DefaultMessagesEditorFragment.class.getName().equals(item.getFragment())) {
                quickMessages = item;
                preferences.getPreferenceScreen().onItemClick(null, null, i, 0);
            }
        }
        settings.getFragmentManager().executePendingTransactions();
        RecyclerView list = (RecyclerView) settings.getFragmentManager().findFragmentById(R.id.settings_fragment_container).getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog editor = ((DialogFragment) settings.getSupportFragmentManager().getFragments().get(0)).getDialog();
        ((EditText) editor.findViewById(R.id.tv_default_message_editor_content)).setText("on my way");
        editor.findViewById(R.id.btn_default_message_editor_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("on my way", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message)).getText().toString());

        ConversationFragment conversation = popupFromFinn();
        conversation.getView().findViewById(R.id.default_message_chooser).performClick();
        RecyclerView chooser = (RecyclerView) conversation.getView().findViewById(R.id.recyclerView);
        chooser.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chooser.layout(0, 0, 480, 800);
        chooser.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        assertEquals("on my way", poll());
    }
}
