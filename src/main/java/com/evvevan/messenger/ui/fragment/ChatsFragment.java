/*
 * Shows the conversation list in a RecyclerView, covering both phone SMS/MMS threads and account
 * chats; the list's cursor arrives through swapCursor and changeCursor. Loading itself is left to
 * the host activity: this fragment asks it, as a LoaderInitializer, to init or restart the chat
 * loaders when the search filter changes or a chat sync finishes. A tap opens a conversation, an
 * icon tap opens contact details, and a long press enters action mode. In action mode, the
 * selected rows are deleted by a local AsyncTaskLoader behind a progress dialog. The add button
 * shrinks and then swaps in the contacts screen, and the search text and action-mode selection
 * survive recreation through the saved state bundle.
 */
package com.evvevan.messenger.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.miriria.mms.MmsConfig;
import com.miriria.mms.compat.Telephony;
import com.miriria.mms.data.Contact;
import com.miriria.mms.data.ContactList;
import com.miriria.mms.transaction.MessagingNotification;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.ui.activity.SettingsActivity;
import com.evvevan.messenger.ui.adapter.ChatsAdapter;
import com.evvevan.messenger.ui.controllers.ConversationController;
import com.evvevan.messenger.util.Animators;
import com.evvevan.messenger.util.ComponentCallback;
import com.evvevan.messenger.util.Constants;
import com.evvevan.messenger.util.ContactIconGenerator;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.Dialogs;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.KeyboardState;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.Projections;
import com.evvevan.messenger.util.library.ContactUtils;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.RevealAnimation;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.sync.service.OnSyncStateChangedListener;
import com.evvevan.messenger.xmpp.sync.service.SyncStateReceiver;
import com.evvevan.messenger.xmpp.sync.service.WorkingSyncService;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class ChatsFragment extends Fragment implements ChatsAdapter.OnChatClickedListener
        , ActionMode.Callback, LoaderManager.LoaderCallbacks<Object>, SearchView.OnQueryTextListener
        , SearchView.OnCloseListener, OnSyncStateChangedListener
        , MenuItemCompat.OnActionExpandListener, ComponentCallback {

    /**
     * Back stack name given to the contacts screen transaction opened from the add button.
     */
    public static final String BACK_STACK_NAME = "chats_back_stack";
    private static final String ARG_SELECTED_POSITIONS = "arg_selected_positions";
    private static final String ARG_IS_ACTION_MODE = "arg_is_action_mode";
    private static final String SCREEN_NAME = "ChatsScreen";
    /**
     * Saved-state key for the search text, read back in onCreateView.
     */
    public static final String STATE_FILTER = "state_filter";

    @InjectView(R.id.recyclerView)
    RecyclerView recyclerView;
    @InjectView(R.id.add)
    AddFloatingActionButton addChatFab;

    private ChatsAdapter adapter;
    private DialogFragment deleteDialog;
    private ActionMode actionMode;
    private AnimatorSet fabAnimation;
    /**
     * Set true in onCreateView and false on the first add click, so onAddClick can jump a FAB
     * animation to its end instead of ignoring the tap.
     */
    private boolean isFabRiseAnimation;
    private MenuItem menuSearch;
    private SearchView searchView;
    /**
     * Current search text as the loaders should see it; empty input is stored as null.
     */
    private String filter;
    /**
     * Filter restored from saved state, kept only until the search item expands and replays it
     * into the search view.
     */
    private String savedFilter;
    /**
     * The host activity, which must implement LoaderInitializer; onAttach enforces this, and every
     * chat loader init or restart goes through it.
     */
    private LoaderInitializer loaderInitializer;

    /**
     * Row count of the last non-null cursor, used by swapCursor to notice a list that was empty
     * and is now filled.
     */
    private int previousCursorCount = 0;

    /**
     * Listens for sync progress while the fragment is resumed; it is registered in onResume and
     * unregistered in onPause.
     */
    private final SyncStateReceiver syncStateReceiver = new SyncStateReceiver(this);

    /**
     * Empty or null text is returned as is; anything else is trimmed, so " bob " gives "bob".
     */
    public String getFilter() {
        return TextUtils.isEmpty(filter) ? filter : filter.trim();
    }

    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    public ChatsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails fast here, so a host without LoaderInitializer is reported at attach time
        // rather than at the first loader call.
        try {
            loaderInitializer = (LoaderInitializer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getLocalClassName() + " should implement " + LoaderInitializer.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chats, container, false);
        GATracker.trackActivity(SCREEN_NAME);

        // Views must be bound before the recycler view and FAB are touched below.
        ButterKnife.inject(this, rootView);

        prepareActionBar();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with no cursor; rows appear once a cursor is passed to swapCursor or
        // changeCursor.
        adapter = new ChatsAdapter(getActivity(), null, this);
        recyclerView.setAdapter(adapter);

        // Read before the options menu exists, so onPrepareOptionsMenu can expand the search item
        // and reapply the text.
        savedFilter = (savedInstanceState != null && savedInstanceState.containsKey(STATE_FILTER))
                ? savedInstanceState.getString(STATE_FILTER) : null;

        initLoaders(savedInstanceState);

        // The FAB grows from scale 0 to 1 each time the view is built.
        isFabRiseAnimation = true;
        fabAnimation = Animators.scale(addChatFab, 0, 1, Res.getInt(R.integer.fab_chats_duration),
                new DecelerateInterpolator(), null);
        fabAnimation.start();

        // Needs the adapter created above, since restoring action mode hands it the saved selected
        // positions.
        restoreSavedState(savedInstanceState);

        updateToolbarIcons();
        updateChatActionButton();

        return rootView;
    }

    /**
     * Paints the add button in the customised primary, dark primary and toolbar text colours from
     * Prefs.
     */
    private void updateChatActionButton() {
        addChatFab.setColorNormal(Prefs.getCustomPrimaryColor());
        addChatFab.setColorPressed(Prefs.getCustomDarkPrimaryColor());
        addChatFab.setPlusColor(Prefs.getCustomToolbarTextColor());
    }

    /**
     * Re-enters action mode only if it was active when the state was saved, then restores which
     * rows were ticked.
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean wasActionMode = savedInstanceState.getBoolean(ARG_IS_ACTION_MODE);
            if (wasActionMode) {
                startActionMode();
                adapter.setSelectedPositions(savedInstanceState.getIntegerArrayList(ARG_SELECTED_POSITIONS));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Message notifications are cleared when the list becomes visible, and again in onStop.
        MessagingNotification.cancelMessagesNotifications(Utils.getApp());
    }

    @Override
    public void onResume() {
        super.onResume();

        WorkingSyncService.register(syncStateReceiver);

        // Rows are rebound only when contacts changed and the list has rows; the flag is cleared
        // only in that case, so an empty list leaves it set for a later resume.
        if (Contact.needUpdateUiBecauseOfContactChange() && adapter.getItemCount() > 0) {
            adapter.notifyDataSetChanged();
            Contact.setNeedUpdateUiBecauseOfContactChange(false);
        }

        // fix fab on animate onResume
        if (addChatFab.getScaleX() < 1 || addChatFab.getScaleY() < 1) {
            // onPause cancels a running FAB animation, which can leave the button partly scaled;
            // it is forced back to full size here.
            addChatFab.setScaleX(1);
            addChatFab.setScaleY(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (actionMode != null) {
            outState.putBoolean(ARG_IS_ACTION_MODE, true);
            outState.putIntegerArrayList(ARG_SELECTED_POSITIONS, adapter.getSelectedPositions());
        }
        // The filter is saved even when null, which onCreateView then reads back as no saved
        // filter.
        outState.putString(STATE_FILTER, filter);
    }

    @Override
    public boolean onBackPressed() {
        // implementation for disable hardware back button
        return true;
    }

    @Override
    public void onRestart() {
        // Reapplies the Prefs colours to the toolbar icons, the FAB and every adapter row.
        updateToolbarIcons();
        updateChatActionButton();

        adapter.updateColors();
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the short app title and hides the up arrow. When the activity has a toolbar, its
     * colours come from CustomizationUtil; otherwise, with coloured toolbars enabled, the action
     * bar and, on Lollipop and later, the status bar are tinted from Prefs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void prepareActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name_short);
            actionBar.setDisplayHomeAsUpEnabled(false);

            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                CustomizationUtil.updateToolbarColors(getActivity(), toolbar);
            } else if (Constants.isColoredToolbarEnabled) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Prefs.getCustomPrimaryColor()));
                if (Utils.hasLollipop()) {
                    getActivity().getWindow().setStatusBarColor(Prefs.getCustomDarkPrimaryColor());
                }
            }
        }
    }

    /**
     * Finishes action mode when the list goes from empty to filled. For example, a previous count
     * of 0 and a new cursor of 3 rows ends the mode, while 5 to 4 does not. A null cursor leaves
     * the stored count unchanged but is still handed to the adapter.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor != null) {
            if (previousCursorCount == 0 && previousCursorCount != cursor.getCount()) {
                if(actionMode != null) {
                    actionMode.finish();
                }
            }
            previousCursorCount = cursor.getCount();
        }
        adapter.swapCursor(cursor);
    }

    public void changeCursor(Cursor cursor) {
        adapter.changeCursor(cursor);
    }

    @Override
    public void onChatClicked(int position) {
        // Taps are ignored while the FAB animates or while rows are being selected in action mode.
        if (isFabAnimationRunning() || actionMode != null) {
            return;
        }

        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor == null) {
            L.e("clicked item == null, return");
            return;
        }

        L.v("onChatClicked " + cursor);
        AccountType accountType;
        String contactId;
        int accountTypeColumnIndex = cursor.getColumnIndex("account_type");
        // Rows without an account_type column are phone threads, keyed by their ID column; account
        // rows use ORIGINAL_ID plus the stored account type.
        if (accountTypeColumnIndex == -1) {
            accountType = AccountType.PHONE;
            contactId = cursor.getString(Projections.Chat.ID);
        } else {
            accountType = AccountType.valueOf(cursor.getInt(accountTypeColumnIndex));
            contactId = cursor.getString(Projections.Chat.ORIGINAL_ID);
        }
        // The conversation replaces this fragment with slide animations in both directions; the
        // trailing true is passed the same way for every navigation in this class.
        Fragments.replace(getFragmentManager(), R.id.fragment
                , ConversationController.buildFragment(contactId, accountType, cursor, KeyboardState.HIDDEN)
                , null
                , R.anim.slide_in_right
                , R.anim.slide_out_left
                , R.anim.slide_in_left
                , R.anim.slide_out_right, true);
    }

    @Override
    public void onChatLongClicked(int position) {
        if (actionMode == null) {
            startActionMode();
        }
    }

    /**
     * Called as a row's selection changes; deselecting the last row ends action mode.
     */
    @Override
    public void onChatSelected(int position) {
        if (actionMode != null) {
            List<Integer> selectedItems = adapter.getSelectedPositions();
            if (selectedItems.size() == 0) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onChatIconClicked(int position, View view) {
        if(isFabAnimationRunning()) {
            return;
        }

        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor == null) {
            return;
        }

        int accountTypeColumnIndex = cursor.getColumnIndex("account_type");

        // For phone threads, contact info is shown only for a single recipient with a number. If
        // no such contact exists, an add-contact offer is shown with the recipient's icon.
        if (accountTypeColumnIndex < 0) { // SMS/MMS
            ContactList contacts = ContactList.getByIds(cursor.getString(Projections.Chat.RECIPIENT_IDS), true);

            if (contacts.size() == 1) {
                Contact contact = contacts.get(0);
                if (contact != null && !TextUtils.isEmpty(contact.getNumber())) {
                    boolean contactExists = ContactUtils.showContactInfoIfExists(getActivity(), view, contact.getNumber());
                    if (!contactExists) {
                        Dialogs.show(Dialogs.OfferAddContact.get(contact.getNumber()
                                        , ContactIconGenerator.getContactIcon(contact.getRecipientId(), contacts.size())
                                )
                                , getFragmentManager(), null);
                    }
                }
            } else if (contacts.size() > 1) {
            }
        } else {
            // Account rows look up an XmppContact by account type and the RECIPIENT_IDS value, and
            // open its contact screen only if one is found.
            int type = cursor.getInt(Projections.Chat.ACCOUNT_TYPE);
            String originalId = cursor.getString(Projections.Chat.RECIPIENT_IDS);
            XmppContact contact = XmppContact.get(type, originalId);
            if (contact != null) { // XMPP
                Fragments.replace(getFragmentManager(), R.id.fragment
                        , ContactFragment.newInstance(contact, false)
                        , null
                        , R.anim.slide_in_right
                        , R.anim.slide_out_left
                        , R.anim.slide_in_left
                        , R.anim.slide_out_right, true);
            }
        }
    }

    /**
     * The adapter is switched into selection mode first, then the support action mode is started
     * with this fragment as its callback and kept in actionMode.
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

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_chats_contextual, menu);

        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        fabAnimation = Animators.scale(addChatFab, 1, 0, Res.getInt(R.integer.fab_chats_duration),
                new AccelerateInterpolator(), null);
        fabAnimation.start();

        ActionBarContextView actionModeBar = (ActionBarContextView) getActivity().findViewById(R.id.action_mode_bar);
        if (actionModeBar == null) {
            if(Utils.hasLollipop()) {
                getActivity().getWindow().setStatusBarColor(Res.getColor(R.color.primary_dark));
            }
        } else {
            actionModeBar.setBackgroundColor(Prefs.getCustomPrimaryColor());
            CustomizationUtil.updateActionModeTextColor(actionModeBar);
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_mode_delete:
                // Deletion is refused with a dialog when any selected chat is a phone thread and
                // MmsConfig.isSmsEnabled reports false. Otherwise, the selected positions are
                // handed to the delete loader; restartLoader replaces any earlier delete run.
                if (hasSmsChatToDelete() && !MmsConfig.isSmsEnabled(getActivity())) {
                    Dialogs.show(Dialogs.CannotDeleteMessage.get(), getFragmentManager(), null);
                } else {
                    Bundle args = new Bundle();
                    args.putIntegerArrayList(ARG_SELECTED_POSITIONS, adapter.getSelectedPositions());
                    getLoaderManager().restartLoader(Constants.LOADER_DELETE_CHATS, args, this);
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        adapter.setActionModeEnabled(false);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        fabAnimation = Animators.scale(addChatFab, 0, 1, Res.getInt(R.integer.fab_chats_duration),
                new DecelerateInterpolator(), null);
        fabAnimation.start();

        if (Utils.hasLollipop()) {
            getActivity().getWindow().setStatusBarColor(Prefs.getCustomDarkPrimaryColor());
        }
    }

    /**
     * Returns true as soon as one selected row is a phone thread; an empty selection gives false.
     */
    private boolean hasSmsChatToDelete() {
        boolean canDelete = false;

        List<Integer> positions = adapter.getSelectedPositions();
        for (int position : positions) {
            Cursor cursor = (Cursor) adapter.getItem(position);
            if (isSmsChat(cursor)) {
                canDelete = true;
                break;
            }
        }
        return canDelete;
    }

    /**
     * The same test as onChatClicked: a cursor row lacking the account_type column is an SMS/MMS
     * thread.
     */
    private boolean isSmsChat(Cursor cursor) {
        return cursor.getColumnIndex("account_type") < 0;
    }

    /**
     * Yields 0 when the position is past the item count or the adapter has no row for it.
     */
    private long getChatId(int position) {
        Cursor item = null;
        if (position < adapter.getItemCount()) {
            item = (Cursor) adapter.getItem(position);
        }
        return item != null ? item.getLong(Projections.Chat.ID) : 0L;
    }

    @OnClick(R.id.add)
    public void onAddClick(final View view) {
        // While the FAB is still in an animation started before the first add click, that
        // animation is jumped to its end so this tap is handled instead of dropped.
        if (isFabRiseAnimation && fabAnimation.isRunning()) {
            fabAnimation.end();
        }

        if (isFabAnimationRunning()) {
            return;
        }

        // searchView is set in onCreateOptionsMenu, so this relies on the options menu having been
        // created.
        searchView.clearFocus();

        isFabRiseAnimation = false;
        fabAnimation = Animators.scale(addChatFab, 1, 0, Res.getInt(R.integer.fab_chats_duration),
                new AccelerateInterpolator(), new AnimatorListenerAdapter() {
                    // Android calls onAnimationEnd after a cancel as well; this flag keeps a
                    // cancelled shrink, such as the one in onPause, from opening the contacts
                    // screen.
                    boolean isCanceled = false;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isCanceled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!isCanceled) {
                            boolean isLollipop = Utils.hasLollipop();
                            // The contacts screen gets a reveal bundle built from the tapped view.
                            // On Lollipop and later, the slide animations are replaced by 0,
                            // leaving the transition to the reveal.
                            Fragments.replace(getFragmentManager(), R.id.fragment
                                    , ContactsFragment.newInstance(RevealAnimation.getBundle(view, Res.getInt(R.integer.reveal_contacts_duration)))
                                    , null, -42
                                    , isLollipop ? 0 : R.anim.slide_in_right
                                    , isLollipop ? 0 : R.anim.slide_out_left
                                    , isLollipop ? 0 : R.anim.slide_in_left
                                    , isLollipop ? 0 : R.anim.slide_out_right, true, BACK_STACK_NAME);
                        }
                    }
                });
        fabAnimation.start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chats, menu);

        // The search item and its SearchView are stored for later use by onAddClick, onClose,
        // onMenuItemActionExpand and updateToolbarIcons.
        menuSearch = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuSearch.getActionView();
        searchView.setQueryHint(Res.getString(R.string.search_chats_hint));
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // Keeps the search field open inside the action view instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);

        updateToolbarIcons();

        MenuItemCompat.setOnActionExpandListener(menuSearch, this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // A filter restored from saved state expands the search item, which leads to
        // onMenuItemActionExpand replaying it.
        if (!TextUtils.isEmpty(savedFilter)) {
            menuSearch.expandActionView();
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                // Setting the saved query with submit true also fires onQueryTextChange, so the
                // filter and loaders follow it. savedFilter is then cleared so later expansions
                // start empty.
                searchView.onActionViewExpanded();
                searchView.setQuery(savedFilter, true);
                savedFilter = null;
                CustomizationUtil.updateSearchViewBackButton((Toolbar) getActivity().findViewById(R.id.toolbar));
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Returning true lets the search item collapse; the filter is left as it is here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        if (id == R.id.action_accounts) {
            Fragments.replace(getFragmentManager(), R.id.fragment
                    , AccountsFragment.newInstance()
                    , null
                    , R.anim.slide_in_right
                    , R.anim.slide_out_left
                    , R.anim.slide_in_left
                    , R.anim.slide_out_right, true);
            handled = true;
        } else if (id == R.id.action_settings) {
            SettingsActivity.launch(getActivity());
            handled = true;
        } else if (id == R.id.action_share) {
            // The share chooser is opened, and the item is still passed on to the superclass,
            // whose result is returned.
            onShare();
            handled = super.onOptionsItemSelected(item);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        // Cancelling here triggers the cancel flag in the add-button listener, so leaving the
        // screen mid-shrink does not navigate.
        if (isFabAnimationRunning()) {
            fabAnimation.cancel();
        }

        super.onPause();

        WorkingSyncService.unregister(syncStateReceiver);
    }

    @Override
    public void onStop() {
        MessagingNotification.cancelMessagesNotifications(Utils.getApp());

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ButterKnife.reset(this);
    }

    /**
     * Restyles the search item and search view; it is called from onCreateView, onRestart and
     * onCreateOptionsMenu.
     */
    private void updateToolbarIcons() {
        CustomizationUtil.updateMenuItems(menuSearch);
        CustomizationUtil.updateSearchView(searchView);
    }

    /**
     * Sends the share message and store link as plain text through the system chooser.
     */
    private void onShare() {
        String googlePlayLink = Res.getString(R.string.share_message) + " " + Res.getString(R.string.google_play_link);
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, googlePlayLink);

        getActivity().startActivity(Intent.createChooser(i, Res.getString(R.string.share_title)));
    }

    private boolean isFabAnimationRunning() {
        return fabAnimation != null && fabAnimation.isRunning();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, final Bundle args) {
        L.d("onCreateLoader");

        switch (id) {
            case Constants.LOADER_DELETE_CHATS:
                DialogFragment loadingDialog = getDeleteDialog();

                // The progress dialog is shown only for a run that carries selected positions and
                // only if it is not already on screen, so a reconnect with null args shows
                // nothing.
                if (args != null && args.containsKey(ARG_SELECTED_POSITIONS) && !loadingDialog.isAdded()) {
                    Dialogs.show(loadingDialog, getChildFragmentManager(), Dialogs.IndeterminateProgress.class.getSimpleName());
                }

                // The selected rows are read here, on the UI thread, as the list binds its rows from
                // the same cursor; the loader only deletes them.
                final List<Long> smsChatIds = new ArrayList<Long>();
                final List<String> accountChatIds = new ArrayList<String>();
                if (args != null && args.containsKey(ARG_SELECTED_POSITIONS)) {
                    for (int position : args.getIntegerArrayList(ARG_SELECTED_POSITIONS)) {
                        Cursor cursor = (Cursor) adapter.getItem(position);
                        if (cursor == null) {
                            // Collection stops at the first position with no row; rows after it
                            // are not deleted.
                            break;
                        }

                        if (isSmsChat(cursor)) {
                            smsChatIds.add(cursor.getLong(Projections.Chat.ID));
                        } else {
                            accountChatIds.add(cursor.getString(Projections.Chat.ORIGINAL_ID));
                        }
                    }
                }

                return new AsyncTaskLoader<Object>(getActivity()) {

                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        // onStartLoading always forces a load, so the loader runs again each time
                        // it is started, not just once.
                        forceLoad();
                    }

                    @Override
                    public Object loadInBackground() {

                        if (args != null && args.containsKey(ARG_SELECTED_POSITIONS)) {
                            MessagingNotification.cancelMessagesNotifications(Utils.getApp());

                            // The key is removed from the captured bundle, so a later forced load
                            // of this same loader deletes nothing and only reports completion.
                            args.remove(ARG_SELECTED_POSITIONS);

                            if (!smsChatIds.isEmpty()) {
                                // Phone threads and account chats are removed separately, using
                                // the ids gathered on the UI thread above.
                                deleteThreads(getContext(), smsChatIds);
                            }
                            if (!accountChatIds.isEmpty()) {
                                XmppContact.deleteChats(accountChatIds);
                            }
                        }

                        return null;
                    }
                };
            default:
                throw new IllegalArgumentException("Unknown loader id " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object o) {
        L.d("onLoadFinished");

        // After a delete run, the dialog is dismissed and action mode is ended on the UI thread,
        // but only while the dialog is attached.
        if (loader.getId() == Constants.LOADER_DELETE_CHATS) {
            DialogFragment dialog = getDeleteDialog();
            if (dialog != null && dialog.isAdded()) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.dismiss(getDeleteDialog());

                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        L.d("onLoaderReset");
    }

    /**
     * The dialog is cached in a field and first looked up by tag in the child fragment manager, so
     * a recreated fragment finds the one already shown before building a new one.
     */
    private DialogFragment getDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = Fragments.getByTag(getChildFragmentManager(), Dialogs.IndeterminateProgress.class);
            if (deleteDialog == null) {
                deleteDialog = Dialogs.IndeterminateProgress.get(Res.getString(R.string.dialog_delete_title));
            }
        }
        return deleteDialog;
    }

    private void deleteThreads(Context context, List<Long> ids) {
        // Nothing is deleted unless MmsConfig.isSmsEnabled is true. For each thread id, its SMS
        // rows, its MMS rows and then the thread row itself are removed, each with the id as the
        // single selection argument.
        if (MmsConfig.isSmsEnabled(context)) {
            for (long threadId : ids) {
                String[] selectionArgs = new String[]{String.valueOf(threadId)};
                context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, "thread_id IN (?)", selectionArgs);
                context.getContentResolver().delete(Telephony.Mms.CONTENT_URI, "thread_id IN (?)", selectionArgs);
                context.getContentResolver().delete(Telephony.Threads.CONTENT_URI, "_id IN (?)", selectionArgs);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing more, since filtering already follows every text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text becomes null, so clearing the box and a filter that was never set compare
        // equal. For example, null to "" restarts nothing, while "ab" to "a" restarts the loaders.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        if ((filter == null && newFilter != null) || (filter != null && !filter.equals(newFilter))) {
            filter = newFilter;
            restartLoaders();
        }
        return true;
    }

    @Override
    public boolean onClose() {
        // Clearing a non-empty query with submit goes through onQueryTextChange, which resets the
        // filter to null and reloads the list.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, true);
        }
        return true;
    }

    @Override
    public void onSyncStarted(int id, Account account) {
    }

    @Override
    public void onSyncFinished(int id, Account account) {
        switch (id) {
            // Only the chats sync refreshes the chat loaders.
            case WorkingSyncService.SyncType.CHATS:
                restartLoaders();
                break;
        }
    }

    @Override
    public void onSyncError(int id, Account account) {
    }

    /**
     * The phone chat loader is always restarted; the account chat loader is restarted only when at
     * least one account is online.
     */
    private void restartLoaders() {
        loaderInitializer.restartLoader(Constants.LOADER_CHATS);

        boolean hasOnlineAccounts = AccountsDatabaseWrapper.getInstance().hasOnlineAccounts();
        if (hasOnlineAccounts) {
            loaderInitializer.restartLoader(Constants.LOADER_MESSENGER_CHATS);
        }
    }

    private void initLoaders(Bundle savedInstanceState) {
        loaderInitializer.initLoader(Constants.LOADER_CHATS);

        // Taken from saved state so that a delete loader still alive from before recreation is
        // reconnected to this fragment.
        boolean wasActionMode = savedInstanceState != null && savedInstanceState.getBoolean(ARG_IS_ACTION_MODE);

        boolean hasOnlineAccounts = AccountsDatabaseWrapper.getInstance().hasOnlineAccounts();
        if (hasOnlineAccounts) {
            loaderInitializer.initLoader(Constants.LOADER_MESSENGER_CHATS);
        }

        if (wasActionMode) {
            // initLoader reuses an existing delete loader with this id. If none exists, one is
            // built with null args, which deletes nothing and shows no dialog.
            getLoaderManager().initLoader(Constants.LOADER_DELETE_CHATS, null, this);
        }
    }
}
