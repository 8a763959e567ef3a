/*
 * Shows one message thread, either a phone SMS/MMS thread from the telephony provider or a
 * chat-account thread from the app's conversation table, and lets the user compose, send, search,
 * quote, copy and delete messages in it. Fragment arguments carry the thread id, account type and
 * recipients, plus one-shot extras (GIF, vCard lookup keys, contact text) that onResume removes
 * once consumed. onCreate fixes the thread id, and onCreateView wires views, drafts and adapters,
 * then resolves a missing phone thread id before starting the conversation loader, whose cursor
 * reaches ConversationAdapter through swapCursor. Drafts are written on back or close, and loaders
 * and worker threads read the thread id through synchronized accessors.
 */
package com.evvevan.messenger.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import androidx.annotation.IntDef;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.miriria.mms.MmsApp;
import com.miriria.mms.MmsConfig;
import com.miriria.mms.compat.PhoneNumberUtils;
import com.miriria.mms.compat.Telephony;
import com.miriria.mms.data.Contact;
import com.miriria.mms.data.ContactList;
import com.miriria.mms.data.WorkingMessage;
import com.miriria.mms.model.SlideModel;
import com.miriria.mms.model.SlideshowModel;
import com.miriria.mms.model.VcardModel;
import com.miriria.mms.transaction.MessagingNotification;
import com.miriria.mms.transaction.MmsSystemEventReceiver;
import com.miriria.mms.ui.AsyncDialog;
import com.miriria.mms.ui.MessageUtils;
import com.miriria.mms.util.DraftCache;
import com.miriria.mms.util.VCardManager;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ConversationTable;
import com.evvevan.messenger.data.table.DraftTable;
import com.evvevan.messenger.data.table.UnreadThreadsTable;
import com.evvevan.messenger.giphy.model.GiphyItem;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.model.XmppContactsList;
import com.evvevan.messenger.ui.activity.PopupActivity;
import com.evvevan.messenger.ui.adapter.ConversationAdapter;
import com.evvevan.messenger.ui.adapter.DefaultMessageChooserAdapter;
import com.evvevan.messenger.ui.adapter.LinearDivider;
import com.evvevan.messenger.ui.attachment.Attachment;
import com.evvevan.messenger.ui.attachment.AttachmentManager;
import com.evvevan.messenger.ui.emoji.ChatActivityEnterView;
import com.evvevan.messenger.ui.emoji.Emoji;
import com.evvevan.messenger.ui.emoji.InvitationsStorage;
import com.evvevan.messenger.ui.emoji.SizeNotifierRelativeLayout;
import com.evvevan.messenger.ui.query.ConversationQuery;
import com.evvevan.messenger.ui.view.AudioPlayer;
import com.evvevan.messenger.ui.view.MmsMessageItem;
import com.evvevan.messenger.ui.view.MmsMessageListItem;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.Animators;
import com.evvevan.messenger.util.App;
import com.evvevan.messenger.util.AppsFlyer;
import com.evvevan.messenger.util.ComponentCallback;
import com.evvevan.messenger.util.Constants;
import com.evvevan.messenger.util.ContactIconGenerator;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.Dialogs;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.KeyboardState;
import com.evvevan.messenger.util.LocalPhoneDraftCache;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;
import com.evvevan.messenger.util.MessagesSender;
import com.evvevan.messenger.util.MessagesSenderEvolveMms;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.Projections;
import com.evvevan.messenger.util.library.ContactUtils;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The fragment is its own listener for adapter row events, the selection action mode, attachment
 * changes, connection changes, the search view and the canned-message chooser, so all of these
 * callbacks share the fields below and run against the same adapter and input views.
 */
public class ConversationFragment extends Fragment implements ConversationAdapter.OnMessageInteractionListener,
        ActionMode.Callback, ComponentCallback, AttachmentManager.OnAttachmentListener,
        Connections.OnConnectionChangedListener, MenuItemCompat.OnActionExpandListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, DefaultMessageChooserAdapter.OnDefaultMessageClickListener {

    /**
     * ButterKnife.inject fills these views in onCreateView and ButterKnife.reset clears them in
     * onDestroyView, so outside that window they can be null; the text watcher and animation end
     * listeners check for null because they can fire around those edges.
     */
    @InjectView(R.id.recyclerView)
    RecyclerView recyclerView;
    @InjectView(R.id.emoji)
    ImageButton smiles;
    @InjectView(R.id.send)
    ImageButton send;
    @InjectView(R.id.voice)
    ImageButton voice;
    @InjectView(R.id.attach)
    ImageButton attach;
    @InjectView(R.id.default_message_chooser)
    ImageButton defaultMessageChooser;
    @InjectView(R.id.message_input)
    EditText messageInput;
    @InjectView(R.id.char_counter)
    TextView charCounter;
    @InjectView(R.id.divider)
    View divider;
    @InjectView(R.id.message_and_smileys)
    ViewGroup messageAndSmileys;

    /**
     * The ARG_ keys are read through getArguments() on each access rather than cached, so the
     * bundle acts as the fragment's configuration store; ensureThreadId writes a resolved thread
     * id back into it so a recreated fragment keeps that id.
     */
    private static final String ARG_ACCOUNT_TYPE = "arg_account_type";
    private static final String ARG_THREAD_ID = "arg_thread_id";
    private static final String ARG_RECIPIENT_IDS = "arg_recipients";
    private static final String ARG_CONTACT_PHONE = "arg_contact_phone";
    /**
     * Public so a caller can put contact lookup keys into the arguments; getContactsLookupKeys
     * removes the entry on first read, so the vCard is attached by the next onResume only.
     */
    public static final String ARG_VCARD_ATTACH = "arg_vcard_attach";
    private static final String ARG_SHARE_TEXT = "arg_share_text";
    private static final String ARG_NEED_PREPARE_ACTION_BAR_ON_START = "arg_need_prepare_action_bar_on_start";
    private static final String ARG_KEYBOARD_STATE = "arg_keyboard_state";
    private static final String ARG_CAME_FROM_CONTACTS = "arg_came_from_contacts";
    /**
     * Also public for the caller; getGif removes the entry on first read, so a rotation after
     * onResume doesn't attach the same GIF again.
     */
    public static final String ARG_SELECTED_GIF = "arg_selected_gif";
    /**
     * Read and removed by insertContactInfo during onResume; the text is appended to the input in
     * quotes rather than attached as a file.
     */
    public static final String ARG_CONTACT_INFO_TO_ATTACH = "arg_contact_info_to_attach";

    /**
     * STATE_ keys belong to onSaveInstanceState and are read back in onCreateView and
     * restoreSavedState; ARG_CONTACT_PHONE is also reused as a state key so a phone number found
     * from the first cursor row survives recreation.
     */
    private static final String STATE_MESSAGES_COUNT = "state_messages_count";
    private static final String STATE_SELECTED_POSITIONS = "state_selected_positions";
    private static final String STATE_IS_ACTION_MODE = "state_is_action_mode";
    private static final String STATE_ATTACHMENT = "state_attachment";
    private static final String STATE_ATTACHMENT_MENU = "state_attachment_menu";
    private static final String STATE_HAS_SENT_MESSAGES_IN_CURRENT_SESSION = "state_has_sent_messages";
    private static final String STATE_FILTER = "state_filter";
    private static final String STATE_DEFAULT_MESSAGE_TYPE = "state_default_message_type";
    private static final String STATE_CHOOSING_DEFAULT_MESSAGE = "state_choosing_default_message";
    private static final String STATE_EMOJI = "state_emoji";

    private static final String SCREEN_NAME = "ConversationScreen";

    /**
     * Both request codes are dispatched in onActivityResult: the voice one appends the first
     * recognised phrase to the input, the vCard one only deletes temporary vCard files.
     */
    private static final int VOICE_REQUEST_CODE = 100;
    private static final int IMPORT_VCARD_REQUEST_CODE = 101;
    /**
     * Selection used against a conversation URI of the device SMS store to find or delete the
     * stored draft body for pre-KitKat phone threads.
     */
    private static final String SMS_DRAFT_WHERE = "type=3";
    /**
     * Both selections take the thread id as their single argument and are used by
     * ClearUnreadEntries on pre-KitKat SMS accounts; they match incoming SMS (type 1) or inbox MMS
     * (msg_box 1) rows whose seen or read flag is still 0.
     */
    private static final String SMS_READ_SELECTION = "(type = 1 AND thread_id = ?  AND (seen = 0 OR read = 0))";
    private static final String MMS_READ_SELECTION = "(msg_box = 1 AND thread_id = ?  AND (seen = 0 OR read = 0))";
    /**
     * Paired with getDraftSelectionArgs, which supplies the thread id and the account type value,
     * so one internal draft row is keyed by both; the same thread id under two account types keeps
     * two separate drafts.
     */
    private static final String DRAFT_SELECTION = "thread_id = ? AND type = ?";

    /**
     * Milliseconds handed to Utils.runOnUiThread for both the message keyboard and the search
     * keyboard; onPause cancels either pending runnable so a keyboard doesn't pop up after the
     * user leaves.
     */
    private static final int SHOW_KEYBOARD_DELAY = 750;
    private static final String[] SMS_BODY_PROJECTION = new String[] { "body" };
    /**
     * sentReceiver accepts any action that starts with this string, and the thread id and position
     * extras below identify which row to refresh.
     */
    public static final String INTENT_SENT_ACTION = "TEMP_STATUS_SENT";
    public static final String INTENT_EXTRA_THREAD_ID = "thread_id";
    public static final String INTENT_EXTRA_POSITION = "position";

    /**
     * Two adapters share one RecyclerView: updateListAdapter installs the conversation adapter or
     * the canned-message chooser adapter, and the divider decoration is attached only while the
     * chooser is shown.
     */
    private ConversationAdapter adapter;
    private DefaultMessageChooserAdapter defaultMessageChooserAdapter;
    private LinearDivider defaultMessageChooserDivider;
    /**
     * Created in onCreate so it exists before onCreateView calls initLoader, and reused for every
     * restartLoader triggered by search or by an XMPP thread switch.
     */
    private ConversationLoaderCallback conversationLoaderCallback;
    /**
     * Holds the latest send/attach swap or send-fly animation; the text watcher checks isRunning
     * before starting another swap so two opposite transitions don't overlap, onPause cancels it
     * and onStop ends it so the buttons settle in their final state.
     */
    private AnimatorSet animatorSet;

    private AttachmentManager attachmentManager;
    /**
     * Set in onAttach, which runs before onCreate and onCreateView, so every later step can use
     * it; popup mode turns off attachments, search, voice input, action mode and the notification
     * and unread bookkeeping.
     */
    private boolean isPopup;
    /**
     * Last item count seen by dataObserver, which scrolls to the bottom only when the count
     * changes; it is saved and restored so that recreation with the same messages doesn't force a
     * scroll.
     */
    private int messagesCount;

    private LinearLayoutManager layoutManager;
    private ActionMode actionMode;
    /**
     * Accessed only through the synchronized getThreadId/setThreadId, because the delete loader's
     * background load and the loader callbacks read it while handleXmppCallback and ensureThreadId
     * may replace it.
     */
    private String threadId;
    /**
     * Comes from the arguments, or from the first cursor row's address in handleCallButton when
     * still empty; it drives the call menu action and the contact lookup on icon clicks.
     */
    private String contactPhoneNumber;
    /**
     * getContactList picks recipientList when recipient ids were passed and contacts otherwise, so
     * call checks, addresses and group detection follow whichever newInstance variant created the
     * fragment.
     */
    private ContactList contacts;
    private ContactList recipientList;
    private DialogFragment deleteDialog;
    private Runnable showKeyboardRunnable;
    private Runnable showSearchKeyboardRunnable;
    private AsyncDialog asyncDialog;

    /**
     * Set at the start of sendMessage, before any validation returns, and used by onBackPressed to
     * pop straight back to the chats list after a conversation opened from contacts.
     */
    private boolean hasSentMessagesInCurrentSession;
    /**
     * Cursor size from the previous swap; swapCursor compares it with the new cursor to end action
     * mode when rows were added or removed under an active selection.
     */
    private int previousCursorCount = 0;
    /**
     * Recomputed in handleCallButton from canContactsBeCalled; when false the input row and
     * divider are hidden for phone threads and the quote action is suppressed.
     */
    private boolean canBeCalled = true;

    /**
     * Registered in onStart and unregistered in onStop, so sent confirmations are handled only
     * while the fragment is visible; a match removes the position from pendingMessagesPositions
     * and redraws that row.
     */
    public BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.startsWith(INTENT_SENT_ACTION)) {
                if (intent.hasExtra(INTENT_EXTRA_THREAD_ID) && intent.hasExtra(INTENT_EXTRA_POSITION)) {
                    long threadId = intent.getLongExtra(INTENT_EXTRA_THREAD_ID, -1);
                    int messagePosition = intent.getIntExtra(INTENT_EXTRA_POSITION, -1);

                    // Both extras default to -1, so a missing or non-positive thread id or
                    // a missing position fails here; position 0 is the first message.
                    final boolean valid = threadId > 0 && messagePosition >= 0;
                    if (valid && pendingMessagesPositions.contains(messagePosition)) {
                        // The cast selects List.remove(Object), removing the value instead of the
                        // element at that index; with positions [5, 7] and message 7 the value 7
                        // is removed, while remove(int) with 7 would throw.
                        pendingMessagesPositions.remove((Integer) messagePosition);
                        updateThreadIfNeeded(String.valueOf(threadId), messagePosition);
                    }
                }
            }
        }
    };

    public int pendingMessagesSessionCounter = 0;
    /**
     * Adapter positions of messages still waiting for a sent confirmation, queried by
     * isPendingMessage; it is cleared in onStart, when a cursor change ends action mode, and
     * before a delete so stale positions don't mark the wrong rows.
     */
    public List<Integer> pendingMessagesPositions = new ArrayList<>();

    private final DraftTable draftTable = new DraftTable();

    /**
     * Computed once in onCreate; when false the voice button stays hidden, its show/hide animators
     * become empty sets and updateMessageInputViewsVisibility leaves the voice view alone.
     */
    private boolean isRecognitionAvailable = false;

    private MenuItem menuCall;
    private MenuItem menuClose;
    private MenuItem menuSearch;
    private SearchView searchView;
    private XmppContactsList xmppRecipientList;
    /**
     * savedFilter is a query restored from state and applied once when the search item expands,
     * after which it is nulled; filter is the live query that onCreateLoader turns into a LIKE
     * clause.
     */
    private String savedFilter;
    private String filter;
    /**
     * Count of the unfiltered cursor, updated only while no filter is active, so it still reflects
     * the whole thread during a search.
     */
    private int countBeforeSearch;
    /**
     * Icon data of the first recipient; its second element feeds
     * ContactIconGenerator.getToolbarColors for the toolbar, action mode bar and status bar, and
     * the add-contact offer dialog.
     */
    private Pair<Uri, Integer> iconIds;
    private ChatActivityEnterView chatActivityEnterView;
    /**
     * Non-null while a device MMS draft exists for this thread, set when a draft is loaded or
     * created; asyncSaveDraftMmsMessage writes it from a worker thread and creates a draft only
     * when it is still null.
     */
    private Uri draftMmsUri;
    private MessagesSenderEvolveMms sender;
    private AnimatorSet voiceButtonSet;
    /**
     * new Handler() binds to the looper of the constructing thread; it only posts the delayed
     * removal of the typing indicator.
     */
    private Handler handler = new Handler();
    private TextWatcher textWatcher;
    private boolean isEmojiPopupShowing;
    /**
     * Cleared when the search filter is emptied, so the next bottom scroll jumps instead of
     * animating across the whole reloaded list; dataObserver sets it back after that one jump.
     */
    private boolean smoothScrollToEnd = true;
    /**
     * SIMPLE keeps the chooser toggled from the input row, POPUP is forced in popup mode; the
     * choice is saved across recreation and decides which buttons updateMessageInputViews shows.
     */
    private DefaultMessagesType defaultMessagesType = DefaultMessagesType.SIMPLE;
    /**
     * True while the RecyclerView shows canned messages instead of the conversation; a keyboard
     * state of NONE at first creation starts the fragment in this mode.
     */
    private boolean isChoosingDefaultMessage = false;
    /**
     * Cached by getAccount on first successful lookup, so the participant query runs until an
     * account is found.
     */
    private Account account;

    /**
     * Within this file the constants are compared directly and saved as a Serializable, so value
     * isn't read here.
     */
    public enum DefaultMessagesType {
        SIMPLE(111), POPUP(211);

        public final int value;

        DefaultMessagesType(int value) {
            this.value = value;
        }
    }

    /**
     * The thread id may be negative for a phone thread that doesn't exist yet; onCreateView
     * resolves it in ensureThreadId. Only this variant sets ARG_NEED_PREPARE_ACTION_BAR_ON_START,
     * and the other one relies on its default of true.
     */
    public static ConversationFragment newInstance(String threadId, AccountType accountType, String recipientIds,
                                                   String shareText, boolean needPrepareActionBarOnStart,
                                                   KeyboardState keyboardState, boolean cameFromContacts) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_THREAD_ID, threadId);
        args.putString(ARG_RECIPIENT_IDS, recipientIds);
        args.putString(ARG_SHARE_TEXT, shareText);
        args.putInt(ARG_ACCOUNT_TYPE, accountType.getValue());
        args.putBoolean(ARG_NEED_PREPARE_ACTION_BAR_ON_START, needPrepareActionBarOnStart);
        args.putInt(ARG_KEYBOARD_STATE, keyboardState.value);
        args.putBoolean(ARG_CAME_FROM_CONTACTS, cameFromContacts);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false for a null or empty list without searching; otherwise it is a linear contains
     * over the pending positions.
     */
    public boolean isPendingMessage(int position) {
        boolean isPending = false;
        if (pendingMessagesPositions != null && pendingMessagesPositions.size() > 0) {
            isPending = pendingMessagesPositions.contains(position);
        }
        return isPending;
    }

    /**
     * Passing a phone number instead of recipient ids leaves ARG_RECIPIENT_IDS absent, so
     * hasRecipientIds is false and getContactList uses the contacts built from this number in
     * onCreateView.
     */
    public static ConversationFragment newInstance(String threadId, AccountType accountType, String contactPhone,
                                                   String shareText, KeyboardState keyboardState, boolean cameFromContacts) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_THREAD_ID, threadId);
        args.putString(ARG_CONTACT_PHONE, contactPhone);
        args.putString(ARG_SHARE_TEXT, shareText);
        args.putInt(ARG_ACCOUNT_TYPE, accountType.getValue());
        args.putInt(ARG_KEYBOARD_STATE, keyboardState.value);
        args.putBoolean(ARG_CAME_FROM_CONTACTS, cameFromContacts);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The thread id and phone number are set before markChatRead, which needs the thread id, and
     * before onCreateView runs. Marking read and tracking the read event happen only on first
     * creation, so a rotation doesn't repeat them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setThreadId(getArguments().getString(ARG_THREAD_ID));
        handleContactPhone();
        AppsFlyer.sendEngagedEventIfNeeded();
        isRecognitionAvailable = SpeechRecognizer.isRecognitionAvailable(Utils.getApp());
        if (savedInstanceState == null) {
            markChatRead();
            GATracker.trackReadMessageEvent(getAccountType().getText());
        }

        conversationLoaderCallback = new ConversationLoaderCallback();
    }

    /**
     * Runs before onCreate, so isPopup is known by the time onCreateView decides on attachments,
     * voice input and unread clearing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isPopup = activity instanceof PopupActivity;
    }

    /**
     * Order matters: recipients come before icon ids, icon ids before the action bar colours, the
     * attachment manager before the input box so a loaded MMS draft can fill it, and
     * ensureThreadId before initLoader because the loader query needs a real thread id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        GATracker.trackActivity(SCREEN_NAME);
        ButterKnife.inject(this, view);

        // Clears unread state on a worker thread when the conversation opens; onDestroyView does
        // it again for messages that arrived while it was shown.
        if (!isPopup) {
            clearUnreadEntriesAsync(getActivity().getApplicationContext(), getThreadId(), getAccountType());
        }

        if (isRecognitionAvailable && !isPopup) {
            voice.setVisibility(View.VISIBLE);
        }

        // getByNumbers builds the contact list for the phone-number variant; obtainIconIds and
        // getTitle read it when no recipient list exists.
        if (contactPhoneNumber != null) {
            contacts = ContactList.getByNumbers(contactPhoneNumber, false, true);
        }

        getRecipientList();
        obtainIconIds();

        // Attachments exist only for non-popup phone threads; elsewhere attachmentManager stays
        // null, and each use of it checks for null. The thread id passed here is the one held
        // before ensureThreadId runs later in this method.
        if (!isPopup && isPhone()) {
            SizeNotifierRelativeLayout sizeNotifierRelativeLayout = (SizeNotifierRelativeLayout) view.findViewById(R.id.root);
            attachmentManager = AttachmentManager.init(Long.valueOf(getThreadId()),
                    sizeNotifierRelativeLayout, getActivity());
            attachmentManager.setListener(this);

            sizeNotifierRelativeLayout.addOnSizeChangeListener(attachmentManager);

            // On recreation the attachment panel is reopened without animation and the previous
            // attachment parcel is put back before the input box is prepared.
            if (savedInstanceState != null) {
                boolean showAttachment = savedInstanceState.getBoolean(STATE_ATTACHMENT_MENU, false);
                if (showAttachment) {
                    attachmentManager.show(false);
                }

                if (savedInstanceState.containsKey(STATE_ATTACHMENT)) {
                    Attachment attachment = savedInstanceState.getParcelable(STATE_ATTACHMENT);
                    attachmentManager.setAttachment(attachment);
                }
            }
        }

        if (needPrepareActionBarOnStart()) {
            prepareActionBar();
        }

        prepareMessageInputBox();

        chatActivityEnterView = new ChatActivityEnterView();
        chatActivityEnterView.setContainerView(getActivity(), view);
        chatActivityEnterView.setPopup(isPopup);
        // Caps the input at two lines in landscape so the message list keeps room on short
        // screens.
        if (isLandscape()) {
            messageInput.setMaxLines(2);
        }

        if (isPopup) {
            defaultMessagesType = DefaultMessagesType.POPUP;
        }

        // Only the first creation honours the requested keyboard state: SHOWN opens the keyboard
        // after SHOW_KEYBOARD_DELAY, EMOJI opens the emoji popup, NONE starts in canned-message
        // mode, and the default HIDDEN does nothing.
        if (savedInstanceState == null) {
            int state = getKeyboardState();
            if (state == KeyboardState.SHOWN.value) {
                showKeyboardRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Utils.showKeyboard(messageInput);
                    }
                };
                Utils.runOnUiThread(showKeyboardRunnable, SHOW_KEYBOARD_DELAY);
            } else if (state == KeyboardState.EMOJI.value) {
                chatActivityEnterView.showEmojiPopup();
            } else if (state == KeyboardState.NONE.value) {
                isChoosingDefaultMessage = true;
            }
        } else {
            // Recreation restores the count, the send flag, the chooser mode and emoji visibility
            // instead of applying the keyboard request, which would otherwise replay on every
            // rotation.
            messagesCount = savedInstanceState.getInt(STATE_MESSAGES_COUNT);
            hasSentMessagesInCurrentSession = savedInstanceState.getBoolean(STATE_HAS_SENT_MESSAGES_IN_CURRENT_SESSION);
            defaultMessagesType = (DefaultMessagesType) savedInstanceState.getSerializable(STATE_DEFAULT_MESSAGE_TYPE);
            isChoosingDefaultMessage = savedInstanceState.getBoolean(STATE_CHOOSING_DEFAULT_MESSAGE);
            if (savedInstanceState.getBoolean(STATE_EMOJI)) {
                chatActivityEnterView.showEmojiPopup();
            }
        }

        sender = new MessagesSenderEvolveMms(this);

        layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the newest messages at the bottom and visible when the list
        // is shorter than the screen.
        layoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(layoutManager);
        // The handler receives MMS row actions from list items and keeps only weak references, so
        // a queued message can't keep a destroyed activity or fragment alive.
        Handler messageListItemHandler = new MmsMessageHandler(getActivity(), this, isPopup);

        // The adapter starts without a cursor; the conversation loader fills it through
        // swapCursor.
        adapter = new ConversationAdapter(this, null,
                getAccountType(), iconIds, recipientList, this, messageListItemHandler, recyclerView);
        recyclerView.setAdapter(adapter);

        defaultMessageChooserAdapter = new DefaultMessageChooserAdapter(Prefs.getDefaultMessageChooserValues(),
                defaultMessagesType, DefaultMessageChooserAdapter.Mode.SIMPLE, this);
        defaultMessageChooserDivider = new LinearDivider(LinearLayoutManager.VERTICAL,
                Res.getDimensionPixelSize(R.dimen.divider_height), Res.getColor(R.color.black_divider));
        defaultMessageChooser.setVisibility(View.VISIBLE);
        // Runs after the restored chooser flag and message type are known, so the RecyclerView
        // gets the right adapter and the input row the right buttons.
        updateDefaultMessagesContentView();

        ensureThreadId();
        savedFilter = savedInstanceState == null ? null : savedInstanceState.getString(STATE_FILTER, null);
        onCreateAnimations();

        getLoaderManager().initLoader(Constants.LOADER_CONVERSATION, null, conversationLoaderCallback);
        // A delete loader is reattached only when its progress dialog survived recreation, which
        // shows a delete was still running; otherwise no delete loader is started here.
        if (getDeleteDialog(false) != null) {
            getLoaderManager().initLoader(Constants.LOADER_DELETE_MESSAGES, null,
                    new DeleteMessagesLoaderCallback());
        }
        // Runs last because it may start action mode and select positions, which needs the adapter
        // set above.
        restoreSavedState(savedInstanceState);

        return view;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Besides the phone number, it restarts action mode when it was active and reapplies the saved
     * selected positions to the adapter.
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            contactPhoneNumber = savedInstanceState.getString(ARG_CONTACT_PHONE);
            boolean wasActionMode = savedInstanceState.getBoolean(STATE_IS_ACTION_MODE);
            if (wasActionMode) {
                startActionMode();
                adapter.setSelectedPositions(savedInstanceState.getIntegerArrayList(STATE_SELECTED_POSITIONS));
            }
        }
    }

    /**
     * Phone threads resolve recipient ids to a ContactList; other accounts look up chat contacts
     * with the ids lower-cased in the English locale, and a miss falls back to the stored chat
     * name and photo.
     */
    private void getRecipientList() {
        final String recipientIds = getRecipientIds();

        if (!TextUtils.isEmpty(recipientIds)) {
            if (isPhone()) {
                recipientList = ContactList.getByIds(recipientIds, true);
            } else {
                xmppRecipientList = XmppContactsList.getContactsList(getAccountType().getValue(),
                        recipientIds.toLowerCase(Locale.ENGLISH));
                if (xmppRecipientList.isEmpty()) {
                    getXmppUnknownUserData(recipientIds);
                }
            }
        }
    }

    /**
     * The recipient ids are escaped with sqlEscapeString before going into the selection; only the
     * first matching chat row is used to build an unknown-user contact.
     */
    private void getXmppUnknownUserData(String recipientIds) {
        Cursor cursor = MessengerContentProvider.instance().query(new ChatTable().CONTENT_URI,
                new String[] { "chat_display_name", "chat_photo" },
                "recipient_ids = " + DatabaseUtils.sqlEscapeString(recipientIds), null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(0);
                String photo = cursor.getString(1);
                XmppContact contact = XmppContact.getUnknownUserContact(recipientIds, displayName, photo);
                xmppRecipientList.add(contact);
            }
            cursor.close();
        }
    }

    /**
     * Icon source order is the phone recipient list, then the chat contact list, then the contacts
     * built from the phone number; with two phone recipients the first one's icon is used and the
     * size 2 is passed along.
     */
    private void obtainIconIds() {
        if (recipientList == null || recipientList.isEmpty()) {
            if (xmppRecipientList == null || xmppRecipientList.size() <= 0) {
                L.e("recipientList is null || empty");
                iconIds = ContactIconGenerator.getIconIds(contacts.get(0), contacts.size());
            } else {
                iconIds = ContactIconGenerator.getXmppIconIds(xmppRecipientList.first(),
                        xmppRecipientList.size());
            }
        } else {
            iconIds = ContactIconGenerator.getIconIds(recipientList.get(0), recipientList.size());
        }
    }

    /**
     * The data observer and sentReceiver are paired with onStop, and pending positions are cleared
     * because confirmations sent while stopped were never received.
     */
    @Override
    public void onStart() {
        super.onStart();
        adapter.registerAdapterDataObserver(dataObserver);

        Utils.getApp().registerReceiver(sentReceiver, new IntentFilter(INTENT_SENT_ACTION));
        pendingMessagesPositions.clear();
    }

    /**
     * Consumes the one-shot GIF and vCard arguments, syncs attachments, inserts contact text,
     * marks this thread as displayed so its notifications are suppressed, and refreshes icons and
     * title when a contact changed meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();

        Connections.register(connectionReceiver);
        if (attachmentManager != null) {
            GiphyItem gif = getGif();
            if (gif != null) {
                attachmentManager.onGiphyAttached(gif);
                // A GIF counts as an attachment, so the attach button gives way to send
                // immediately, without the animated swap.
                if (attach.getVisibility() != View.GONE) {
                    attach.setVisibility(View.GONE);
                    send.setVisibility(View.VISIBLE);
                }
            }

            String[] lookupKeys = getContactsLookupKeys();
            if (lookupKeys != null) {
                attachmentManager.onVCardAttached(lookupKeys);
                changeAttachToSendIcon();
            }

            attachmentManager.syncAttachments();
            insertContactInfo();
        }

        chatActivityEnterView.setFieldFocused(true);

        if (!isPopup) {
            MessagingNotification.setCurrentlyDisplayedThreadId(getThreadId());
            MessagingNotification.cancelMessagesNotifications(Utils.getApp());
        }

        if (Contact.needUpdateUiBecauseOfContactChange() && adapter.getItemCount() > 0) {
            obtainIconIds();
            adapter.setIconIds(iconIds);
            prepareActionBar();
            Contact.setNeedUpdateUiBecauseOfContactChange(false);
        }
    }

    /**
     * Action mode and its selected positions are saved only while action mode is active, and the
     * attachment only for non-popup fragments that have one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (actionMode != null) {
            outState.putBoolean(STATE_IS_ACTION_MODE, true);

            if (adapter != null) {
                outState.putIntegerArrayList(STATE_SELECTED_POSITIONS, adapter.getSelectedPositions());
            }
        }

        outState.putString(ARG_CONTACT_PHONE, contactPhoneNumber);
        // isEmojiPopupShowing is captured in onPause, which always runs before this save.
        outState.putBoolean(STATE_EMOJI, isEmojiPopupShowing);

        if (!isPopup && attachmentManager != null) {
            outState.putBoolean(STATE_ATTACHMENT_MENU, attachmentManager.isShowing());

            if (attachmentManager.hasAttachment()) {
                outState.putParcelable(STATE_ATTACHMENT, attachmentManager.getAttachment());
            }
        }

        if (adapter != null) {
            outState.putInt(STATE_MESSAGES_COUNT, adapter.getItemCount());
        }

        outState.putBoolean(STATE_HAS_SENT_MESSAGES_IN_CURRENT_SESSION, hasSentMessagesInCurrentSession);
        outState.putString(STATE_FILTER, filter);
        outState.putSerializable(STATE_DEFAULT_MESSAGE_TYPE, defaultMessagesType);
        outState.putBoolean(STATE_CHOOSING_DEFAULT_MESSAGE, isChoosingDefaultMessage);
    }

    /**
     * The emoji state is read before the popup is hidden, otherwise onSaveInstanceState would
     * always store false.
     */
    @Override
    public void onPause() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }

        chatActivityEnterView.setFieldFocused(false);

        // Resetting the displayed thread lets new messages for this conversation raise
        // notifications again once it is off screen.
        if (!isPopup) {
            MessagingNotification.setCurrentlyDisplayedThreadId(MessagingNotification.THREAD_NONE_VALUE);
            MessagingNotification.cancelMessagesNotifications(Utils.getApp());
        }

        if (showKeyboardRunnable != null) {
            Utils.cancelRunOnUiThread(showKeyboardRunnable);
        }

        if (showSearchKeyboardRunnable != null) {
            Utils.cancelRunOnUiThread(showSearchKeyboardRunnable);
        }

        if (chatActivityEnterView != null) {
            isEmojiPopupShowing = chatActivityEnterView.isEmojiPopupShowing();
            chatActivityEnterView.hideEmojiPopup();
        }

        super.onPause();

        // Unregistered after super.onPause, mirroring its registration in onResume.
        Connections.unregister(connectionReceiver);
    }

    /**
     * AnimatorSet.end jumps the sets to their final values and runs their end listeners, so the
     * send, attach and voice buttons aren't left half scaled when the fragment returns.
     */
    @Override
    public void onStop() {
        Utils.getApp().unregisterReceiver(sentReceiver);
        adapter.unregisterAdapterDataObserver(dataObserver);

        if (attachmentManager != null) {
            attachmentManager.onStop();
        }

        if (animatorSet != null) {
            animatorSet.end();
        }

        if (voiceButtonSet != null) {
            voiceButtonSet.end();
        }

        super.onStop();
    }

    /**
     * Ends action mode, clears unread entries, detaches the text watcher and releases the cursor
     * and audio player; swapCursor(null) runs before ButterKnife.reset, while the views that
     * handleCallButton touches are still bound.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (actionMode != null) {
            actionMode.finish();
        }

        if (!isPopup) {
            clearUnreadEntriesAsync(getActivity().getApplicationContext(), getThreadId(), getAccountType());
        }

        if (messageInput != null) {
            Utils.hideKeyboard(messageInput);
            messageInput.removeTextChangedListener(textWatcher);
        }

        if (chatActivityEnterView != null) {
            chatActivityEnterView.onDestroy();
        }

        swapCursor(null);

        AudioPlayer.release();
        ButterKnife.reset(this);
    }

    /**
     * A vCard built from text has no file behind it, so a temporary file is written first; the
     * intent starts only if some activity handles the vCard MIME type, and the result handler
     * deletes the temporary files.
     */
    @Override
    public void onImportVcardListener(VcardModel vcard) {
        L.d("Import vCard contact");

        Uri uri = vcard.getUri();
        if (vcard.isInitializedFromText()) {
            uri = VCardManager.createTempFile(vcard);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/x-vCard".toLowerCase());
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            startActivityForResult(intent, IMPORT_VCARD_REQUEST_CODE);
        } else {
            L.d("There is no activity that can handle vCard import");
        }
    }

    /**
     * Returns true when the host should carry on with its own back handling. Shared text finishes
     * the activity, an open chooser just closes, an open attachment panel may consume the press,
     * and otherwise the draft is saved before leaving.
     */
    @Override
    public boolean onBackPressed() {
        boolean doBack = true;

        if (!TextUtils.isEmpty(getShareText())) {
            getActivity().finish();
            doBack = false;
        } else if (defaultMessagesType == DefaultMessagesType.SIMPLE && isChoosingDefaultMessage) {
            switchDefaultMessageChooser();
            doBack = false;
        } else {
            if (!isPopup && attachmentManager != null && attachmentManager.isShowing()) {
                doBack = attachmentManager.onBackPressed();
            }

            if (doBack) {
                saveDraft();
            }

            // After sending from a conversation opened via contacts, back pops the whole stack to
            // the chats list instead of returning to the contact screen.
            if (!isPopup && doBack && isCameFromContacts() && hasSentMessagesInCurrentSession && TextUtils.isEmpty(getShareText())) {
                Fragments.popBackStackImmediate(ChatsFragment.BACK_STACK_NAME, getFragmentManager());
                doBack = false;
            }
        }

        return doBack;
    }

    @Override
    public void onRestart() {}

    @Override
    public void onChatInitCompleted(AccountType accountType, String threadId) {}

    /**
     * Events for other threads are ignored. The first case adds a typing row and posts its removal
     * after 25 seconds in case no stop event arrives; the other chat types add the row and rely on
     * onUserIsNotTyping to remove it.
     */
    @Override
    public void onUserIsTyping(final AccountType accountType, final String threadId) {
        L.v("onUserIsTyping accountType " + accountType + ", thread id " + threadId);

        if (getThreadId().equals(threadId)) {
            switch (accountType) {
                case VKONTAKTE:
                    MessagingContentHelper.addUserIsTypingMessage(
                            MmsApp.getApplication().getContentResolver(),
                            accountType.getValue(),
                            threadId);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContentResolver contentResolver = Utils.getApp().getContentResolver();

                            if (MessagingContentHelper.hasUserIsTypingMessage(contentResolver,
                                    accountType.getValue(), threadId)) {
                                MessagingContentHelper.removeUserIsTypingMessage(contentResolver,
                                        accountType.getValue(), threadId);
                            }
                        }
                    }, 25000);
                    break;
                case FACEBOOK:
                case GOOGLE_TALK:
                case XMPP:
                    ContentResolver contentResolver = MmsApp.getApplication().getContentResolver();

                    MessagingContentHelper.addUserIsTypingMessage(contentResolver, accountType.getValue(), threadId);
                    break;
            }
        }
    }

    /**
     * Removes the typing row for the same account types; the thread check keeps another
     * conversation's stop event from clearing this one.
     */
    @Override
    public void onUserIsNotTyping(AccountType accountType, String threadId) {
        L.v("onUserIsNotTyping accountType " + accountType + ", thread id " + threadId);

        ContentResolver contentResolver = MmsApp.getApplication().getContentResolver();
        if (getThreadId().equals(threadId)) {
            switch (accountType) {
                case FACEBOOK:
                case GOOGLE_TALK:
                case VKONTAKTE:
                case XMPP:
                    MessagingContentHelper.removeUserIsTypingMessage(contentResolver,
                            accountType.getValue(), getThreadId());
                    break;
            }
        }
    }

    /**
     * An empty phone argument leaves contactPhoneNumber null, so handleCallButton may later fill
     * it from the first cursor row.
     */
    private void handleContactPhone() {
        Bundle args = getArguments();

        String contactPhone = args.getString(ARG_CONTACT_PHONE);
        if (!Utils.isEmpty(contactPhone)) {
            contactPhoneNumber = contactPhone;
        }
    }

    /**
     * Title priority is the phone recipient names joined with ", ", then the chat contact display
     * name, then getTitle. Colours come from the recipient icon: a toolbar gets three colours,
     * otherwise the action bar background and, on Lollipop and later outside popups, the status
     * bar.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void prepareActionBar() {
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);

            if (recipientList != null && !recipientList.isEmpty()) {
                actionBar.setTitle(recipientList.formatNames(", "));
            } else if (xmppRecipientList != null && xmppRecipientList.size() > 0) {
                actionBar.setTitle(xmppRecipientList.getDisplayName());
            } else if (contacts != null) {
                actionBar.setTitle(getTitle());
            }

            if (!isPopup) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(CustomizationUtil.getBackButtonIcon());
            }

            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            int[] colors = ContactIconGenerator.getToolbarColors(iconIds.second);
            if (toolbar != null) {
                if (Constants.isColoredToolbarEnabled) {
                    CustomizationUtil.updateToolbarColors(getActivity(), toolbar, Res.getColor(colors[0]),
                            Res.getColor(colors[1]), Res.getColor(colors[2]));
                } else {
                    CustomizationUtil.updateToolbarColors(getActivity(), toolbar, isPopup);
                }
            } else {
                if (Constants.isColoredToolbarEnabled) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(Res.getColor(colors[0])));
                    if (!isPopup && Utils.hasLollipop()) {
                        getActivity().getWindow().setStatusBarColor(Res.getColor(colors[1]));
                    }
                }
            }
        }
    }

    /**
     * Joins the contact names, skipping empty ones; names "Ann", "" and "Bo" give "Ann, Bo".
     */
    private String getTitle() {
        StringBuilder builder = new StringBuilder();
        for (Contact contact : contacts) {
            append(builder, contact.getName());
        }

        return builder.toString();
    }

    /**
     * The separator is added only when the builder already has text, so no leading comma appears
     * and an empty value adds nothing.
     */
    private void append(StringBuilder builder, String value) {
        if (Utils.isEmpty(value)) {
            return;
        }

        if (builder.length() > 0) {
            builder.append(", ");
        }

        builder.append(value);
    }

    /**
     * Sets up the text watcher that switches send, attach and voice buttons and the counter as
     * text changes, and a selection callback that hides the action bar while text is selected;
     * then it loads the draft and sets the starting button state.
     */
    private void prepareMessageInputBox() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher can fire while views are unbound, so it returns early instead of
                // touching null views.
                if (messageInput == null || charCounter == null || send == null) {
                    L.i("messageInput == null || charCounter == null || send == null");
                    return;
                }

                if (isPhone()) {
                    updateCharCounter(s, start);
                }

                boolean hasAttachment = attachmentManager != null && attachmentManager.hasAttachment();
                // Empty text: a phone thread with no attachment swaps send back to attach, a
                // thread with an attachment brings the voice button back, and send stays enabled
                // only with an attachment.
                if (Utils.isEmpty(s.toString())) {
                    if (!isPopup && !hasAttachment && send.getVisibility() != View.GONE && isPhone() &&
                            (animatorSet == null || !animatorSet.isRunning())) {
                        changeSendToAttachIcon();
                    }

                    if (!isPopup && hasAttachment && voice.getVisibility() != View.VISIBLE
                            && (voiceButtonSet == null || !voiceButtonSet.isRunning())) {
                        getShowVoiceAnimator().start();
                    }

                    send.setEnabled(hasAttachment);
                } else {
                    if (!isPopup && !hasAttachment && attach.getVisibility() != View.GONE
                            && (animatorSet == null || !animatorSet.isRunning())) {
                        changeAttachToSendIcon();
                    }

                    if (!isPopup && hasAttachment && voice.getVisibility() != View.GONE
                            && (voiceButtonSet == null || !voiceButtonSet.isRunning())) {
                        getHideVoiceAnimator().start();
                    }

                    send.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        // Hides the support action bar while the platform text selection mode is open and shows it
        // again afterwards; returning true from create is what lets the selection mode start.
        final android.view.ActionMode.Callback textSelectionCallbacks = new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            }
        };

        messageInput.addTextChangedListener(textWatcher);
        messageInput.setCustomSelectionActionModeCallback(textSelectionCallbacks);

        // The draft is loaded before the counter and button state are computed, so both reflect
        // the restored text and attachment.
        prepareDraft();

        updateCharCounter(messageInput.getText().toString(), 0);

        boolean isEmpty = Utils.isEmpty(messageInput.getText().toString());
        boolean hasAttachment = attachmentManager != null && attachmentManager.hasAttachment();

        send.setEnabled(!isEmpty || hasAttachment);
        // For example, an empty phone thread with no attachment shows attach and hides send, while
        // any draft text or an attachment shows send instead.
        if (isEmpty && !isPopup && !hasAttachment && isPhone()) {
            send.setVisibility(View.GONE);
            attach.setVisibility(View.VISIBLE);
        } else {
            send.setVisibility(View.VISIBLE);
            attach.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the lookup keys once and removes them from the arguments, so later resumes return
     * null.
     */
    private String[] getContactsLookupKeys() {
        String[] contactsLookupKeys = null;
        Bundle args = getArguments();
        if (args.containsKey(ARG_VCARD_ATTACH)) {
            contactsLookupKeys = args.getStringArray(ARG_VCARD_ATTACH);
            args.remove(ARG_VCARD_ATTACH);
        }
        return contactsLookupKeys;
    }

    /**
     * Shared text beats a stored SMS draft, which beats an MMS draft; the MMS draft is loaded into
     * the input and attachment manager by readDraftMms, so draftMessage stays null in that branch.
     */
    private void prepareDraft() {
        String shareText = getShareText();
        String smsDraft = getDraftMessage(getThreadId());
        boolean hasMmsDraft = getMmsDraftId() >= 0;

        String draftMessage = null;
        if (!TextUtils.isEmpty(shareText)) {
            draftMessage = shareText;
        } else if (!TextUtils.isEmpty(smsDraft)) {
            draftMessage = smsDraft;
        } else if (hasMmsDraft) {
            loadMmsDraft();
        }

        if (!TextUtils.isEmpty(draftMessage)) {
            messageInput.setText(Emoji.replaceEmoji(draftMessage, messageInput));
            messageInput.setSelection(draftMessage.length());

            // The voice button is hidden whenever the input starts with text.
            voice.setVisibility(View.GONE);
        }
    }

    /**
     * SmsMessage.calculateLength returns the part count at index 0 and the code units left in the
     * current part at index 2. In the usual 7-bit encoding, 20 characters leave 140 and the
     * counter hides; 200 characters need 2 parts of 153, leaving 106, shown as "106 / 2".
     */
    private void updateCharCounter(CharSequence text, int start) {
        if (getMessageType() == MessageTypes.SMS) {
            int[] lengthArr = SmsMessage.calculateLength(text, false);
            int smsRequired = lengthArr[0];
            int charsRemainingUntilNextSMS = lengthArr[2];

            // Past the part limit the text is cut back to the characters before the change start,
            // dropping the edit and anything after it; setText fires the watcher again with the
            // shorter text.
            if (smsRequired > Constants.MAX_SMS_PER_MESSAGE) {
                messageInput.setText(String.valueOf(text).substring(0, start));
                messageInput.setSelection(messageInput.getText().length());
            }

            // A single part with more than 10 units left hides the counter; at 10 or fewer it
            // shows just the remainder.
            if (smsRequired <= 1 && charsRemainingUntilNextSMS > 10) {
                charCounter.setVisibility(View.INVISIBLE);
            } else {
                charCounter.setVisibility(View.VISIBLE);
                if (smsRequired <= 1) {
                    charCounter.setText(String.valueOf(charsRemainingUntilNextSMS));
                } else {
                    charCounter.setText(charsRemainingUntilNextSMS + " / " + smsRequired);
                }
            }

            charCounter.setTextColor(Res.getColor(R.color.text_secondary));
        } else if (getMessageType() == MessageTypes.MMS || notEmptyGroupChatMms(text)) {
            charCounter.setText(Res.getString(R.string.mms));
            charCounter.setTextColor(Res.getColor(R.color.accent));
            charCounter.setVisibility(View.VISIBLE);
        } else {
            charCounter.setText(null);
            charCounter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A group chat without text or attachment returns false, so the MMS label appears only once
     * there is something to send.
     */
    private boolean notEmptyGroupChatMms(CharSequence text) {
        return getMessageType() == MessageTypes.MMS_GROUP_CHAT &&
                (!Utils.isEmpty(text.toString()) || hasAttachment());
    }

    /**
     * A null thread id gives "" rather than null; pre-KitKat phone threads read the device SMS
     * draft, everything else reads the internal draft table.
     */
    private String getDraftMessage(String threadId) {
        String draft;

        if (threadId == null) {
            draft = "";
        } else {
            boolean needDraftFromDeviceDatabase = MmsConfig.isBeforeKitkat() && isPhone();

            if (needDraftFromDeviceDatabase) {
                draft = getDraftMessageFromDeviceDatabase(Long.valueOf(threadId));
            } else {
                draft = getDraftMessageFromInternalDatabase(threadId);
            }
        }
        return draft;
    }

    /**
     * Queries the device store only when DraftCache reports a draft for the thread. A non-empty
     * body is deleted on a worker thread after reading, since the text now lives in the input and
     * saveDraft writes it back on exit.
     */
    private String getDraftMessageFromDeviceDatabase(long threadId) {
        String draft = null;

        L.d("DraftCache hasDraft %s", DraftCache.getInstance().hasDraft(threadId));
        if (DraftCache.getInstance().hasDraft(threadId)) {
            Uri threadUri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
            Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(
                    threadUri,
                    SMS_BODY_PROJECTION,
                    SMS_DRAFT_WHERE,
                    null,
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    draft = cursor.getString(0);
                    L.d("Draft body %s", draft);
                }
                cursor.close();
            }

            if (!TextUtils.isEmpty(draft)) {
                L.d("Draft body empty");
                asyncDelete(getActivity().getApplicationContext().getContentResolver(), threadUri, SMS_DRAFT_WHERE, null);
            }
        }

        return draft;
    }

    /**
     * Reads the text column of the first row matching thread id and account type; with no row the
     * draft stays null.
     */
    private String getDraftMessageFromInternalDatabase(String threadId) {
        String draft = null;
        Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(
                draftTable.getContentUri(),
                null,
                DRAFT_SELECTION,
                getDraftSelectionArgs(),
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                draft = cursor.getString(cursor.getColumnIndex("text"));
            }
            cursor.close();
        }

        // When the stored draft is empty, the cache is told this thread has no draft text.
        if (TextUtils.isEmpty(draft)) {
            LocalPhoneDraftCache.getInstance().setDraftState(threadId,
                    getAccountType().getValue(), draft);
        }

        return draft;
    }

    /**
     * Removes this thread's typing indicator first. Text-only drafts go to the device SMS store on
     * pre-KitKat phones or to the internal table otherwise, while a draft with an attachment
     * becomes an MMS slideshow draft.
     */
    public void saveDraft() {
        String threadId = getThreadId();
        final ContentResolver contentResolver = Utils.getApp().getContentResolver();

        if (threadId == null) {
            return;
        }

        if (MessagingContentHelper.hasUserIsTypingMessage(contentResolver,
                getAccountType().getValue(), threadId)) {
            MessagingContentHelper.removeUserIsTypingMessage(contentResolver,
                    getAccountType().getValue(), threadId);
        }

        if (messageInput != null) {
            String message = messageInput.getText().toString();
            boolean hasAttachment = attachmentManager != null && attachmentManager.hasAttachment();
            int type = getAccountType().getValue();

            if (!hasAttachment) {
                boolean needDraftToDeviceDatabase = MmsConfig.isBeforeKitkat() && isPhone();
                if (needDraftToDeviceDatabase) {
                    saveDraftToDeviceDatabase(Long.valueOf(threadId), message);
                } else {
                    saveDraftToInternalDatabase(threadId, type, message);
                }
            } else {
                // Only the default SMS app may write MMS drafts, so otherwise the attachment is
                // dropped unsaved; in both cases the attachment manager is cleared.
                if (MmsConfig.isSmsEnabled(getActivity())) {
                    SlideshowModel slideshow = attachmentManager.convertToSlideShow(message);
                    asyncSaveDraftMmsMessage(slideshow);
                    clearMessageInput();
                }
                attachmentManager.clear();
            }
        }
    }

    /**
     * Delegates to the worker-thread save with the application content resolver, so the write
     * doesn't depend on the activity still being around.
     */
    private void saveDraftToDeviceDatabase(long threadId, String message) {
        asyncSaveDraftSmsMessage(getActivity().getApplicationContext().getContentResolver(),
                threadId, message);
    }

    /**
     * Uses update keyed by thread and account type; the provider inserts the row when a thread has
     * no draft row yet.
     */
    private void saveDraftToInternalDatabase(String threadId, int type, String message) {
        LocalPhoneDraftCache.getInstance().setDraftState(threadId,
                getAccountType().getValue(), message);

        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("type", type);
        values.put("text", message);
        L.v("saveDraftToInternalDatabase values " + values);

        getActivity().getApplicationContext().getContentResolver().update(draftTable.getContentUri(),
                values, DRAFT_SELECTION, getDraftSelectionArgs());
    }

    /**
     * An empty message writes nothing, but the finally block still resets the saving flag. After
     * inserting the SMS draft it deletes any MMS draft of the same thread, so the thread doesn't
     * keep two drafts.
     */
    private void asyncSaveDraftSmsMessage(final ContentResolver contentResolver, final long threadId, final String message) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Utils.isEmpty(message)) {
                        return;
                    }

                    DraftCache.getInstance().setSavingDraft(true);
                    insertDraftSmsToDeviceDatabase(contentResolver, threadId, message);
                    asyncDeleteDraftMmsMessage(contentResolver, String.valueOf(threadId));
                } finally {
                    DraftCache.getInstance().setSavingDraft(false);
                }
            }
        });

        thread.start();
    }

    /**
     * Captures the activity on the calling thread, because getActivity may be null once the worker
     * runs. A draft is created only when draftMmsUri is null, and the opened part streams are
     * closed in the finally block whether or not creation succeeds.
     */
    private void asyncSaveDraftMmsMessage(final SlideshowModel slideshowModel) {
        final Activity activity = getActivity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (draftMmsUri == null) {
                    PduPersister persister = PduPersister.getPduPersister(activity);
                    SendReq sendReq = MessagesSender.makeSendReq(getPhoneNumbers(), null);

                    HashMap<android.net.Uri, InputStream> loadedFiles = null;
                    try {
                        loadedFiles = slideshowModel.openPartFiles(activity.getContentResolver());
                        draftMmsUri = sender.createDraftMmsMessage(persister, sendReq, slideshowModel,
                                null, activity, loadedFiles);
                    } finally {
                        if (loadedFiles != null) {
                            closePreOpenedFiles(loadedFiles);
                        }
                    }
                }
            }
        }, "ConversationFragment.asyncSaveDraftMmsMessage");

        thread.start();
    }

    /**
     * Close failures are ignored, so one bad stream doesn't stop the others from being closed.
     */
    public void closePreOpenedFiles(HashMap<Uri, InputStream> loadedFiles) {
        if (loadedFiles != null) {
            for (Iterator<Uri> iter = loadedFiles.keySet().iterator(); iter.hasNext(); ) {
                Uri uri = iter.next();
                InputStream is = loadedFiles.get(uri);
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Inserts a new SMS row of draft type in the given thread; nothing here deletes an older draft
     * first.
     */
    private void insertDraftSmsToDeviceDatabase(ContentResolver contentResolver, long threadId, String message) {
        final ContentValues values = new ContentValues();
        values.put(Telephony.Sms.THREAD_ID, threadId);
        values.put(Telephony.Sms.BODY, message);
        values.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.Sms.MESSAGE_TYPE_DRAFT);

        contentResolver.insert(Telephony.Sms.CONTENT_URI, values);
    }

    /**
     * Deletes the device MMS draft of the current thread and forgets its URI; with no known draft
     * URI it does nothing.
     */
    public void deleteDraftMmsIfNeeded() {
        if (draftMmsUri != null) {
            asyncDeleteDraftMmsMessage(Utils.getApp().getContentResolver(), getThreadId());
            draftMmsUri = null;
        }
    }

    private void asyncDeleteDraftMmsMessage(ContentResolver contentResolver, String threadId) {
        asyncDelete(contentResolver, Telephony.Mms.Draft.CONTENT_URI, "thread_id = ?",
                new String[]{TextUtils.isEmpty(threadId) ? " IS NULL" : String.valueOf(threadId)});
    }

    /**
     * Starts a new thread for each delete; the caller gets no result and can't wait for the delete
     * to finish.
     */
    private void asyncDelete(final ContentResolver contentResolver, final Uri uri,
                             final String selection, final String[] selectionArgs) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                contentResolver.delete(uri, selection, selectionArgs);
            }
        });
        thread.start();
    }

    /**
     * Only the default SMS app reads the device MMS draft, matching the rule for writing it.
     */
    private void loadMmsDraft() {
        if (MmsConfig.isSmsEnabled(getActivity())) {
            loadMmsDraftFromDeviceDatabase();
        }
    }

    /**
     * Returns -1 unless this is a non-popup SMS account of the default SMS app with an MMS draft
     * row for the thread; the thread id is concatenated straight into the selection.
     */
    private long getMmsDraftId() {
        long draftId = -1L;

        boolean needDraftFromDeviceDatabase = Accounts.isSmsAccount(getAccountType().getValue())
                && MmsConfig.isSmsEnabled(getActivity()) && !isPopup;

        if (needDraftFromDeviceDatabase) {
            String selection = "thread_id = " + getThreadId();

            Cursor cursor = SqliteWrapper.query(getActivity(), getActivity().getContentResolver(),
                    Telephony.Mms.Draft.CONTENT_URI, WorkingMessage.MMS_DRAFT_PROJECTION,
                    selection, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    draftId = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return draftId;
    }

    /**
     * Points draftMmsUri at the draft, builds its slideshow and hands it to readDraftMms; an
     * MmsException is only logged, leaving draftMmsUri set.
     */
    private void loadMmsDraftFromDeviceDatabase() {
        try {
            draftMmsUri = ContentUris.withAppendedId(Telephony.Mms.Draft.CONTENT_URI, getMmsDraftId());
            if (draftMmsUri != null) {
                SlideshowModel slideshowModel = SlideshowModel.createFromMessageUri(getActivity(), draftMmsUri);
                readDraftMms(slideshowModel);
            }
        } catch (MmsException e) {
            L.e(e);
        }
    }

    /**
     * Walks every slide in order, so text from a later slide replaces earlier text, and each media
     * part is handed to the matching attachment manager method; without an attachment manager
     * nothing is read.
     */
    public void readDraftMms(SlideshowModel slideshow) {
        if (slideshow != null && slideshow.size() > 0 && attachmentManager != null) {
            for (SlideModel slide : slideshow.mSlides) {
                if (slide.hasText()) {
                    String draftMessage = slide.getText().getText();
                    if (!TextUtils.isEmpty(draftMessage)) {
                        messageInput.setText(Emoji.replaceEmoji(draftMessage, messageInput));
                        messageInput.setSelection(draftMessage.length());
                    }
                }

                if (slide.hasImage()) {
                    attachmentManager.onImageAttached(slide.getImage().getUri());
                }

                if (slide.hasVideo()) {
                    attachmentManager.onVideoAttached(slide.getVideo().getUri());
                }

                if (slide.hasAudio()) {
                    attachmentManager.onAudioRecorded(slide.getAudio().getUri());
                }

                if (slide.hasVcard()) {
                    attachmentManager.onVCardAttached(slide.getVcard().getUri());
                }
            }
        }
    }

    /**
     * Reads the int from the arguments on each call and converts it back to the enum, so it is
     * valid from onCreate until the fragment is destroyed.
     */
    public AccountType getAccountType() {
        return AccountType.valueOf(getArguments().getInt(ARG_ACCOUNT_TYPE));
    }

    public boolean isChoosingDefaultMessage() {
        return isChoosingDefaultMessage;
    }

    private boolean isPhone() {
        return getAccountType() == AccountType.PHONE;
    }

    private String[] getDraftSelectionArgs() {
        return new String[]{String.valueOf(getThreadId()), String.valueOf(getAccountType().getValue())};
    }

    /**
     * Looks up the account that has the recipient as a participant, lower-casing the ids in the
     * English locale like getRecipientList does.
     */
    public Account getAccount() {
        if (account == null) {
            account = Accounts.getByParticipant(getActivity().getContentResolver(), getAccountType(),
                    getRecipientIds().toLowerCase(Locale.ENGLISH));
        }
        // VK contact rows are the friends only; anyone else is reached through the VK account
        if (account == null && getAccountType() == AccountType.VKONTAKTE) {
            account = AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.VKONTAKTE);
        }
        return account;
    }

    /**
     * Phone threads are MMS_GROUP_CHAT with more than one recipient, else MMS with an attachment,
     * else SMS; every other account type is XMPP. So two phone recipients give MMS_GROUP_CHAT even
     * without an attachment.
     */
    @MessageType
    public int getMessageType() {
        return getAccountType() == AccountType.PHONE
                ? hasMultipleRecipients() ? MessageTypes.MMS_GROUP_CHAT : hasAttachment()
                ? MessageTypes.MMS : MessageTypes.SMS : MessageTypes.XMPP;
    }

    /**
     * Uses getContactList, so a fragment created from a single phone number is never a group.
     */
    private boolean hasMultipleRecipients() {
        ContactList contacts = getContactList();
        return contacts != null && contacts.size() > 1;
    }

    private boolean hasAttachment() {
        return attachmentManager != null && attachmentManager.hasAttachment();
    }

    /**
     * Nothing is sent when text and attachment are both empty. MMS needs the default SMS app and
     * mobile data, and chat messages need an internet connection; each failed check returns early
     * with a dialog or toast.
     */
    @OnClick(R.id.send)
    public void sendMessage() {
        hasSentMessagesInCurrentSession = true;

        final String message = messageInput.getText().toString();
        boolean hasAttachment = attachmentManager != null && attachmentManager.hasAttachment();

        if (Utils.isEmpty(message) && !hasAttachment) {
            return;
        }

        int messageType = getMessageType();
        if ((messageType == MessageTypes.MMS || messageType == MessageTypes.MMS_GROUP_CHAT)
                && !MmsConfig.isSmsEnabled(getActivity())) {
            App.startAskDefaultSmsAppDialogActivity(getActivity());
            return;
        }

        if ((messageType == MessageTypes.MMS || messageType == MessageTypes.MMS_GROUP_CHAT)
           && !MmsSystemEventReceiver.getMobileDataEnabled(getActivity())) {
            Toasts.showLong(getString(R.string.toast_turn_on_mobile_data));
            return;
        }

        if (messageType == MessageTypes.XMPP && !Utils.hasInternetConnection()) {
            Toasts.showLong(R.string.xmpp_error_no_connection);
            return;
        }

        // The text sent may differ from the typed text because an invitation can be added;
        // getMessageBody strips it again when quoting or copying.
        String messageToSend = InvitationsStorage.getInstance()
                .addInvitationIfNeeded(message, getAccountType(), getThreadId());
        String[] addresses = null;
        // Only phone threads get addresses: recipient numbers with separators stripped, or the
        // numbers of the single-phone contacts; chat accounts pass null.
        if (isPhone()) {
            if (recipientList != null && !recipientList.isEmpty()) {
                addresses = new String[recipientList.size()];
                for (int i = 0; i < recipientList.size(); i++) {
                    Contact c = recipientList.get(i);
                    addresses[i] = PhoneNumberUtils.stripSeparators(c.getNumber());
                }
            } else if (contacts != null) {
                addresses = buildAddresses(contacts);
            }
        }

        // The current item count goes to the sender with the message, and the send animation then
        // clears the input when it ends.
        sender.sendMessage(getThreadId(), messageType, messageToSend,
                getAttachment(), isPopup, adapter.getItemCount(), addresses);
        onSendAnimations();
    }

    /**
     * Strips separators from each contact number, keeping the original order and count.
     */
    private String[] buildAddresses(ContactList contacts) {
        String[] contactsPhones = contacts.getNumbers();
        int size = contactsPhones.length;
        String[] addresses = new String[size];

        for (int i = 0; i < size; i++) {
            addresses[i] = PhoneNumberUtils.stripSeparators(contactsPhones[i]);
        }

        return addresses;
    }

    private Attachment getAttachment() {
        return attachmentManager != null ? attachmentManager.getAttachment() : null;
    }

    /**
     * Starts the platform speech recognizer; the first recognised phrase is appended in
     * onActivityResult.
     */
    @OnClick(R.id.voice)
    public void openVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getActivity().getPackageName());
        startActivityForResult(intent, VOICE_REQUEST_CODE);
    }

    /**
     * Toggling also swaps the RecyclerView adapter and the input buttons, so the chooser and the
     * conversation are never shown together.
     */
    @OnClick(R.id.default_message_chooser)
    public void switchDefaultMessageChooser() {
        isChoosingDefaultMessage = !isChoosingDefaultMessage;

        updateDefaultMessagesContentView();
    }

    private void updateDefaultMessagesContentView() {
        updateListAdapter();
        updateMessageInputViews();
    }

    /**
     * The divider is added only with the chooser adapter and removed when the conversation adapter
     * returns.
     */
    private void updateListAdapter() {
        if (isChoosingDefaultMessage) {
            recyclerView.setAdapter(defaultMessageChooserAdapter);

            recyclerView.addItemDecoration(defaultMessageChooserDivider);
        } else {
            recyclerView.setAdapter(adapter);

            recyclerView.removeItemDecoration(defaultMessageChooserDivider);
        }
    }

    /**
     * In SIMPLE mode the chooser button hides and the input buttons follow inputVisibility; in
     * POPUP mode the chooser stays visible, send follows inputVisibility, and attach and voice are
     * hidden.
     */
    private void updateMessageInputViews() {
        int inputVisibility = isChoosingDefaultMessage ? View.GONE : View.VISIBLE;

        if (defaultMessagesType == DefaultMessagesType.SIMPLE) {
            updateMessageInputViewsVisibility(View.GONE, getSendVisibility(inputVisibility),
                    getAttachVisibility(inputVisibility), inputVisibility);
        } else if (defaultMessagesType == DefaultMessagesType.POPUP) {
            updateMessageInputViewsVisibility(View.VISIBLE, inputVisibility, View.GONE, View.GONE);
        }
    }

    /**
     * The voice view is touched only when recognition is available, so a device without it keeps
     * the button hidden.
     */
    private void updateMessageInputViewsVisibility(int chooserValue, int sendValue, int attachValue,
                                                   int voiceValue) {
        defaultMessageChooser.setVisibility(chooserValue);
        send.setVisibility(sendValue);
        attach.setVisibility(attachValue);
        if (isRecognitionAvailable) {
            voice.setVisibility(voiceValue);
        }
    }

    /**
     * Phone threads hide send in favour of attach, and other accounts show send with no attach,
     * since they have no attachment manager.
     */
    private int getSendVisibility(int inputViewVisibility) {
        return getAccountType() == AccountType.PHONE ? View.GONE : inputViewVisibility;
    }

    private int getAttachVisibility(int inputViewVisibility) {
        return getAccountType() == AccountType.PHONE ? inputViewVisibility : View.GONE;
    }

    /**
     * Only a successful voice result with at least one phrase changes the input; the vCard result
     * only deletes temporary files, whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case VOICE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<String> resultList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (resultList != null && resultList.size() > 0) {
                        messageInput.append(resultList.get(0));
                    }
                }
                break;
            case IMPORT_VCARD_REQUEST_CODE:
                VCardManager.clearTempFiles();
                break;
        }
    }

    /**
     * Sets up search, call and close items; the search view starts expanded, is hidden in popup
     * mode, and routes text changes to onQueryTextChange.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_conversation, menu);
        menuSearch = menu.findItem(R.id.action_search);
        menuCall = menu.findItem(R.id.action_call);
        menuClose = menu.findItem(R.id.action_close);
        searchView = (SearchView) menuSearch.getActionView();
        searchView.setQueryHint(Res.getString(R.string.search_messages_hint));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        CustomizationUtil.updateMenuItems(menuSearch, menuCall, menuClose);
        CustomizationUtil.updateSearchView(searchView);

        if (isPopup) {
            menuSearch.setVisible(false);
        }

        MenuItemCompat.setOnActionExpandListener(menuSearch, this);
        // The close button saves the draft, clears notifications and unread state, and finishes
        // without a transition; the null check after finish covers the fragment losing its
        // activity in between.
        menuClose.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft();
                MessagingNotification.cancelMessagesNotifications(getActivity());
                clearUnreadEntriesAsync(Utils.getApp(), getThreadId(), getAccountType());
                getActivity().finish();
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * Refreshes call and close visibility from the current cursor, and re-expands search when a
     * filter was restored, cancelling the delayed message keyboard so only the search keyboard
     * opens.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menuCall != null && menuClose != null) {
            handleCallButton(adapter.getCursor());
        } else {
            L.d("menuCall == null || menuClose == null");
        }

        if (searchView != null && !TextUtils.isEmpty(savedFilter)) {
            menuSearch.expandActionView();
            Utils.cancelRunOnUiThread(showKeyboardRunnable);
        }
    }

    /**
     * Home behaves like back; call starts only for a number matching Patterns.PHONE, and the
     * method still returns super's result after starting the call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (id == R.id.action_call && contactPhoneNumber != null &&
                contactPhoneNumber.matches(Patterns.PHONE.toString())) {
            GATracker.trackCallFromMessages();
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse("tel:" + contactPhoneNumber));
            startActivity(callIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A restored filter is applied with setQuery once and then nulled, and the search keyboard
     * opens after the same delay used for the message keyboard, taking focus from the message
     * input.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        boolean isConsumed = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                if (!TextUtils.isEmpty(savedFilter)) {
                    searchView.onActionViewExpanded();
                    searchView.setQuery(savedFilter, true);
                    savedFilter = null;

                    showSearchKeyboardRunnable = new Runnable() {
                        @Override
                        public void run() {
                            messageInput.clearFocus();
                            searchView.requestFocus();
                            Utils.showKeyboard(searchView);
                        }
                    };
                    Utils.runOnUiThread(showSearchKeyboardRunnable, SHOW_KEYBOARD_DELAY);
                }
                CustomizationUtil.updateSearchViewBackButton((Toolbar) getActivity().findViewById(R.id.toolbar));
                isConsumed = true;
                break;
        }

        return isConsumed;
    }

    /**
     * Returning true lets the search item collapse normally.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * An empty query counts as null, and the loader restarts only on a real change: null to "hi"
     * restarts, "hi" to "hi" doesn't, and "hi" to "" restarts and makes the next scroll jump.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

        if ((filter != null || newFilter != null)
                && (filter == null || !filter.equals(newFilter))) {
            filter = newFilter;

            if (TextUtils.isEmpty(filter)) {
                smoothScrollToEnd = false;
            }

            getLoaderManager().restartLoader(Constants.LOADER_CONVERSATION, null, conversationLoaderCallback);
        }

        return true;
    }

    /**
     * Clearing the query on close goes through onQueryTextChange, so the unfiltered list is
     * reloaded.
     */
    @Override
    public boolean onClose() {
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, true);
        }
        return true;
    }

    /**
     * Throws NumberFormatException for a thread id that isn't numeric, so it is used only on phone
     * paths.
     */
    private synchronized long getThreadIdAsPhone() {
        return Long.valueOf(getThreadId());
    }

    private class ConversationLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * A null thread id yields a null loader. Phone threads query the telephony thread URI and
         * filter the body with an escaped LIKE; other accounts query the conversation table by
         * account type and chat id, sorted by date.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            L.d("onCreateLoader " + id);
            CursorLoader loader = null;

            switch (id) {
                case Constants.LOADER_CONVERSATION:
                    String threadId = getThreadId();

                    if (threadId == null) {
                        L.e("threadId < 0, onCreateLoader returns null");
                    } else {
                        String selection = null;
                        AccountType accountType = getAccountType();

                        if (accountType == AccountType.PHONE) {
                            if (!TextUtils.isEmpty(filter)) {
                                selection = Telephony.Sms.BODY + " NOT NULL AND " +
                                        Telephony.Sms.BODY + " LIKE " + DatabaseUtils.sqlEscapeString("%" + filter + "%");
                            }

                            loader = new CursorLoader(getActivity(),
                                    ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, Long.valueOf(threadId)),
                                    ConversationQuery.PROJECTION,
                                    selection,
                                    null,
                                    null);
                        } else {
                            selection = "account_type = ? AND chat_original_id = ?";

                            String[] selectionArgs = new String[]
                                    { String.valueOf(accountType.getValue()), threadId };

                            if (!TextUtils.isEmpty(filter)) {
                                selection += " AND body LIKE " + DatabaseUtils.sqlEscapeString("%" + filter + "%");
                            }
                            loader = new CursorLoader(getActivity(),
                                    new ConversationTable().CONTENT_URI,
                                    ConversationTable.PROJECTION,
                                    selection,
                                    selectionArgs,
                                    "date ASC");
                        }
                        // Throttling limits reloads to one per 200 ms when the provider reports
                        // many changes in a row.
                        loader.setUpdateThrottle(200L);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Loader with id " + id + " isn't defined.");
            }
            return loader;
        }

        /**
         * For XMPP-style accounts a newer thread id in the database restarts the loader instead of
         * showing this cursor.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            L.d("onLoadFinished " + loader.getId());
            switch (loader.getId()) {
                case Constants.LOADER_CONVERSATION:
                    if (!handleXmppCallback()) {
                        swapCursor(cursor);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Loader with id " + loader.getId() + " isn't defined.");
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            L.d("onLoaderReset " + loader.getId());
            switch (loader.getId()) {
                case Constants.LOADER_CONVERSATION:
                    if (!handleXmppCallback()) {
                        changeCursor(null);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Loader with id " + loader.getId() + " isn't defined.");
            }
        }

        /**
         * Returns true when it switched to a newer thread id and restarted the loader, telling the
         * caller to skip this cursor.
         */
        private boolean handleXmppCallback() {
            boolean noValidNewThread = true;

            if (isXmpp(getAccountType())) {
                ContentResolver contentResolver =
                        getActivity().getApplicationContext().getContentResolver();

                String threadFromDatabase =
                        MessagingContentHelper.getXmppThread(contentResolver,
                                getAccountType().getValue(), getRecipientIds());
                L.v("handleXmppCallback " + threadFromDatabase);

                if (validNewThread(threadFromDatabase)) {
                    setThreadId(threadFromDatabase);
                    getLoaderManager().restartLoader(Constants.LOADER_CONVERSATION, null, this);
                    noValidNewThread = false;
                }
            }

            return !noValidNewThread;
        }

        /**
         * A new thread counts only when it is non-empty and differs from the current one, so
         * restarting can't loop on the same id.
         */
        private boolean validNewThread(String threadFromDatabase) {
            return !Utils.isEmpty(threadFromDatabase) && !getThreadId().equals(threadFromDatabase);
        }

        private boolean isXmpp(AccountType accountType) {
            return accountType == AccountType.FACEBOOK ||
                    accountType == AccountType.GOOGLE_TALK ||
                    accountType == AccountType.XMPP;
        }
    }

    public synchronized String getThreadId() {
        return threadId;
    }

    private synchronized void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * A negative phone thread id means the thread doesn't exist yet; when all numbers can be
     * called, the platform gets or creates one for the set of numbers and the id is written into
     * the arguments too.
     */
    private void ensureThreadId() {
        if (isPhone()) {
            if (getThreadIdAsPhone() < 0 && canContactsBeCalled()) {
                long id = Telephony.Threads.getOrCreateThreadId(getActivity(),
                        getSetFromArray(getContactList().getNumbers()));
                setThreadId(String.valueOf(id));
                getArguments().putString(ARG_THREAD_ID, String.valueOf(id));
            }
        }
    }

    /**
     * Duplicates collapse, so the same number listed twice counts as one participant.
     */
    public <T> Set<T> getSetFromArray(T[] array) {
        return new HashSet<T>(Arrays.asList(array));
    }

    /**
     * Returns the GIF once and removes it from the arguments, so onResume attaches it only the
     * first time.
     */
    private GiphyItem getGif() {
        GiphyItem gif = null;

        Bundle args = getArguments();
        if (args.containsKey(ARG_SELECTED_GIF)) {
            gif = (GiphyItem)args.get(ARG_SELECTED_GIF);
            args.remove(ARG_SELECTED_GIF);
        }

        return gif;
    }

    private boolean hasRecipientIds() {
        return getArguments().containsKey(ARG_RECIPIENT_IDS);
    }

    public String getRecipientIds() {
        return getArguments().getString(ARG_RECIPIENT_IDS);
    }

    /**
     * Returns null when absent; any non-empty share text makes back finish the activity.
     */
    private String getShareText() {
        return getArguments().containsKey(ARG_SHARE_TEXT) ?
                getArguments().getString(ARG_SHARE_TEXT) : null;
    }

    private boolean needPrepareActionBarOnStart() {
        return getArguments().getBoolean(ARG_NEED_PREPARE_ACTION_BAR_ON_START, true);
    }

    /**
     * Defaults to HIDDEN, so a missing argument opens neither keyboard nor emoji popup.
     */
    private int getKeyboardState() {
        return getArguments().getInt(ARG_KEYBOARD_STATE, KeyboardState.HIDDEN.value);
    }

    private boolean isCameFromContacts() {
        return getArguments().getBoolean(ARG_CAME_FROM_CONTACTS);
    }

    /**
     * A changed row count during action mode ends the selection and clears pending positions,
     * since the selected positions no longer match the rows.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor != null) {
            if (previousCursorCount > 0 && previousCursorCount != cursor.getCount() && actionMode != null) {
                actionMode.finish();
                pendingMessagesPositions.clear();
            }

            previousCursorCount = cursor.getCount();
        }

        // countBeforeSearch holds the unfiltered count; a delete uses it to tell whether "all shown"
        // really means all messages.
        if (TextUtils.isEmpty(filter)) {
            countBeforeSearch = cursor == null ? 0 : cursor.getCount();
        }

        handleCallButton(cursor);
        adapter.swapCursor(cursor);
    }

    public void changeCursor(Cursor cursor) {
        handleCallButton(cursor);
        adapter.changeCursor(cursor);
    }

    /**
     * Shows close in popup mode, and for phone threads derives the phone number, updates call
     * availability, and hides the input row when the contacts can't be called.
     */
    private void handleCallButton(Cursor cursor) {
        if (isPopup && menuClose != null) {
            menuClose.setVisible(true);
        }

        if (!isPhone()) {
            return;
        }

        // Takes the address of the first row when no number was passed, so a fragment opened by
        // thread id still gets a number for calls and contact lookups.
        if (Utils.isEmpty(contactPhoneNumber) && cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            contactPhoneNumber = cursor.getString(Projections.Conversation.SMS_ADDRESS);
        }

        // Falls back to the recipient list so canContactsBeCalled and the title have contacts to
        // work with.
        if (Utils.isEmpty(contactPhoneNumber) &&
                recipientList != null && !recipientList.isEmpty()) {
            contacts = recipientList;
        }

        if (menuCall != null && !isPopup) {
            canBeCalled = canContactsBeCalled();
            // The call item appears only for a single recipient whose number can be called.
            menuCall.setVisible(canBeCalled && !hasMultipleRecipients());
        }

        if (messageAndSmileys != null && divider != null && getAccountType() == AccountType.PHONE) {
            int visibility = canBeCalled ? View.VISIBLE : View.GONE;
            messageAndSmileys.setVisibility(visibility);
            divider.setVisibility(visibility);
        }
    }

    /**
     * Ignored in popup mode. A single phone recipient opens its contact card or offers to add it,
     * a group uses the tapped message's own author, and chat accounts open the contact screen.
     */
    @Override
    public void onMessageIconClicked(int position, View anchor) {
        if (isPopup) {
            return;
        }

        if (isPhone() && recipientList != null) {
            if (recipientList.size() == 1 && !Utils.isEmpty(contactPhoneNumber)) {
                if (!ContactUtils.showContactInfoIfExists
                        (getActivity(), anchor, contactPhoneNumber)) {
                    Dialogs.show(Dialogs.OfferAddContact.get(
                            contactPhoneNumber, iconIds.second), getFragmentManager(), null);
                }
            }

            if (recipientList.size() > 1) {
                String address = adapter.getMessageAddress(position);
                Pair<Uri, Integer> iconIds = adapter.getMessageAuthorIconIds(position);

                if (!ContactUtils.showContactInfoIfExists(getActivity(), anchor, address)) {
                    Dialogs.show(Dialogs.OfferAddContact.get(address, iconIds.second),
                            getFragmentManager(), null);
                }
            }
        } else {
            int accountType = getAccountType().getValue();
            String originalId = getRecipientIds();

            XmppContact xmppContact = XmppContact.get(accountType, originalId);
            if (xmppContact != null) {
                Fragments.replace(getFragmentManager(), R.id.fragment,
                        ContactFragment.newInstance(xmppContact, true),
                        null, R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right, true);
            }
        }
    }

    @Override
    public void onMessageClicked(int position) {
    }

    /**
     * Long click opens action mode only when it isn't already active and not in a popup.
     */
    @Override
    public void onMessageLongClicked(int position) {
        if (actionMode == null && !isPopup) {
            startActionMode();
        }
    }

    /**
     * Ends action mode when nothing is selected. Quote and copy are offered only for a single
     * selection, and for phone threads only when that row is an incoming or outgoing SMS.
     */
    @Override
    public void onMessageSelected(int position) {
        if (actionMode == null) {
            return;
        }

        List<Integer> selectedPositions = adapter.getSelectedPositions();

        if (selectedPositions.size() <= 0) {
            actionMode.finish();
            return;
        }

        if (adapter.getItemCount() <= 0) {
            return;
        }

        boolean isQuoteCopyAvailable = false;
        if (selectedPositions.size() == 1) {
            isQuoteCopyAvailable = true;

            if (isPhone()) {
                int type = adapter.getItemViewType(selectedPositions.size() == 1 ? selectedPositions.get(0) : position);
                if (type == ConversationAdapter.TYPE_INCOMING_SMS || type == ConversationAdapter.TYPE_OUTGOING_SMS) {
                    isQuoteCopyAvailable = true;
                } else {
                    isQuoteCopyAvailable = false;
                }
            }
        }

        updateActionModeMenu(isQuoteCopyAvailable);
    }

    /**
     * Enables selection in the adapter before the mode starts, so the first selection callback
     * sees it on.
     */
    private void startActionMode() {
        adapter.setActionModeEnabled(true);
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mode.getMenuInflater().inflate(R.menu.menu_conversation_contextual, menu);

        return true;
    }

    /**
     * Colours the action mode bar from the contact icon or the custom primary colour; returning
     * false reports the menu as unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        ActionBarContextView actionModeBar = (ActionBarContextView) getActivity().findViewById(R.id.action_mode_bar);
        if (actionModeBar == null) {
            if (Utils.hasLollipop()) {
                getActivity().getWindow().setStatusBarColor(Res.getColor(R.color.primary_dark));
            }
        } else {
            if (Constants.isColoredToolbarEnabled) {
                int[] colors = ContactIconGenerator.getToolbarColors(iconIds.second);
                actionModeBar.setBackgroundColor(Res.getColor(colors[0]));
            } else {
                actionModeBar.setBackgroundColor(Prefs.getCustomPrimaryColor());
                CustomizationUtil.updateActionModeTextColor(actionModeBar);
            }
        }

        return false;
    }

    /**
     * Delete is blocked on phone threads unless this is the default SMS app; otherwise the delete
     * loader restarts with a fresh callback, and action mode ends in both cases.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean isConsumed = true;

        switch (item.getItemId()) {
            case R.id.action_mode_quote:
                quoteSelectedMessage();
                break;
            case R.id.action_mode_copy:
                copySelectedMessage();
                break;
            case R.id.action_mode_delete:
                if (isPhone() && !MmsConfig.isSmsEnabled(getActivity())) {
                    Dialogs.show(Dialogs.CannotDeleteMessage.get(), getFragmentManager(), null);
                } else {
                    pendingMessagesPositions.clear();
                    getLoaderManager().restartLoader(Constants.LOADER_DELETE_MESSAGES, null,
                            new DeleteMessagesLoaderCallback());
                }
                mode.finish();
                break;
            default:
                isConsumed = false;
        }

        return isConsumed;
    }

    /**
     * Clears actionMode first so callbacks during teardown see no active mode, then restores the
     * action bar and the contact status bar colour.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        adapter.setActionModeEnabled(false);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        if (Constants.isColoredToolbarEnabled && !isPopup && Utils.hasLollipop()) {
            int[] colors = ContactIconGenerator.getToolbarColors(iconIds.second);
            getActivity().getWindow().setStatusBarColor(Res.getColor(colors[1]));
        }
    }

    /**
     * Quote also needs canBeCalled, so a thread whose input row is hidden can't receive quoted
     * text.
     */
    private void updateActionModeMenu(boolean isQuoteCopyAvailable) {
        if (actionMode != null) {
            actionMode.getMenu().findItem(R.id.action_mode_quote).setVisible(isQuoteCopyAvailable && canBeCalled);
            actionMode.getMenu().findItem(R.id.action_mode_copy).setVisible(isQuoteCopyAvailable);
        }
    }

    /**
     * Appends the body in double quotes plus a space to the current text: "ok " and body hi give
     * ok "hi" followed by a space, with the cursor at the end.
     */
    private void quoteSelectedMessage() {
        if (actionMode != null && adapter != null) {
            List<Integer> selected = adapter.getSelectedPositions();
            if (selected.size() == 1) {
                String quote = messageInput.getText() + "\"" +
                        getMessageBody(selected.get(0)) + "\" ";
                messageInput.setText(quote);
                messageInput.setSelection(quote.length());
            }
            actionMode.finish();
        }
    }

    private void copySelectedMessage() {
        if (actionMode != null && adapter != null) {
            List<Integer> selected = adapter.getSelectedPositions();
            if (selected.size() == 1) {
                Utils.copyToClipboard(getActivity(),
                        Res.getString(R.string.label_message), getMessageBody(selected.get(0)));
            }
            actionMode.finish();
        }
    }

    /**
     * Out-of-range positions give ""; otherwise column 1 of the row is read with any invitation
     * removed.
     */
    private String getMessageBody(int position) {
        String body = "";

        if (position >= 0 && position < adapter.getItemCount()) {
            Cursor c = (Cursor) adapter.getItem(position);
            body = InvitationsStorage.getInstance().removeInvitation(c.getString(1));
        }

        return body;
    }

    /**
     * Phone deletes need the default SMS app; delete-all removes the thread's SMS, MMS and thread
     * row, while single deletes send each id to both the SMS and the MMS URI. Chat accounts delete
     * the listed ids through XmppContact.
     */
    private void deleteMessages(Context context, String threadId, boolean deleteAll, List<Long> messages) {
        if (isPhone()) {
            if (MmsConfig.isSmsEnabled(context)) {
                if (deleteAll) {
                    String[] selectionArgs = new String[] {threadId};

                    context.getContentResolver().delete(Telephony.Sms.CONTENT_URI,
                            Telephony.Sms.THREAD_ID + " = ?", selectionArgs);
                    context.getContentResolver().delete(Telephony.Mms.CONTENT_URI,
                            Telephony.Mms.THREAD_ID + " = ?", selectionArgs);
                    context.getContentResolver().delete(Telephony.Threads.CONTENT_URI,
                            BaseColumns._ID + " = ?", selectionArgs);
                } else {
                    for (long messageId : messages) {
                        Uri deleteUri = Telephony.Sms.CONTENT_URI.buildUpon()
                                .appendPath(String.valueOf(messageId)).build();
                        context.getContentResolver().delete(deleteUri, null, null);

                        deleteUri = Telephony.Mms.CONTENT_URI.buildUpon()
                                .appendPath(String.valueOf(messageId)).build();
                        context.getContentResolver().delete(deleteUri, null, null);
                    }
                }
            }
        } else {
            if (!messages.isEmpty()) {
                XmppContact.deleteMessages(threadId, messages);
            }
        }
    }

    /**
     * Shows the progress dialog when the loader starts and dismisses it when it finishes; a
     * non-null dialog at recreation tells onCreateView to reattach this loader.
     */
    private class DeleteMessagesLoaderCallback implements LoaderManager.LoaderCallbacks<Boolean> {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            L.d("onCreateLoader " + id);

            switch (id) {
                case Constants.LOADER_DELETE_MESSAGES:
                    DialogFragment indeterminateProgress = getDeleteDialog(true);
                    if (!indeterminateProgress.isAdded()) {
                        Dialogs.show(indeterminateProgress, getChildFragmentManager(),
                                Dialogs.IndeterminateProgress.class.getSimpleName());
                    }

                    // onStartLoading calls forceLoad, otherwise the AsyncTaskLoader would never
                    // run loadInBackground.
                    return new AsyncTaskLoader<Boolean>(getActivity()) {
                        @Override
                        protected void onStartLoading() {
                            super.onStartLoading();
                            forceLoad();
                        }

                        @Override
                        public Boolean loadInBackground() {
                            boolean noMessagesLeft = false;
                            List<Long> selected = adapter.getSelectedIds();
                            // With 5 rows shown and all 5 selected, deleteAll is true; under a
                            // search it stays true only if countBeforeSearch is also 5.
                            if (selected.size() > 0) {
                                int current = adapter.getItemCount();
                                // When all shown rows are selected under a search, it counts as
                                // delete-all only if the filter hid nothing, checked against
                                // countBeforeSearch.
                                boolean deleteAll = current == selected.size();
                                if (!TextUtils.isEmpty(filter) && deleteAll) {
                                    deleteAll = countBeforeSearch == current;
                                }

                                deleteMessages(getActivity(), getThreadId(), deleteAll,
                                        adapter.getSelectedIds());
                                noMessagesLeft = deleteAll;
                            }
                            return noMessagesLeft;
                        }
                    };
                default:
                    throw new IllegalArgumentException("Loader with id " + id + " isn't defined.");
            }
        }

        /**
         * Posts to the UI thread to dismiss the dialog and end action mode, and pops the fragment
         * when the delete emptied the thread.
         */
        @Override
        public void onLoadFinished(Loader<Boolean> loader, final Boolean noMessagesLeft) {
            L.d("onLoadFinished " + loader.getId());
            switch (loader.getId()) {
                case Constants.LOADER_DELETE_MESSAGES:
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final DialogFragment indeterminateProgress = getDeleteDialog(false);
                            if (indeterminateProgress != null) {
                                Dialogs.dismiss(indeterminateProgress);
                            }

                            if (actionMode != null) {
                                actionMode.finish();
                            }

                            if (noMessagesLeft) {
                                Fragments.popBackStack(getFragmentManager());
                            }
                        }
                    });

                    break;
                default:
                    throw new IllegalArgumentException("Loader with id " + loader.getId() + " isn't defined.");
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
            L.d("onLoaderReset " + loader.getId());
            switch (loader.getId()) {
                case Constants.LOADER_DELETE_MESSAGES:
                    break;
                default:
                    throw new IllegalArgumentException("Loader with id " + loader.getId() + " isn't defined.");
            }
        }
    }

    /**
     * Returns the numbers of whichever list getContactList picks, used as MMS draft recipients.
     */
    public String[] getPhoneNumbers() {
        return getContactList().getNumbers();
    }

    private static class MmsMessageHandler extends Handler {
        private final WeakReference<FragmentActivity> activity;
        private final WeakReference<ConversationFragment> fragment;
        private final boolean isPopup;

        public MmsMessageHandler(FragmentActivity activity, ConversationFragment fragment, boolean isPopup) {
            this.activity = new WeakReference<FragmentActivity>(activity);
            this.fragment = new WeakReference<ConversationFragment>(fragment);
            this.isPopup = isPopup;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages without an MmsMessageItem are ignored before any what code is checked.
            MmsMessageItem msgItem = (MmsMessageItem) msg.obj;
            if (msgItem == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    L.v("MmsMessageListItem.MSG_LIST_EDIT");
                    break;

                case 3:
                    L.v("MmsMessageListItem.MSG_LIST_DETAILS");
                    break;

                case MmsMessageListItem.MSG_LIST_PLAY:
                    L.v("msgItem.mAttachmentType = " + msgItem.mAttachmentType);

                    // Returns when the weak references were cleared, so a late message after the
                    // screen is gone does nothing.
                    FragmentActivity act = activity.get();
                    ConversationFragment fr = fragment.get();

                    if (act == null || fr == null) {
                        return;
                    }

                    switch (msgItem.mAttachmentType) {
                        case MmsMessageItem.ATTACHMENT_TYPE_IMAGE:
                        case MmsMessageItem.ATTACHMENT_TYPE_VIDEO:
                        case MmsMessageItem.ATTACHMENT_TYPE_AUDIO:
                        case MmsMessageItem.ATTACHMENT_TYPE_SLIDESHOW:
                        case MmsMessageItem.ATTACHMENT_TYPE_VCARD:
                            // Only the first slide is examined: video opens the slideshow viewer,
                            // and otherwise an image opens the image fragment outside popups.
                            SlideModel model = msgItem.mSlideshow.get(0);
                            if (model.hasVideo()) {
                                MessageUtils.viewSimpleSlideshow(act, msgItem.mSlideshow);
                                break;
                            }

                            if (model.hasImage() && !isPopup) {
                                Fragments.replace(act.getSupportFragmentManager(), R.id.fragment,
                                        ViewImageFragment.newInstance(model.getImage().getUri()),
                                        null, R.anim.slide_in_right, R.anim.slide_out_left,
                                        R.anim.slide_in_left, R.anim.slide_out_right, true);
                            }
                            break;
                        default:
                            L.w("Unknown message: " + msg.what);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Only one account type sends a read mark to the server, and only when both an account and a
     * thread id are known.
     */
    private void markChatRead() {
        if (getAccountType() == AccountType.VKONTAKTE) {
            Account account = getAccount();
            String threadId = getThreadId();

            if (account != null && threadId != null) {
                Connections.sendMarkAsRead(account, threadId);
            }
        }
    }

    /**
     * Captures the resolver at construction and runs the unread clearing off the UI thread.
     */
    private static class ClearUnreadEntries extends Thread {
        private final ContentResolver contentResolver;
        private final int accountType;
        private final String threadId;

        private ClearUnreadEntries(Context context, AccountType accountType, String threadId) {
            this.contentResolver = context.getContentResolver();
            this.accountType = accountType.getValue();
            this.threadId = threadId;
        }

        @Override
        public void run() {
            // Pre-KitKat SMS accounts set read and seen on unread incoming SMS and MMS rows
            // directly; everything else marks the conversation read, updates the unread cache and
            // deletes unread-thread entries.
            if (Accounts.isSmsAccount(accountType) && MmsConfig.isBeforeKitkat()) {
                ContentValues values = new ContentValues();
                values.put("read", 1);
                values.put("seen", 1);

                Utils.getApp().getContentResolver().update(Telephony.Sms.CONTENT_URI, values, SMS_READ_SELECTION, new String[]{threadId});
                Utils.getApp().getContentResolver().update(Telephony.Mms.CONTENT_URI, values, MMS_READ_SELECTION, new String[]{threadId});
            } else {
                MessagingContentHelper.setConversationMessagesState(contentResolver, accountType, threadId, true);
                LocalPhoneUnreadCache.getInstance().setUnreadState(threadId, accountType, false);

                UnreadThreadsTable unreadThreadsTable = new UnreadThreadsTable();
                if (unreadThreadsTable.entriesExist(Utils.getApp().getContentResolver(), threadId, accountType)) {
                    unreadThreadsTable.deleteEntries(Utils.getApp().getContentResolver(), threadId, accountType);
                }
            }
        }
    }

    public void clearUnreadEntriesAsync(Context context, String threadId, AccountType accountType) {
        new ClearUnreadEntries(context, accountType, threadId).start();
    }

    /**
     * Every number must be callable; one failing number makes the result false, and an empty list
     * gives true.
     */
    private boolean canContactsBeCalled() {
        boolean canBeCalled = true;
        for (String contactPhone : getContactList().getNumbers()) {
            canBeCalled &= ContactUtils.canBeCalled(contactPhone);
        }
        return canBeCalled;
    }

    /**
     * Presence of the recipient ids argument, not its value, decides which list is used.
     */
    private ContactList getContactList() {
        return hasRecipientIds() ? recipientList : contacts;
    }

    /**
     * Clears the input and deletes the stored draft in the same store saveDraft would use,
     * updating the matching draft cache.
     */
    public void clearMessageInput() {
        messageInput.getText().clear();

        boolean needDraftFromDeviceDatabase = MmsConfig.isBeforeKitkat() && isPhone();
        if (needDraftFromDeviceDatabase) {
            long threadId = Long.valueOf(getThreadId());
            asyncDelete(getActivity().getApplicationContext().getContentResolver(),
                    ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
                    SMS_DRAFT_WHERE, null);
            DraftCache.getInstance().setDraftState(threadId, false);
        } else {
            asyncDelete(getActivity().getApplicationContext().getContentResolver(),
                    draftTable.getContentUri(), DRAFT_SELECTION, getDraftSelectionArgs());
            LocalPhoneDraftCache.getInstance().setDraftState(getThreadId(),
                    getAccountType().getValue(), null);
        }
    }

    /**
     * An open panel is hidden; an open emoji popup is closed first and the panel opens 200 ms
     * later so the two don't overlap.
     */
    @OnClick(R.id.attach)
    public void addAttachment() {
        if (!isPopup) {
            if (attachmentManager.isShowing()) {
                attachmentManager.animateHide();
            } else if (chatActivityEnterView.isEmojiPopupShowing()) {
                chatActivityEnterView.hideEmojiPopup();
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        attachmentManager.show(true);
                    }
                }, 200);
            } else {
                attachmentManager.show(true);
            }
        }
    }

    /**
     * Turns attach into send, recomputes the counter since an attachment can change the message
     * type, and enables send.
     */
    @Override
    public void onAttachmentAdded() {
        if (attach != null) {
            if (attach.getVisibility() != View.GONE) {
                changeAttachToSendIcon();
            }
        }

        if (messageInput != null) {
            updateCharCounter(messageInput.getText(), 0);
            send.setEnabled(true);
        }
    }

    /**
     * Send turns back into attach only when the input is also empty; the device MMS draft is
     * deleted because the attachment it held is gone.
     */
    @Override
    public void onAttachmentRemoved() {
        if (send != null) {
            if (send.getVisibility() != View.GONE && TextUtils.isEmpty(messageInput.getText())) {
                changeSendToAttachIcon();
            }
        }

        updateCharCounter(messageInput.getText(), 0);
        send.setEnabled(!TextUtils.isEmpty(messageInput.getText()) || attachmentManager.hasAttachment());
        deleteDraftMmsIfNeeded();
    }

    /**
     * Forgets the draft URI so the next save creates a new draft for the new attachment.
     */
    @Override
    public void onAttachmentReplaced() {
        if (draftMmsUri != null) {
            draftMmsUri = null;
        }
    }

    /**
     * Posts to the UI thread, so it can be called from a worker thread such as a sender callback.
     */
    public void clearAttachment() {
        if (attachmentManager != null) {
            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    attachmentManager.clear();
                    changeSendToAttachIcon();
                }
            });
        }
    }

    /**
     * Puts the chosen text in the input, leaves chooser mode, then sends as if the user had
     * pressed send.
     */
    @Override
    public void onDefaultMessageClick(String message, int index) {
        messageInput.setText(message);
        switchDefaultMessageChooser();
        sendMessage();
    }

    @Override
    public void onDefaultMessageEditClick(int index) {
    }

    /**
     * Appends the contact text in quotes to the input, removes the argument so it is used once,
     * hides the panel and runs the attachment-added path to turn on send.
     */
    private void insertContactInfo() {
        Bundle args = getArguments();
        if (args.containsKey(ARG_CONTACT_INFO_TO_ATTACH)) {
            String contactInfo = args.getString(ARG_CONTACT_INFO_TO_ATTACH);

            if (!TextUtils.isEmpty(contactInfo)) {
                String message = messageInput.getText().toString();
                String messageWithInfo = message + "\"" + contactInfo + "\"";
                messageInput.setText(messageWithInfo);
                messageInput.setSelection(messageWithInfo.length());
            }

            args.remove(ARG_CONTACT_INFO_TO_ATTACH);
            attachmentManager.hide();
            onAttachmentAdded();
        }
    }

    public interface MessageTypes {
        int SMS = 101;
        int MMS = 201;
        int MMS_GROUP_CHAT = 202;
        int XMPP = 301;
    }

    @IntDef(value = {
        MessageTypes.SMS, MessageTypes.MMS, MessageTypes.MMS_GROUP_CHAT, MessageTypes.XMPP
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {}

    /**
     * Pops in the emoji, visible send or attach, chooser (in popup) and voice buttons together
     * after the rise delay; without voice input or in a popup the voice button is hidden instead.
     */
    private void onCreateAnimations() {
        AnimatorSet animatorSet = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();
        smiles.setScaleX(0);
        smiles.setScaleY(0);
        animators.add(Animators.scale(smiles, 0.0f, 1.0f,
                Res.getInt(R.integer.send_rise_duration),
                new OvershootInterpolator(3.5f), null));
        if (send.getVisibility() != View.GONE) {
            send.setScaleX(0);
            send.setScaleY(0);
            animators.add(Animators.scale(send, 0.0f, 1.0f,
                    Res.getInt(R.integer.send_rise_duration),
                    new OvershootInterpolator(3.5f), null));
        }

        if (attach.getVisibility() != View.GONE) {
            attach.setScaleX(0);
            attach.setScaleY(0);
            animators.add(Animators.scale(attach, 0.0f, 1.0f,
                    Res.getInt(R.integer.send_rise_duration),
                    new OvershootInterpolator(3.5f), null));
        }

        if (isPopup) {
            defaultMessageChooser.setScaleX(0);
            defaultMessageChooser.setScaleY(0);
            animators.add(Animators.scale(defaultMessageChooser, 0.0f, 1.0f,
                    Res.getInt(R.integer.send_rise_duration),
                    new OvershootInterpolator(3.5f), null));
        }

        if (isRecognitionAvailable && !isPopup) {
            voice.setScaleX(0);
            voice.setScaleY(0);
            animators.add(Animators.scale(voice, 0.0f, 1.0f,
                    Res.getInt(R.integer.send_rise_duration),
                    new OvershootInterpolator(3.5f), null));
        } else {
            voice.setVisibility(View.GONE);
        }

        animatorSet.playTogether(animators);
        animatorSet.setStartDelay(Res.getInt(R.integer.send_rise_delay));
        animatorSet.start();
    }

    /**
     * When the fly animation ends the send button is put back in place and the input cleared; a
     * normal end pops the button in again, while a cancel restores full scale at once.
     */
    private void onSendAnimations() {
        animatorSet = Animators.flySend(send, new AnimatorListenerAdapter() {
            boolean isCanceled = false;
            @Override
            public void onAnimationCancel(Animator animation) {
                isCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (send != null && messageInput != null) {
                    send.setRotation(0f);
                    send.setTranslationX(0);
                    send.setTranslationY(0);
                    messageInput.setText(null);
                    if (!isCanceled) {
                        send.setScaleX(0);
                        send.setScaleY(0);
                        AnimatorSet scale = Animators.scale(send, 0.0f, 1.0f,
                                Res.getInt(R.integer.send_rise_duration),
                                new OvershootInterpolator(3.5f), null);
                        scale.setStartDelay(Res.getInt(R.integer.send_rise_delay));
                        scale.start();
                    } else {
                        send.setScaleX(1.0f);
                        send.setScaleY(1.0f);
                    }
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Shrinks send, then in its end listener hides it, shows attach at zero scale and may bring
     * back voice, and finally grows attach.
     */
    private void changeSendToAttachIcon() {
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(
                Animators.scale(send, 1.0f, 0.0f,
                        Res.getInt(R.integer.send_rise_duration),
                        new AccelerateInterpolator(),
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (send != null && attach != null) {
                                    send.setVisibility(View.GONE);
                                    attach.setScaleX(0);
                                    attach.setScaleY(0);
                                    attach.setVisibility(View.VISIBLE);
                                    if (!isPopup && voice.getVisibility()
                                            != View.VISIBLE) {
                                        getShowVoiceAnimator().start();
                                    }
                                }
                            }
                        }),
                Animators.scale(attach, 0.0f, 1.0f,
                        Res.getInt(R.integer.send_rise_duration),
                        new OvershootInterpolator(3.5f), null)
        );
        animatorSet.start();
    }

    /**
     * Hides voice when text is present, then shrinks attach, swaps visibility in its end listener
     * and grows send.
     */
    private void changeAttachToSendIcon() {
        animatorSet = new AnimatorSet();
        if (!TextUtils.isEmpty(messageInput.getText())) {
            getHideVoiceAnimator().start();
        }
        animatorSet.playSequentially(
                Animators.scale(attach, 1.0f, 0.0f,
                        Res.getInt(R.integer.send_rise_duration),
                        new AccelerateInterpolator(),
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (attach != null && send != null) {
                                    attach.setVisibility(View.GONE);
                                    send.setScaleX(0);
                                    send.setScaleY(0);
                                    send.setVisibility(View.VISIBLE);
                                }
                            }
                        }),
                Animators.scale(send, 0.0f, 1.0f,
                        Res.getInt(R.integer.send_rise_duration),
                        new OvershootInterpolator(3.5f), null)
        );
        animatorSet.start();
    }

    /**
     * Without recognition the returned set is empty, so start() does nothing; the voice button
     * becomes visible when its scale-up starts.
     */
    private AnimatorSet getShowVoiceAnimator() {
        voiceButtonSet = new AnimatorSet();
        if (isRecognitionAvailable) {
            voiceButtonSet = Animators.scale(voice, 0.0f, 1.0f,
                    Res.getInt(R.integer.send_rise_duration),
                    new OvershootInterpolator(),
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            voice.setVisibility(View.VISIBLE);
                        }
                    });
        }
        return voiceButtonSet;
    }

    /**
     * Stored in voiceButtonSet like the show animator, so isRunning checks in the watcher cover
     * both directions.
     */
    private AnimatorSet getHideVoiceAnimator() {
        voiceButtonSet = new AnimatorSet();
        if (isRecognitionAvailable) {
            voiceButtonSet = Animators.scale(voice, 1.0f, 0.0f,
                    Res.getInt(R.integer.send_rise_duration),
                    new AccelerateInterpolator(),
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (voice != null) {
                                voice.setVisibility(View.GONE);
                            }
                        }
                    });
        }
        return voiceButtonSet;
    }

    /**
     * Finds the progress dialog by tag in the child fragment manager, creating it only when asked;
     * the result is cached in deleteDialog.
     */
    private DialogFragment getDeleteDialog(boolean needCreate) {
        if (deleteDialog == null) {
            deleteDialog = Fragments.getByTag(getChildFragmentManager(), Dialogs.IndeterminateProgress.class);
            if (deleteDialog == null && needCreate) {
                deleteDialog = Dialogs.IndeterminateProgress.get(Res.getString(R.string.dialog_delete_title));
            }
        }
        return deleteDialog;
    }

    public boolean isEmojiLineVisible() {
        return chatActivityEnterView != null && chatActivityEnterView.isEmojiLineVisible();
    }

    /**
     * Scrolls only when the item count changed and the last row isn't fully visible, so edits to
     * existing rows don't move the list.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (messagesCount != adapter.getItemCount()) {
                scrollToBottom();
                messagesCount = adapter.getItemCount();
            }
        }

        private void scrollToBottom() {
            if (lastPositionNotCompletelyVisible()) {
                if (smoothScrollToEnd) {
                    recyclerView.smoothScrollToPosition(adapter.getItemCount());
                } else {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    smoothScrollToEnd = true;
                }
            }
        }

        private boolean lastPositionNotCompletelyVisible() {
            return layoutManager.findLastCompletelyVisibleItemPosition() != adapter.getItemCount();
        }
    };

    /**
     * Redraws only a position inside the current list of the current thread; other threads and
     * out-of-range positions are ignored.
     */
    public void updateThreadIfNeeded(final String threadId, final int position) {
        if (getThreadId().equals(threadId) && adapter != null &&
                adapter.getItemCount() > 0 && position < adapter.getItemCount()) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Created lazily on first use and then reused.
     */
    private AsyncDialog getAsyncDialog() {
        if (asyncDialog == null) {
            asyncDialog = new AsyncDialog(getActivity());
        }
        return asyncDialog;
    }

    /**
     * Registered in onResume and unregistered in onPause, so connection changes reach this
     * fragment only while it is resumed.
     */
    private final Connections.OnConnectionReceiver connectionReceiver = new Connections.OnConnectionReceiver(this);
}
