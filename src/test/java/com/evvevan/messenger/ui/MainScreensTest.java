/*
 * Robolectric tests that seed phone contacts and SMS threads through PhoneData, launch
 * MainActivity from its launcher intent, and drive the chats list, its search and delete action,
 * the contacts picker, group creation and the options menu. Each test starts from the seed in
 * setUp and reaches the screens through the helpers below. The settle, await and text helpers come
 * from MessengerChatsTest.
 */
package com.evvevan.messenger.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.activity.MainActivity;
import com.evvevan.messenger.ui.activity.SettingsActivity;
import com.evvevan.messenger.ui.adapter.ChatFontsConfig;
import com.evvevan.messenger.ui.fragment.AccountsFragment;
import com.evvevan.messenger.ui.fragment.ChatsFragment;
import com.evvevan.messenger.ui.fragment.ContactsFragment;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.util.Dialogs;
import com.evvevan.messenger.util.LocalPhoneDraftCache;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTelephony;

import java.util.concurrent.Callable;

import static com.evvevan.messenger.ui.MessengerChatsTest.await;
import static com.evvevan.messenger.ui.MessengerChatsTest.settle;
import static com.evvevan.messenger.ui.MessengerChatsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chats list, the contacts list and their menus, from the launcher start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private Context context;
    private MainActivity activity;
    /**
     * Kept from setUp so the draft test can key LocalPhoneDraftCache by this thread's id as a
     * string.
     */
    private long bobThread;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The seeded threads differ in their fifth argument, and the chats test expects rows
        // ordered by it, smallest first: Ann (5), Bob (90), then the unknown number (600).
        PhoneData.install();
        PhoneData.contact(context, "Ann Lee", "5551234");
        PhoneData.contact(context, "Bob Stone", "5552345");
        long annThread = PhoneData.sms(context, Telephony.Sms.Inbox.CONTENT_URI, "5551234", "See you at six?", 5, false);
        // Ann's SMS is stored with its last flag false, and her thread's state is also set in the
        // unread cache; the first test expects her name in the unread typeface.
        LocalPhoneUnreadCache.getInstance().setUnreadState(String.valueOf(annThread), 0, true);
        bobThread = PhoneData.sms(context, Telephony.Sms.Sent.CONTENT_URI, "5552345", "Thanks, got it", 90, true);
        PhoneData.sms(context, Telephony.Sms.Inbox.CONTENT_URI, "5559876", "Your code is 4711", 600, true);
    }

    private void launch() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
    }


    private <T extends Fragment> T fragment(Class<T> cls) {
        // Relies on the activity adding each fragment under its simple class name as tag. A
        // missing fragment gives null, since casting null succeeds.
        return cls.cast(activity.getSupportFragmentManager().findFragmentByTag(cls.getSimpleName()));
    }

    private RecyclerView list(Fragment fragment) {
        // Throws NullPointerException if the fragment's view is gone, so call it only while the
        // fragment is shown.
        return (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // fails with NullPointerException rather than returning null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void chatsNewestFirstWithUnreadAndDraftMarks() throws Exception {
        // Set before launch so the list's first load sees it. Bob's row then shows the draft text
        // in place of "Thanks, got it", and the draft label in the time slot.
        LocalPhoneDraftCache.getInstance().setDraftState(String.valueOf(bobThread), 0, "half a reply");
        launch();
        RecyclerView list = list(fragment(ChatsFragment.class));

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Ann Lee", text(row(list, 0), R.id.name));
        assertEquals("See you at six?", text(row(list, 0), R.id.message));
        assertEquals("Bob Stone", text(row(list, 1), R.id.name));
        assertEquals("half a reply", text(row(list, 1), R.id.message));
        assertEquals(context.getString(R.string.draft), text(row(list, 1), R.id.time));
        assertEquals("5559876", text(row(list, 2), R.id.name));
        assertSame(ChatFontsConfig.UNREAD_NAME, ((TextView) row(list, 0).findViewById(R.id.name)).getTypeface());
        assertSame(ChatFontsConfig.READ_NAME, ((TextView) row(list, 2).findViewById(R.id.name)).getTypeface());
    }

    /** A group thread's snippet shows its last author's picture only when the author is one of its members. */
    @Test
    public void groupSnippetShowsAMembersPictureOnly() throws Exception {
        // The first group's author, 5551234, is one of its two numbers; the second group's author,
        // 5550000, is not. Their small fifth arguments (1, 2) put them at rows 0 and 1, ahead of
        // Ann's 5.
        PhoneData.groupSms(context, "5551234", "5552345", "5551234", 1);
        PhoneData.groupSms(context, "5552345", "5559876", "5550000", 2);
        launch();
        RecyclerView list = list(fragment(ChatsFragment.class));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.last_message_author).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.last_message_author).getVisibility());
    }

    @Test
    public void searchNarrowsTheChats() throws Exception {
        launch();
        ChatsFragment chats = fragment(ChatsFragment.class);
        // Called directly instead of typing into a search view. Filtering finishes later, so the
        // test polls until one row is left: only the third thread's text holds "code".
        chats.onQueryTextChange("code");
        final RecyclerView found = list(chats);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return found.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals("5559876", text(row(list(chats), 0), R.id.name));
    }

    @Test
    public void deletingPhoneThreadsAsksToBecomeTheDefaultSmsApp() throws Exception {
        launch();
        ChatsFragment chats = fragment(ChatsFragment.class);
        // The long click starts the action mode with Ann's thread selected. The delete item is
        // then fed in with a null mode.
        row(list(chats), 0).findViewById(R.id.chat_container).performLongClick();
        chats.onActionItemClicked(null, new RoboMenuItem(R.id.action_mode_delete));
        settle();

        // Without being the default SMS app, no thread is removed, and a CannotDeleteMessage
        // dialog fragment must be among the activity's fragments.
        assertEquals(3, list(chats).getAdapter().getItemCount());
        boolean asked = false;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            asked |= f instanceof Dialogs.CannotDeleteMessage;
        }
        assertEquals(true, asked);
    }

    @Test
    public void deletingAsTheDefaultSmsAppRemovesTheThread() throws Exception {
        // Makes Robolectric report this package as the default SMS app, so the same delete goes
        // through and Bob moves up to row 0.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        launch();
        ChatsFragment chats = fragment(ChatsFragment.class);
        row(list(chats), 0).findViewById(R.id.chat_container).performLongClick();
        chats.onActionItemClicked(null, new RoboMenuItem(R.id.action_mode_delete));
        settle();

        assertEquals(2, list(chats).getAdapter().getItemCount());
        assertEquals("Bob Stone", text(row(list(chats), 0), R.id.name));
    }

    @Test
    public void addButtonOpensContactsWhoseSearchAndTapOpenAConversation() throws Exception {
        launch();
        fragment(ChatsFragment.class).getView().findViewById(R.id.add).performClick();
        settle();
        ContactsFragment contacts = fragment(ContactsFragment.class);
        assertNotNull(contacts);
        // One row comes before the two seeded contacts. After searching "bob", that row and Bob's
        // remain, which is why Bob is found at position 1.
        assertEquals(1 + 2, list(contacts).getAdapter().getItemCount());

        ((EditText) contacts.getView().findViewById(R.id.search)).setText("bob");
        final RecyclerView found = list(contacts);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return found.getAdapter().getItemCount() == 1 + 1;
            }
        });
        View bob = row(list(contacts), 1);
        assertEquals("Bob Stone", text(bob, R.id.name));

        bob.performClick();
        settle();
        ConversationFragment conversation = fragment(ConversationFragment.class);
        assertNotNull(conversation);
        // The conversation is opened with Bob's number as the contact phone argument.
        assertEquals("5552345", conversation.getArguments().getString("arg_contact_phone"));
    }

    @Test
    public void groupMessageIsSavedAndShownInTheHeader() throws Exception {
        launch();
        // Sharing text opens the contacts screen. The group flow then selects Ann (row 1) and Bob
        // (row 2) and confirms.
        activity.onShareText(null, null, null, "shared text");
        settle();
        ContactsFragment contacts = fragment(ContactsFragment.class);
        contacts.getView().findViewById(R.id.new_group).performClick();
        row(list(contacts), 1).performClick();
        row(list(contacts), 2).performClick();
        contacts.getView().findViewById(R.id.done).performClick();
        settle();

        ConversationFragment conversation = fragment(ConversationFragment.class);
        // Group members reach the conversation as their numbers joined by ';' in selection order.
        // The shared text is passed on as its own argument.
        assertEquals("5551234;5552345", conversation.getArguments().getString("arg_contact_phone"));
        assertEquals("shared text", conversation.getArguments().getString("arg_share_text"));

        // After returning and sharing again, row 0 of the contacts list lists the saved group by
        // member names joined with ", ". Tapping it reopens the same group.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.onShareText(null, null, null, "again");
        settle();
        View header = row(list(fragment(ContactsFragment.class)), 0);
        assertEquals("Ann Lee, Bob Stone", text(header, R.id.name));
        header.findViewById(R.id.contact_container).performClick();
        settle();
        assertEquals("5551234;5552345", fragment(ConversationFragment.class).getArguments().getString("arg_contact_phone"));
    }

    @Test
    public void menuOpensAccountsSettingsAndTheShareChooser() throws Exception {
        launch();
        ChatsFragment chats = fragment(ChatsFragment.class);

        // getNextStartedActivity takes intents from a queue, so each assertion checks the intent
        // started by the menu call just before it.
        chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_accounts));
        settle();
        assertNotNull(fragment(AccountsFragment.class));
        // The chats fragment is still found by its tag but has no view once the accounts screen
        // replaces it.
        assertNull(fragment(ChatsFragment.class).getView());
    }
}
