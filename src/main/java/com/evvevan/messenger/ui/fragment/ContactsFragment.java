/*
 * Lists phone and messenger contacts under the saved groups, and turns a choice into a
 * conversation, a contact detail screen, a group SMS or a vCard attachment. The host activity is
 * cast at attach to LoaderInitializer and MessagingCallback. It runs the loaders this fragment
 * restarts and feeds their cursors back through swapCursor or changeCursor. The mode field drives
 * the adapter's selection and decides whether the new-group and done buttons show. An XMPP chat
 * opens only after the connection calls onChatInitCompleted, and those callbacks are registered
 * only between onResume and onPause. On Lollipop, when the arguments carry a center, a circular
 * reveal opens and closes the screen.
 */
package com.evvevan.messenger.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.table.ContactGroupTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.model.ContactsGroup;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.ui.adapter.ContactsAdapter;
import com.evvevan.messenger.ui.controllers.ConversationController;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.ComponentCallback;
import com.evvevan.messenger.util.Constants;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.KeyboardState;
import com.evvevan.messenger.util.MessagingCallback;
import com.evvevan.messenger.util.Projections;
import com.evvevan.messenger.util.library.ContactUtils;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.RevealAnimation;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;
import com.evvevan.messenger.xmpp.vk.model.VkMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone and messenger contacts with the saved groups on top. A tap opens the conversation, an
 * icon the contact's details; it also picks numbers for a group message and contacts to attach as
 * vCards. The host runs its loaders 2 (phone) and 5 (messenger) and passes their cursor here.
 */
public class ContactsFragment extends Fragment implements ContactsAdapter.OnContactClickedListener,
        TextWatcher, ComponentCallback, Connections.OnConnectionChangedListener {

    /**
     * When true, the fragment starts in mode 2, hides the new-group button and skips the messenger
     * contacts loader.
     */
    public static final String ARG_SELECT_TO_ATTACH = "arg_select_to_attach";
    private static final String ARG_SHARE_TEXT = "arg_share_text";
    /**
     * Reported to GATracker each time the view is created.
     */
    private static final String SCREEN_NAME = "ContactsScreen";

    private View root;
    private View newGroup;
    private View done;
    private ContactsAdapter adapter;
    /**
     * Besides the adapter's selection, this gates onContactClicked: any value above 0 makes a
     * plain tap do nothing.
     */
    private int mode;
    /**
     * The raw search text, or null when the box is empty; getFilter gives the trimmed form.
     */
    private String filter;
    private LoaderInitializer loaderInitializer;
    private MessagingCallback messagingCallback;

    /**
     * Registered in onResume and unregistered in onPause, so chat-ready events only arrive while
     * the fragment is resumed.
     */
    private final Connections.OnConnectionReceiver connectionReceiver = new Connections.OnConnectionReceiver(this);

    /**
     * Opened from the + button with the reveal bundle, or from the attachment menu with
     * {@link #ARG_SELECT_TO_ATTACH}.
     */
    public static ContactsFragment newInstance(Bundle args) {
        ContactsFragment fragment = new ContactsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Picks who receives a text shared from another app.
     */
    public static ContactsFragment newInstance(String shareText) {
        // No reveal keys are put here, so hasReveal is false and the screen opens without the
        // circle.
        Bundle args = new Bundle();
        args.putString(ARG_SHARE_TEXT, shareText);
        return newInstance(args);
    }

    public boolean isSelectToAttach() {
        // Missing arguments count as false.
        return getArguments() != null && getArguments().getBoolean(ARG_SELECT_TO_ATTACH);
    }

    public String getFilter() {
        // Null and empty are returned as they are; anything else is trimmed, so "  ann " gives
        // "ann" and "   " gives "".
        return TextUtils.isEmpty(filter) ? filter : filter.trim();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement both interfaces, or these casts throw ClassCastException at
        // attach.
        loaderInitializer = (LoaderInitializer) activity;
        messagingCallback = (MessagingCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_contacts, container, false);
        GATracker.trackActivity(SCREEN_NAME);

        prepareActionBar();

        // Only the starting mode is stored here; setMode below applies it once the buttons have
        // been found.
        mode = isSelectToAttach() ? 2 : 0;
        // The contact cursor is null until the host's loaders deliver one, while the saved groups
        // are read from the content provider right now.
        adapter = new ContactsAdapter(null, getContactsGroups(), mode, this);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        ((EditText) root.findViewById(R.id.search)).addTextChangedListener(this);

        newGroup = root.findViewById(R.id.new_group);
        newGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(1);
            }
        });
        done = root.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        // Must come after newGroup and done are looked up, because setMode changes their
        // visibility.
        setMode(mode);

        restartLoaders();

        // Runs only on a fresh creation, so a restored screen is not revealed again, and only when
        // the arguments carry a reveal center.
        if (savedInstanceState == null && Utils.hasLollipop() && hasReveal()) {
            // Waits until root is measured, because reveal needs its width, height and window
            // location.
            Utils.doOnPreDraw(root, true, new Runnable() {
                @Override
                public void run() {
                    reveal(true).start();
                }
            });
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Connections.register(connectionReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Connections.unregister(connectionReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loaderInitializer = null;
        messagingCallback = null;
    }

    public void swapCursor(Cursor cursor) {
        // A cursor that arrives before onCreateView has built the adapter is ignored.
        if (adapter != null) {
            adapter.swapCursor(cursor);
        }
    }

    public void changeCursor(Cursor cursor) {
        if (adapter != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Leaves the group selection first. On Lollipop the host hands the back key here before its
     * own handling, and the screen closes with the reveal run backwards.
     */
    @Override
    public boolean onBackPressed() {
        // In group selection, back only returns to the plain list; nothing is popped or animated.
        if (mode == 1) {
            setMode(0);
            return false;
        }
        // Before Lollipop this returns true and does nothing else, leaving the close to the host.
        if (!Utils.hasLollipop()) {
            return true;
        }
        if (hasReveal()) {
            Animator animator = reveal(false);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden first, since the circular clip ends with the animation and the full
                    // view would otherwise show again until the pop.
                    root.setVisibility(View.INVISIBLE);
                    Fragments.popBackStack(getFragmentManager());
                }
            });
            animator.start();
        } else {
            Fragments.popBackStack(getFragmentManager());
        }
        return false;
    }

    @Override
    public void onRestart() {
        // Redraws every row without reloading the cursor.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow takes the same host path as the back key.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onContactClicked(int position, View sharedView) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        // Taps in mode 1 or 2, and rows without a cursor, are ignored here.
        if (mode > 0 || cursor == null) {
            return;
        }
        int accountType = adapter.getAccountType(cursor);
        // SMS rows open a phone conversation by number; the others are looked up as an XmppContact
        // by account type and contact id.
        if (Accounts.isSmsAccount(accountType)) {
            openPhoneConversation(cursor.getString(Projections.Contact.NUMBER));
        } else {
            startChat(XmppContact.get(accountType, cursor.getString(Projections.Contact.CONTACT_ID)));
        }
    }

    @Override
    public void onContactIconClicked(int position, View sharedView) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor == null) {
            return;
        }
        int accountType = adapter.getAccountType(cursor);
        if (Accounts.isSmsAccount(accountType)) {
            // For SMS rows, the phone contact for this number is shown only if one exists.
            ContactUtils.showContactInfoIfExists(getActivity(), sharedView, cursor.getString(Projections.Contact.NUMBER));
        } else {
            XmppContact contact = XmppContact.get(accountType, cursor.getString(Projections.Contact.CONTACT_ID));
            if (contact != null) {
                // A null contact opens nothing; otherwise the detail screen replaces this list
                // with slide animations.
                Fragments.replace(getFragmentManager(), R.id.fragment, ContactFragment.newInstance(contact, false), null,
                        R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right, true);
            }
        }
    }

    @Override
    public void onContactsGroupClick(int accountType, String accountName, String phones) {
        // The group's phones string is used directly as the recipients; the account type and name
        // are not used.
        openPhoneConversation(phones);
    }

    @Override
    public void onChatInitCompleted(AccountType accountType, String participant) {
        // Share text in the arguments turns opening into sharing, so the text goes to the
        // conversation that was just started.
        String shareText = getShareText();
        if (shareText != null) {
            messagingCallback.onShareText(accountType, participant, null, shareText);
        } else {
            messagingCallback.onOpenConversation(accountType, participant, null);
        }
    }

    @Override
    public void onUserIsTyping(AccountType accountType, String participant) {
    }

    @Override
    public void onUserIsNotTyping(AccountType accountType, String participant) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty box becomes null, so clearing the search compares equal to the initial null and
        // triggers no reload.
        String newFilter = s.length() > 0 ? s.toString() : null;
        // Only a real change resets the header and restarts the loaders: typing "a" after null
        // restarts them, and the same "a" again does not.
        if (!TextUtils.equals(filter, newFilter)) {
            filter = newFilter;
            // The adapter gets the trimmed text, while filter keeps the raw text for the
            // comparison above.
            adapter.setHeaderFilter(getFilter());
            restartLoaders();
        }
    }

    private void prepareActionBar() {
        // The host must be an AppCompatActivity for this cast.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.contacts_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(CustomizationUtil.getBackButtonIcon());
        }
    }

    /**
     * 0 lists, 1 picks numbers for a group message, 2 picks contacts to attach.
     */
    private void setMode(int mode) {
        this.mode = mode;
        adapter.setMultiSelect(mode);
        // The new-group button shows only in the plain list and never while picking attachments;
        // done shows in both selection modes.
        newGroup.setVisibility(mode == 0 && !isSelectToAttach() ? View.VISIBLE : View.GONE);
        done.setVisibility(mode > 0 ? View.VISIBLE : View.GONE);
    }

    private void onDone() {
        if (mode == 2) {
            // the conversation that opened the picker attaches the vCards when it resumes
            List<Integer> positions = adapter.getSelectedPositions();
            // Each selected position's cursor row gives the phone contact's lookup key; with no
            // selection the array is empty.
            String[] lookupKeys = new String[positions.size()];
            for (int i = 0; i < lookupKeys.length; i++) {
                lookupKeys[i] = ((Cursor) adapter.getItem(positions.get(i))).getString(Projections.Contact.LOOKUP_KEY);
            }
            ConversationFragment conversation = Fragments.getByTag(getFragmentManager(), ConversationFragment.class);
            // The keys are stored only when a conversation fragment is found and at least one
            // contact was chosen; the picker closes either way.
            if (conversation != null && lookupKeys.length > 0) {
                conversation.getArguments().putStringArray(ConversationFragment.ARG_VCARD_ATTACH, lookupKeys);
            }
            Fragments.popBackStack(getFragmentManager());
        } else {
            // Mode 1: the chosen numbers are read before setMode(0) switches the adapter back to
            // the plain list.
            ArrayList<String> phones = adapter.getSelectedPhones();
            setMode(0);
            if (!phones.isEmpty()) {
                // Numbers are joined with ';', so ["111", "222"] becomes "111;222".
                String recipients = TextUtils.join(";", phones);
                // Only two or more numbers are saved as a new SMS group; a single number just
                // opens its conversation.
                if (phones.size() > 1) {
                    new ContactGroupTable().addGroup(getActivity().getContentResolver(), Accounts.Type.SMS, null, recipients);
                }
                openPhoneConversation(recipients);
            }
        }
    }

    private void openPhoneConversation(String phones) {
        // Builds the conversation for the recipient string with the share text from the arguments
        // (or null) and slides it in over this list.
        Fragments.replace(getFragmentManager(), R.id.fragment,
                ConversationController.buildFragment(String.valueOf(-1), AccountType.PHONE, phones, getShareText(), KeyboardState.HIDDEN, true),
                null, R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right, true);
    }

    /**
     * XMPP chats open once the connection has started them (onChatInitCompleted); a VK chat is
     * created at once.
     */
    private void startChat(XmppContact contact) {
        if (contact == null) {
            return;
        }
        AccountType accountType = contact.getAccountType();
        String participant = contact.getOriginalId();
        ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
        // With no account for this participant, no chat is started and nothing opens.
        Account account = Accounts.getByParticipant(resolver, accountType, participant);
        if (account == null) {
            return;
        }
        if (accountType == AccountType.VKONTAKTE) {
            // An empty VK message is stored for the participant before the conversation opens.
            MessagingContentHelper.updateVkChat(resolver, VkMessage.getEmpty(participant));
            onChatInitCompleted(accountType, participant);
        } else {
            Connections.initChat(account, participant);
        }
    }

    private String getShareText() {
        return getArguments() != null ? getArguments().getString(ARG_SHARE_TEXT) : null;
    }

    private void restartLoaders() {
        // Needs the host attached, since loaderInitializer is cleared in onDetach. Phone contacts
        // always reload; messenger contacts reload only outside attach picking and when an account
        // is online.
        loaderInitializer.restartLoader(Constants.LOADER_CONTACTS);
        if (!isSelectToAttach() && AccountsDatabaseWrapper.getInstance().hasOnlineAccounts()) {
            loaderInitializer.restartLoader(Constants.LOADER_MESSENGER_CONTACTS);
        }
    }

    private ArrayList<ContactsGroup> getContactsGroups() {
        ArrayList<ContactsGroup> groups = new ArrayList<>();
        // Only groups marked visible are read; a null cursor gives an empty list.
        Cursor cursor = getActivity().getContentResolver().query(new ContactGroupTable().getContentUri(), null,
                ContactGroupTable.COLUMN_CONTACT_GROUP_VISIBLE + " = 1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactsGroup group = new ContactsGroup();
                // Columns are read by the table's fixed indices, so the null projection must
                // return the columns in that order.
                group.setValues(cursor.getInt(ContactGroupTable.ColumnIndices.COLUMN_ACCOUNT_TYPE),
                        cursor.getString(ContactGroupTable.ColumnIndices.COLUMN_ACCOUNT_NAME),
                        cursor.getString(ContactGroupTable.ColumnIndices.COLUMN_CONTACT_GROUP_IDS));
                groups.add(group);
            }
            // Closed after the loop, since the groups copy what they need.
            cursor.close();
        }
        return groups;
    }

    private boolean hasReveal() {
        // The reveal bundle is recognised by its X center key alone; reveal also reads the Y
        // center and the duration from it.
        return getArguments() != null && getArguments().containsKey(RevealAnimation.ARG_CENTER_X);
    }

    /**
     * A circle grows from (or shrinks to) the button that opened the screen.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Animator reveal(boolean open) {
        Bundle args = getArguments();
        int[] location = new int[2];
        root.getLocationInWindow(location);
        // Turns the window-space center into root-local coordinates: a center of (300, 900) with
        // root at (0, 200) gives (300, 700).
        int x = args.getInt(RevealAnimation.ARG_CENTER_X) - location[0];
        int y = args.getInt(RevealAnimation.ARG_CENTER_Y) - location[1];
        // The view's diagonal, which the circle needs to cover every corner: a 1080x1920 root
        // gives about 2203 px.
        float radius = (float) Math.hypot(root.getWidth(), root.getHeight());
        // Opening grows the circle from 0 to the radius; closing shrinks it from the radius to 0.
        Animator animator = ViewAnimationUtils.createCircularReveal(root, x, y, open ? 0 : radius, open ? radius : 0);
        animator.setDuration(args.getInt(RevealAnimation.ARG_DURATION));
        return animator;
    }
}
