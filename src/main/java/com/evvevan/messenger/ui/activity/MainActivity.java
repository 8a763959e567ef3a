/*
 * Runs the messenger's main screen: one container that is swapped between the chats list, the
 * contacts list and a conversation, fed by four cursor loaders. The phone chat and contact loaders
 * start on every creation. The messenger chat and contact loaders start only when an online
 * account exists. With an online account, onLoadFinished keeps the newest cursor for each loader
 * id in sortCursors and hands the combined pair to the chats or contacts fragment. Share and
 * open-conversation callbacks replace the container with a conversation, and a shared picture
 * waits in sharedImage until a phone conversation's view is created. Back presses are offered to
 * the current fragment first, and activity results go to the attachment manager and then to the
 * fragment in the container.
 */
package com.evvevan.messenger.ui.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.miriria.mms.TempFileProvider;
import com.miriria.mms.compat.Telephony;
import com.miriria.mms.data.Contact;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.service.DataManageService;
import com.evvevan.messenger.data.table.ChatFilterTable;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.model.Chat;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.model.mockdata.MockData;
import com.evvevan.messenger.rateus.AppRate;
import com.evvevan.messenger.ui.attachment.AttachmentManager;
import com.evvevan.messenger.ui.controllers.ConversationController;
import com.evvevan.messenger.ui.fragment.ChatsFragment;
import com.evvevan.messenger.ui.fragment.ContactsFragment;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.ui.fragment.GiphyCategoriesFragment;
import com.evvevan.messenger.ui.fragment.LoaderInitializer;
import com.evvevan.messenger.ui.query.ChatsQuery;
import com.evvevan.messenger.ui.query.ContactsQuery;
import com.evvevan.messenger.util.App;
import com.evvevan.messenger.util.ComponentCallback;
import com.evvevan.messenger.util.Constants;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.KeyboardState;
import com.evvevan.messenger.util.MessagingCallback;
import com.evvevan.messenger.util.MessagingIntentHelper;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.Projections;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.SortCursor;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.service.MessagingService;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;
import com.evvevan.messenger.xmpp.util.Connections;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the loader callbacks for all four loader ids and as the LoaderInitializer through
 * which those loaders are started or restarted, so every list cursor is created and routed here.
 */
public class MainActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        LoaderInitializer,
        MessagingCallback {

    /* Constants */
    public static final String EXTRA_SHOW_DEFAULT_MESSAGES = "extra_show_default_messages";
    /**
     * Boolean intent extras read by getKeyboardState; when both are set, the default-messages
     * extra wins.
     */
    public static final String EXTRA_SHOW_EMOJI            = "extra_keyboard_state";
    private static final String EMPTY                      = "";
    private static final String QUOTE                      = "'";
    /**
     * Format string for filterMessages; the %s receives an already quoted LIKE pattern, so the
     * filter ann gives (body LIKE '%ann%')  AND (type=1 OR type=2) .
     */
    private static final String MESSAGES_SELECTION         = "(body LIKE %s)  AND (type=1 OR type=2) ";

    /* Views */
    @InjectView(R.id.toolbar)
    Toolbar       toolbar;
    /**
     * Both views are bound by ButterKnife.inject in onCreate and are null before it runs.
     */
    @InjectView(R.id.fragment)
    FrameLayout   fragmentContainer;

    /* Data */
    private HashMap<Integer, Cursor> sortCursors;
    // A picture shared from another app, attached once the phone conversation chosen for it has its view.
    private Uri sharedImage;

    static {
        // Runs once when the class is loaded, before any instance of the activity exists.
        Connections.initSmackConfiguration();
    }

    public MainActivity() {
        super();
        // Holds the latest cursor per loader id, so phone and messenger results that finish at
        // different times can be combined; phone entries are stored only while an online account
        // exists.
        sortCursors = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, since the injector looks the toolbar and container up in the
        // inflated layout.
        ButterKnife.inject(this);

        CustomizationUtil.updateContentBackground(this);

        // A failure to install the toolbar as the action bar is caught and handed to L.e, so the
        // screen still opens.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable th) {
            L.e(th);
        }

        // Only on a fresh start: after recreation the fragment manager restores the container's
        // fragment, and the rate prompt, the fragment callback and intent handling are not
        // repeated.
        if (savedInstanceState == null) {
            initAppRateDialog();

            MessagingIntentHelper messagingIntentHelper = new MessagingIntentHelper(getApplicationContext(), this);
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                    // Consumes sharedImage the first time a phone conversation's view is created,
                    // then clears it so later conversations do not get the same picture.
                    if (sharedImage != null && f instanceof ConversationFragment
                            && ((ConversationFragment) f).getAccountType() == AccountType.PHONE) {
                        AttachmentManager.getInstance().onGalleryPicked(sharedImage);
                        sharedImage = null;
                    }
                }
            }, false);

            Fragments.replace(getSupportFragmentManager(), R.id.fragment, ChatsFragment.newInstance(), null);

            // An intent relaunched from the recent-apps list carries
            // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and is skipped, so an old share or open request
            // is not carried out a second time.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                messagingIntentHelper.handle(getIntent());
            }
        }

        MessagingService.start(getApplicationContext());

        // initLoader reuses an existing loader with the same id, so after recreation the already
        // loaded cursors are delivered again rather than queried anew.
        initLoader(Constants.LOADER_CHATS);
        initLoader(Constants.LOADER_CONTACTS);

        // The online check is made only at creation; onLoadFinished checks the same flag again
        // when phone results arrive.
        if (AccountsDatabaseWrapper.getInstance().hasOnlineAccounts()) {
            initLoader(Constants.LOADER_MESSENGER_CHATS);

            boolean selectToAttach = false;

            // While the contacts fragment reports isSelectToAttach, only phone contacts are
            // wanted, so the messenger contacts loader is not started; onLoadFinished makes the
            // same check.
            ContactsFragment fragment = getFragment(ContactsFragment.class);
            if (Fragments.isFragmentAdded(fragment)) {
                selectToAttach = fragment.isSelectToAttach();
            }

            if (!selectToAttach) {
                initLoader(Constants.LOADER_MESSENGER_CONTACTS);
            }
        }

        initDefaultMessageChooserValues();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to this activity the colors and background are applied again, and the
        // container's fragment is told if it implements ComponentCallback.
        CustomizationUtil.updateToolbarColors(this, toolbar);
        CustomizationUtil.updateContentBackground(this);

        Fragment fragment = Fragments.getById(getSupportFragmentManager(), R.id.fragment);

        if (Fragments.isFragmentAdded(fragment) && ComponentCallback.class.isAssignableFrom(fragment.getClass())) {
            ((ComponentCallback) fragment).onRestart();
        }
    }

    @Override
    public void initLoader(int loaderId) {
        // Passes no arguments; every query parameter is read from the fragments inside
        // onCreateLoader.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void restartLoader(int loaderId) {
        // Restarting discards the old loader and calls onCreateLoader again, so a fresh query is
        // built from the fragments' current filters.
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        L.d("onCreateLoader " + id);

        CursorLoader loader = null;

        switch (id) {
            case Constants.LOADER_CHATS:
            case Constants.LOADER_MESSENGER_CHATS: {
                String filter = null;

                // The chats fragment's search text becomes the filter, with quotes removed; with
                // no chats fragment added, the filter stays null and the full list is loaded.
                ChatsFragment fragment = getFragment(ChatsFragment.class);
                if (Fragments.isFragmentAdded(fragment)) {
                    filter = validateFilter(fragment.getFilter());
                }

                Uri uri = null;
                String selection = null;
                String[] selectionArgs = null;

                ChatTable chatTable = new ChatTable();

                // Unfiltered: phone chats come from ChatsQuery, and messenger chats come from the
                // chat table, limited to visible rows that have messages and recipients.
                if (Utils.isEmpty(filter)) {
                    uri = (id == Constants.LOADER_CHATS) ? ChatsQuery.URI : chatTable.getContentUri();
                    selection = (id == Constants.LOADER_CHATS) ? ChatsQuery.SELECTION : "chat_visible = 1 AND has_messages = 1 AND recipient_ids NOT NULL";
                } else {
                    uri = (id == Constants.LOADER_CHATS) ? ChatsQuery.URI : ChatFilterTable.FILTER_URI;
                    if (id == Constants.LOADER_CHATS) {
                        // Phone chat search matches either contacts, through the recipient ids
                        // from Contact.filter, or message bodies, through the thread id list from
                        // filterMessages, such as 12, 40; both lists are formatted into
                        // FILTER_SELECTION.
                        final StringBuilder recipientIds = Contact.filter(filter);
                        final StringBuilder threadIds = filterMessages(filter);

                        /**
                         * При поиске проверяем: контакт, сообщения
                         */
                        selection = String.format(ChatsQuery.FILTER_SELECTION, recipientIds.toString(), threadIds.toString());
                    } else {
                        selection = "chat_visible = 1 ";
                        selectionArgs = new String[]{filter};
                    }
                }

                L.d("ChatsSelection uri:%s, selection:%s", uri, selection);

                // Phone and messenger chats use different projections but share
                // ChatsQuery.SORT_ORDER.
                loader = new CursorLoader(
                        this,
                        uri,
                        (id == Constants.LOADER_CHATS) ? ChatsQuery.PROJECTION : ChatTable.PROJECTION,
                        selection,
                        selectionArgs,
                        ChatsQuery.SORT_ORDER);

                // Only unfiltered lists are throttled: content changes reload them at most every
                // 200 ms, while a search result is not delayed.
                if (Utils.isEmpty(filter))
                    loader.setUpdateThrottle(200L);

                break;
            }

            case Constants.LOADER_CONTACTS:
            case Constants.LOADER_MESSENGER_CONTACTS: {
                String filter = null;
                String selection = null;
                String[] selectionArgs = null;

                // Same filter rule as for chats, taken from the contacts fragment instead.
                ContactsFragment fragment = getFragment(ContactsFragment.class);
                if (Fragments.isFragmentAdded(fragment)) {
                    filter = validateFilter(fragment.getFilter());
                }

                Uri uri = null;

                // A search is sent as an encoded path segment of a filter URI rather than as a
                // selection; for example, Ann Lee is appended as Ann%20Lee.
                if (id == Constants.LOADER_CONTACTS) {
                    if (!Utils.isEmpty(filter)) {
                        uri = Uri.withAppendedPath(ContactsQuery.URI_FILTER, Uri.encode(filter));
                    } else {
                        uri = ContactsQuery.URI;
                    }
                } else {
                    if (!Utils.isEmpty(filter)) {
                        uri = Uri.withAppendedPath(ContactTable.FILTER_URI, Uri.encode(filter));
                    } else {
                        uri = new ContactTable().getContentUri();
                    }

                    // Messenger contacts are limited to contact_visible = 1 in both the filtered
                    // and the unfiltered case.
                    selection = "contact_visible = ?";
                    selectionArgs = new String[]{String.valueOf(1)};
                }

                loader = new CursorLoader(this,
                        uri,
                        (id == Constants.LOADER_CONTACTS) ? ContactsQuery.PROJECTION : ContactTable.PROJECTION,
                        selection,
                        selectionArgs,
                        ContactsQuery.SORT_ORDER);

                // Unfiltered contact lists reload at most every 500 ms on content changes.
                if (Utils.isEmpty(filter))
                    loader.setUpdateThrottle(500L);

                break;
            }

            default:
                // Any id other than the four handled above throws.
                throw new IllegalArgumentException("Loader with id " + id + " isn't defined.");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        L.d("onLoadFinished " + loader.getId());

        // A null cursor is ignored, which leaves the fragment's current list in place.
        if (cursor != null) {
            switch (loader.getId()) {
                case Constants.LOADER_CHATS:
                case Constants.LOADER_MESSENGER_CHATS:

                    if (loader.getId() == Constants.LOADER_CHATS) {
                        L.d("LOADER_CHATS finished count:" + cursor.getCount());

                        // Without an online account the phone chats go straight to the fragment;
                        // otherwise they are stored and combined with the messenger chats below.
                        if (!AccountsDatabaseWrapper.getInstance().hasOnlineAccounts()) {
                            swapChatsCursor(cursor);
                            break;
                        } else {
                            sortCursors.put(Constants.LOADER_CHATS, cursor);
                        }
                    } else if (loader.getId() == Constants.LOADER_MESSENGER_CHATS) {
                        L.d("LOADER_MESSENGER_CHATS finished count:" + cursor.getCount());
                        sortCursors.put(Constants.LOADER_MESSENGER_CHATS, cursor);
                    }

                    // Both stored slots are passed to SortCursor with the date column; if the
                    // messenger chats have not finished yet, the second slot is null, and the next
                    // delivery rebuilds the pair.
                    SortCursor sortCursor = new SortCursor(new Cursor[]{sortCursors.get(Constants.LOADER_CHATS), sortCursors.get(Constants.LOADER_MESSENGER_CHATS)}, "date", Long.class);
                    swapChatsCursor(sortCursor);

                    break;
                case Constants.LOADER_CONTACTS:
                case Constants.LOADER_MESSENGER_CONTACTS:

                    if (loader.getId() == Constants.LOADER_CONTACTS) {
                        L.d("LOADER_CONTACTS finished count:" + cursor.getCount());

                        ContactsFragment fragment = getFragment(ContactsFragment.class);
                        boolean selectToAttach = false;

                        if (Fragments.isFragmentAdded(fragment)) {
                            selectToAttach = fragment.isSelectToAttach();
                        }

                        // In attach mode, as with no online account, only phone contacts are
                        // shown, and nothing is stored for combining.
                        if (!AccountsDatabaseWrapper.getInstance().hasOnlineAccounts() ||
                                selectToAttach) {
                            swapContactsCursor(cursor);
                            break;
                        } else {
                            sortCursors.put(Constants.LOADER_CONTACTS, cursor);
                        }
                    } else if (loader.getId() == Constants.LOADER_MESSENGER_CONTACTS) {
                        L.d("LOADER_MESSENGER_CONTACTS finished count:" + cursor.getCount());
                        sortCursors.put(Constants.LOADER_MESSENGER_CONTACTS, cursor);
                    }

                    Cursor phoneContacts = sortCursors.get(Constants.LOADER_CONTACTS);
                    Cursor messengerContacts = sortCursors.get(Constants.LOADER_MESSENGER_CONTACTS);

                    Cursor[] cursors = new Cursor[2];

                    // A stored cursor that has since been closed is left out and its slot stays
                    // null; for example, a closed phone cursor gives [null, messenger].
                    if (phoneContacts != null && !phoneContacts.isClosed()) {
                        cursors[0] = phoneContacts;
                    }

                    if (messengerContacts != null && !messengerContacts.isClosed()) {
                        cursors[1] = messengerContacts;
                    }

                    // Unlike the chats, contacts are combined on display_name, and no value type
                    // is passed.
                    SortCursor contactsCursor = new SortCursor(cursors, "display_name");

                    swapContactsCursor(contactsCursor);

                    break;
                default:
                    throw new IllegalArgumentException("Loader with id " + loader.getId() + " isn't defined.");
            }
        }
    }

    /**
     * Does nothing unless a ContactsFragment is found and added, so results that arrive while
     * another screen is shown are not delivered.
     */
    private void swapContactsCursor(Cursor cursor) {
        ContactsFragment fragment = getFragment(ContactsFragment.class);
        if (Fragments.isFragmentAdded(fragment)) {
            fragment.swapCursor(cursor);
        }
    }

    private void swapChatsCursor(Cursor cursor) {
        ChatsFragment fragment = getFragment(ChatsFragment.class);
        if (Fragments.isFragmentAdded(fragment)) {
            fragment.swapCursor(cursor);
        }
    }

    /**
     * Called when a loader's data is being released; the matching fragment drops its cursor
     * through changeCursor(null).
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        L.d("onLoaderReset " + loader.getId());

        switch (loader.getId()) {
            case Constants.LOADER_CHATS:
            case Constants.LOADER_MESSENGER_CHATS:
                ChatsFragment chatsFragment = getFragment(ChatsFragment.class);
                if (Fragments.isFragmentAdded(chatsFragment)) {
                    chatsFragment.changeCursor(null);
                }
                break;
            case Constants.LOADER_CONTACTS:
            case Constants.LOADER_MESSENGER_CONTACTS:
                ContactsFragment fragment = getFragment(ContactsFragment.class);
                if (Fragments.isFragmentAdded(fragment)) {
                    fragment.changeCursor(null);
                }
                break;
            default:
                throw new IllegalArgumentException("Loader with id " + loader.getId() + " isn't defined.");
        }
    }

    /**
     * Returns whatever Fragments.getByTag finds for the class; callers check
     * Fragments.isFragmentAdded before using it, since it may be absent.
     */
    private <T extends Fragment> T getFragment(Class<T> cls) {
        return Fragments.getByTag(getSupportFragmentManager(), cls);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back is handled here, before onBackPressed, for two fragments. On Lollipop and later, a
        // visible contacts list handles it alone. A visible Giphy categories list handles it first
        // and lets the activity go back only when canGoBack is true. Both cases report the key as
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Utils.hasLollipop()) {
                ContactsFragment contactsFragment = getFragment(ContactsFragment.class);
                if (Fragments.isFragmentAdded(contactsFragment) && contactsFragment.isVisible()) {
                    contactsFragment.onBackPressed();
                    return result;
                }
            }

            GiphyCategoriesFragment giphyCategoriesFragment = getFragment(GiphyCategoriesFragment.class);
            if (Fragments.isFragmentAdded(giphyCategoriesFragment) && giphyCategoriesFragment.isVisible()) {
                giphyCategoriesFragment.onBackPressed();

                if (giphyCategoriesFragment.canGoBack()) {
                    super.onBackPressed();
                }

                return result;
            }
        }

        result = super.onKeyDown(keyCode, event);

        return result;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = Fragments.getById(getSupportFragmentManager(), R.id.fragment);

        // A fragment that does not implement ComponentCallback gets the default back handling; one
        // that does blocks it by returning false from onBackPressed.
        if (!Fragments.isFragmentAdded(fragment) || !ComponentCallback.class.isAssignableFrom(fragment.getClass())) {
            super.onBackPressed();
            return;
        }

        if (((ComponentCallback) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        L.d("onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode);

        // A photo is taken to the scrap file; a recorded video is renamed from the scrap file to a
        // .3gp named by the current time in milliseconds.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.REQUEST_CODE_IMAGE_FROM_GALLERY:
                    // A gallery result without a data URI is ignored.
                    if (data == null || data.getData() == null)
                        break;
                    Uri srcUrl = data.getData();

                    AttachmentManager.getInstance().onGalleryPicked(srcUrl);
                    break;
                case Constants.REQUEST_CODE_TAKE_PHOTO:
                    File file = new File(TempFileProvider.getScrapPath(this));

                    AttachmentManager.getInstance().onPhotoTaken(file);

                    break;
                case Constants.REQUEST_CODE_TAKE_VIDEO:
                    Uri videoUri = TempFileProvider.renameScrapFile(".3gp", String.valueOf(System.currentTimeMillis()), this);

                    AttachmentManager.getInstance().onVideoAttached(videoUri);

                    break;
            }
        }

        // Runs for every request and result code, not only RESULT_OK, and before the result
        // reaches the fragment.
        App.askDefaultSmsAppDialogActivityResult(requestCode, resultCode, data);

        // The fragment currently in the container receives each result after the attachment
        // handling above.
        Fragments
                .getById(getSupportFragmentManager(), fragmentContainer.getId())
                .onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Both lists are given a null cursor before the activity is torn down, so neither fragment
        // still holds one after destroy.
        swapChatsCursor(null);
        swapContactsCursor(null);

        super.onDestroy();
    }

    @Override
    public void onOpenConversation(AccountType accountType, String newThreadId, String phone) {
        openConversation(accountType, newThreadId, phone, null);

        //only phone account type
        if (accountType == AccountType.PHONE) {
            // Asked as for an SMS, the one message type for which the prompt is shown.
            App.askDefaultSmsAppIfNeeded(this, ConversationFragment.MessageTypes.SMS);
        }
    }

    @Override
    public void onShareText(AccountType accountType, String threadId, String phone, String text) {
        // With no thread to open, a contacts list created with the text is shown instead;
        // otherwise the text goes into the opened conversation.
        if (threadId == null) {
            Fragments.replace(getSupportFragmentManager(), R.id.fragment, ContactsFragment.newInstance(text), null, true);
        } else {
            openConversation(accountType, threadId, phone, text);
        }
    }

    @Override
    public void onShareMedia(String threadId, String phone, int mediaType, Uri imageUri) {
        // The picture is kept until the phone conversation opened below creates its view, where
        // the fragment lifecycle callback registered in onCreate attaches it.
        sharedImage = imageUri;
        onShareText(AccountType.PHONE, threadId, phone, null);
    }

    @Override
    public void onShareMedia(String threadId, String phone, int mediaType, ArrayList<Uri> imagesUri) {
        // A conversation holds one attachment: the first picture.
        onShareMedia(threadId, phone, mediaType, imagesUri.get(0));
    }

    private void initDefaultMessageChooserValues() {
        // Writes the default values from resources only when none are stored yet, so values
        // already in Prefs are kept.
        if (Prefs.getDefaultMessageChooserValues() == null) {
            Prefs.setDefaultMessageChooserValues(Res.getStringArray(R.array.default_message_chooser_values));
        }
    }

    private void initAppRateDialog() {
        // Set up once per fresh start, with no prompt after a crash, a reset on app upgrade,
        // minimums of 3 days, 3 launches and 3 sent messages, and the feedback_email string passed
        // to the do-you-like flow.
        new AppRate(this)
                .setShowIfAppHasCrashed(false)
                .setResetOnAppUpgrade(true)
                .setMinDaysUntilPrompt(3L)
                .setMinLaunchesUntilPrompt(3L)
                .setMinSentMessagesUntilPrompt(3L)
                .showDoYouLikeTheAppFlow(Res.getString(R.string.feedback_email))
                .init();
    }

    private void openConversation(AccountType accountType, String threadId, String phone, String shareText) {
        Cursor cursor = getChatCursor(accountType, threadId);

        // If the query returns null, no conversation is opened.
        if (cursor == null)
            return;

        // The conversation fragment is built from the cursor before it is closed, and the
        // transaction joins the chats back stack.
        Fragments.replace(getSupportFragmentManager(), R.id.fragment, getConversationFragment(threadId, accountType, cursor, phone, shareText), null, true, ChatsFragment.BACK_STACK_NAME);
        cursor.close();
    }

    private Cursor getChatCursor(AccountType accountType, String threadId) {
        Cursor cursor = null;

        // Messenger accounts look the chat up in the chat table by the account type's value and
        // original_id; every other type, PHONE included, uses ChatsQuery with the thread id alone.
        switch (accountType) {
            case GOOGLE_TALK:
            case FACEBOOK:
            case XMPP:
            case VKONTAKTE:
                cursor = getContentResolver().query(new ChatTable().CONTENT_URI,
                        ChatTable.PROJECTION,
                        "account_type = ? AND original_id = ?",
                        new String[]{String.valueOf(accountType.getValue()), threadId}, null);
                break;
            default:
                cursor = getContentResolver().query(
                        ChatsQuery.URI, ChatsQuery.PROJECTION,
                        ChatsQuery.ONE_THREAD_SELECTION,
                        new String[]{threadId}, null);
                break;
        }

        return cursor;
    }

    private ConversationFragment getConversationFragment(String threadId, AccountType accountType, Cursor cursor, String phone, String shareText) {
        // A cursor with a row builds the fragment from that stored chat; an empty cursor, for a
        // thread that was not found, builds it from the thread id and phone number alone.
        return cursor.moveToFirst() ? ConversationController.buildFragment(threadId, accountType, cursor, shareText, true, getKeyboardState(), true) :
                ConversationController.buildFragment(threadId, accountType, phone, shareText, getKeyboardState(), true);
    }

    private KeyboardState getKeyboardState() {
        KeyboardState keyboardState;

        // Each call reads the launching intent again and reports the chosen path to GATracker: the
        // default-messages extra gives NONE, the emoji extra gives EMOJI, otherwise SHOWN; with
        // both extras true the result is NONE.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_DEFAULT_MESSAGES, false)) {
            GATracker.trackQuickReplyEvent();

            keyboardState = KeyboardState.NONE;
        } else if (getIntent().getBooleanExtra(EXTRA_SHOW_EMOJI, false)) {
            GATracker.trackEmojiReplyEvent();

            keyboardState = KeyboardState.EMOJI;
        } else {
            keyboardState = KeyboardState.SHOWN;
        }
        return keyboardState;
    }

    private StringBuilder filterMessages(String filter) {
        StringBuilder threadIds = new StringBuilder();

        // The filter arrives with quotes already removed by validateFilter, so wrapping it in
        // single quotes keeps it one SQL string literal; ann gives body LIKE '%ann%'.
        String selection = String.format(MESSAGES_SELECTION, QUOTE + "%" + filter + "%" + QUOTE);
        Cursor cursor = getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"thread_id"}, selection, null, null);

        L.d("FilterMessages selection:%s", selection);

        if (cursor != null) {

            // Thread ids are joined with a comma and a space, for example 12, 40; when nothing
            // matches, the builder stays empty.
            while (cursor.moveToNext()) {
                if (threadIds.length() == 0) {
                    threadIds.append(cursor.getString(0));
                } else {
                    threadIds.append(", " + cursor.getString(0));
                }
            }

            cursor.close();
        }

        return threadIds;
    }

    private void generateChats() {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Chat> chats = MockData.getChats(100, 1, 1);

                Intent intent = new Intent(MainActivity.this, DataManageService.class);
                intent.setAction(DataManageService.ACTION_SAVE_CHATS);
                intent.putExtra(DataManageService.EXTRA_ITEMS_LIST, chats);
                MainActivity.this.startService(intent);

            }
        }, 10000L);
    }

    private void generateContacts() {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<XmppContact> contacts = MockData.getContacts(100);

                Intent intent = new Intent(MainActivity.this, DataManageService.class);
                intent.setAction(DataManageService.ACTION_SAVE_CONTACTS);
                intent.putExtra(DataManageService.EXTRA_ITEMS_LIST, contacts);
                MainActivity.this.startService(intent);
            }
        }, 10000L);
    }

    private String validateFilter(String filter) {
        // Removes every single quote, so it's becomes its; null filters and filters without quotes
        // pass through unchanged.
        if (filter != null && filter.contains(QUOTE)) {
            filter = filter.replace(QUOTE, EMPTY);
        }
        return filter;
    }

    private void generateChatsWithContacts() {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<XmppContact> contacts = MockData.getContacts(5);

                Intent intent = new Intent(MainActivity.this, DataManageService.class);
                intent.setAction(DataManageService.ACTION_SAVE_CONTACTS);
                intent.putExtra(DataManageService.EXTRA_ITEMS_LIST, contacts);
                MainActivity.this.startService(intent);

                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList<String> recipients = new ArrayList<>();

                        Cursor contactsCursor = MainActivity.this.getContentResolver()
                                .query(new ContactTable().getContentUri(),
                                        ContactTable.PROJECTION,
                                        null,
                                        null,
                                        null);

                        while (contactsCursor.moveToNext()) {
                            recipients.add(contactsCursor.getString(Projections.Contact.ID));
                        }

                        ArrayList<Chat> chats = MockData.getChats(10, 2, 2, recipients);

                        Intent intent = new Intent(MainActivity.this, DataManageService.class);
                        intent.setAction(DataManageService.ACTION_SAVE_CHATS);
                        intent.putExtra(DataManageService.EXTRA_ITEMS_LIST, chats);
                        MainActivity.this.startService(intent);
                    }
                }, 3000L);

            }
        }, 10000L);
    }
}
