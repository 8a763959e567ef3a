package com.evvevan.messenger.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Telephony.Sms;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.PhoneData;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.ui.controllers.ConversationController;
import com.evvevan.messenger.ui.emoji.Emoji;
import com.evvevan.messenger.util.KeyboardState;
import com.evvevan.messenger.util.library.Fragments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;


import static com.evvevan.messenger.ui.MessengerChatsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
    private AppCompatActivity activity;
    private long threadId;

    @Before
    public void setUp() {
        // The providers must be registered before any SMS is inserted.
        PhoneData.install();
        // The app is made the default SMS app and messaging is enabled before the fragment is
        // built.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Both messages go to one address, so they are expected in one thread; the inbox one is
        // older (2 minutes against 1) and so comes first.
        threadId = PhoneData.sms(RuntimeEnvironment.getApplication(), Sms.Inbox.CONTENT_URI, "5551234", "hi there", 2, true);
        PhoneData.sms(RuntimeEnvironment.getApplication(), Sms.Sent.CONTENT_URI, "5551234", "hello Ann", 1, true);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // Fragments.replace looks the container up by this id.
        container.setId(R.id.fragment);
        activity.setContentView(container);
    }

    private ConversationFragment open() {
        ConversationFragment fragment = ConversationController.buildFragment(String.valueOf(threadId), AccountType.PHONE,
                "5551234", null, KeyboardState.HIDDEN, false);
        Fragments.replace(activity.getSupportFragmentManager(), R.id.fragment, fragment, null);
        // Runs the replace now; settle then lets the posted loading finish before assertions.
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
        return fragment;
    }


    @Test
    public void phoneThreadShowsItsMessages() {
        ConversationFragment fragment = open();
        RecyclerView list = ConversationJobsTest.laidOut((RecyclerView) fragment.getView().findViewById(R.id.recyclerView));
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = (TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.message);
        assertEquals("hi there", first.getText().toString());
    }

    @Test
    public void smsCounterShowsWhatIsLeftOfThePart() {
        ConversationFragment fragment = open();
        EditText input = (EditText) fragment.getView().findViewById(R.id.message_input);
        TextView counter = (TextView) fragment.getView().findViewById(R.id.char_counter);
        // 150 'a' chars, since a new char array is all '\0'; the counter shows 160 - 150 = 10 left
        // in one plain SMS part.
        String text = new String(new char[150]).replace('\0', 'a');
        input.setText(text);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("10", counter.getText().toString());

    }

    @Test
    public void firstMessageLosesItsPendingMarkWhenSent() {
        ConversationFragment fragment = open();
        // Position 0 is marked pending by hand; the broadcast for this thread and position 0 has
        // to clear it.
        fragment.pendingMessagesPositions.add(0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConversationFragment.INTENT_SENT_ACTION)
                .putExtra(ConversationFragment.INTENT_EXTRA_THREAD_ID, threadId)
                .putExtra(ConversationFragment.INTENT_EXTRA_POSITION, 0));
        settle();
        assertFalse(fragment.isPendingMessage(0));
    }

    @Test
    public void smileyFromTheRowIsInsertedAsAnImage() {
        ConversationFragment fragment = open();
        EditText input = (EditText) fragment.getView().findViewById(R.id.message_input);
        input.setText("hi");
        RecyclerView smileys = (RecyclerView) fragment.getView().findViewById(R.id.smileys);
        // The smiley row is shown so it can be laid out and clicked.
        smileys.setVisibility(View.VISIBLE);
        ConversationJobsTest.laidOut(smileys).getChildAt(0).performClick();

        Editable text = input.getText();
        // The first smiley in the map is appended after "hi" and drawn as one image.
        assertEquals("hi" + Emoji.getSmileys().keySet().iterator().next(), text.toString());
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
    }
}
