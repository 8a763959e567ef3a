/*
 * Shows one or more message threads as swipeable conversation pages in a popup, opened through the
 * static show method. While no popup is between onStart and onStop, show starts a new activity
 * that carries the thread list in an extra. Otherwise it sends the list as a local broadcast,
 * which the receiver hands to onNewIntent. Both initViews and onNewIntent drop duplicate threads,
 * keep their order, and build one ConversationFragment for each thread that has a chat row; a
 * thread without one gets no page. The activity finishes itself when no page is left, and its
 * transitions run with overridePendingTransition(0, 0).
 */
package com.evvevan.messenger.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnPageChange;

import com.miriria.mms.transaction.MessagingNotification.NotificationThread;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.ui.adapter.ViewPagerAdapter;
import com.evvevan.messenger.ui.controllers.ConversationController;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.ui.query.ChatsQuery;
import com.evvevan.messenger.util.App;
import com.evvevan.messenger.util.ComponentCallback;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.KeyboardState;
import com.evvevan.messenger.util.MessagingIntentHelper;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Shows message thread in popup window
 */
public class PopupActivity extends AppCompatActivity {

    /**
     * Key of the serializable ArrayList of NotificationThread that show puts both in the start
     * intent and in the broadcast.
     */
    public static final String EXTRA_THREADS = "extra_threads";
    /**
     * Local broadcast action, prefixed with the package name, that show sends while a popup is on
     * screen and that the receiver registered in onStart listens for.
     */
    public static final String BROADCAST_ACTION = Utils.getPackageName() + ".popup.update";

    private static final String SCREEN_NAME = "PopupScreen";
    /**
     * Most recently created instance, set in onCreate and cleared in onDestroy; show reads its
     * threads and finishes it before starting a new popup.
     */
    private static PopupActivity currentInstance;
    @InjectView(R.id.toolbar) Toolbar toolbar;
    @InjectView(R.id.popup_vp) ViewPager viewPager;
    private ArrayList<NotificationThread> threadIds = new ArrayList<>();
    private List<ConversationFragment> viewPagerFragments;
    private ViewPagerAdapter viewPagerAdapter;

    /**
     * Routes an update broadcast down the same path as a new start intent, so both are handled by
     * onNewIntent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNewIntent(intent);
        }
    };
    /**
     * True from onStart to onStop; it decides whether show starts an activity or broadcasts to the
     * visible one.
     */
    private static boolean isPopupShown = false;

    /**
     * Method which will make view be opened at front
     *
     * @param threadIdsForPopup Id's of threads to show
     */

    public static void show(ArrayList<NotificationThread> threadIdsForPopup) {
        // When no popup is visible, threads of a stopped instance that the new list lacks are
        // appended after the new ones, so new [B] and old [A, B] open as [B, A]. The caller's list
        // is changed in place.
        if (!isPopupShown) {
            if (currentInstance != null) {
                ArrayList<NotificationThread> oldThreadIds;
                if (currentInstance.getThreadIds() != null && !(oldThreadIds =
                        new ArrayList<>(currentInstance.getThreadIds())).isEmpty()) {
                    for (NotificationThread thread : oldThreadIds) {
                        if (!threadIdsForPopup.contains(thread)) {
                            threadIdsForPopup.add(thread);
                        }
                    }
                }
                // The old instance is finished with no exit animation before the new one is
                // started.
                currentInstance.finish();
                if (currentInstance != null) {
                    currentInstance.overridePendingTransition(0, 0);
                }
            }

            Intent intent = new Intent(Utils.getApp(), PopupActivity.class);
            intent.putExtra(EXTRA_THREADS, threadIdsForPopup);
            // EXCLUDE_FROM_RECENTS keeps the popup out of the recent tasks list.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            Utils.getApp().startActivity(intent);

        } else {
            // When a popup is visible, the list goes to it through the local broadcast instead of
            // starting another activity.
            Intent intent = new Intent(BROADCAST_ACTION);
            intent.putExtra(EXTRA_THREADS, threadIdsForPopup);
            LocalBroadcastManager.getInstance(Utils.getApp()).sendBroadcast(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens without an enter animation.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_popup);

        GATracker.trackActivity(SCREEN_NAME);
        ButterKnife.inject(this);

        CustomizationUtil.updateToolbarColors(this, toolbar, true);
        CustomizationUtil.updateContentBackground(viewPager);
        // Errors while setting up the toolbar are logged rather than failing onCreate.
        try {
            setSupportActionBar(toolbar);
            // Tapping the toolbar opens the full conversation for the page on screen, passing
            // whether a default message is being chosen, then closes the popup with no animation.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedItem = viewPager.getCurrentItem();
                    Fragment currentFragment = viewPagerAdapter.getItem(selectedItem);
                    if (currentFragment instanceof ConversationFragment) {
                        AccountType accountType = ((ConversationFragment) currentFragment).getAccountType();
                        Intent intent = MessagingIntentHelper.createNotificationIntent(PopupActivity.this,
                                accountType.getValue(),
                                ((ConversationFragment) currentFragment).getThreadId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(MainActivity.EXTRA_SHOW_DEFAULT_MESSAGES,
                                ((ConversationFragment) currentFragment).isChoosingDefaultMessage());
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }
            });
        } catch (Throwable t) {
            L.e(t);
        }
        // Set before initViews, which may finish the activity at once when no thread yields a
        // page.
        currentInstance = this;
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Updates are ignored when no threads are shown or while the current page has its emoji
        // line visible. The pages are rebuilt only when the first thread differs; otherwise the
        // pager just returns to the first page. For example, current [A, B] and incoming [A, C]
        // keep the A and B pages.
        if (!threadIds.isEmpty()
                && !((ConversationFragment) viewPagerAdapter.getItem(viewPager.getCurrentItem())).isEmojiLineVisible()) {
            setIntent(intent);
            ArrayList<NotificationThread> newThreadIds = (ArrayList<NotificationThread>) intent.getSerializableExtra(EXTRA_THREADS);
            if (!threadIds.get(0).equals(newThreadIds.get(0))) {
                threadIds.clear();
                // The LinkedHashSet drops repeated threads by equals and hashCode and keeps
                // first-seen order, so [C, D, C] becomes [C, D].
                threadIds.addAll(new LinkedHashSet<>(newThreadIds));

                // The list handed to the adapter in initViews is cleared and refilled in place,
                // and notifyDataSetChanged then tells the pager its pages changed.
                viewPagerFragments.clear();
                for (int position = 0; position < threadIds.size(); position++) {
                    NotificationThread thread = threadIds.get(position);
                    addFragment(thread.mThreadId, thread.mAccountType, position);
                }
                viewPagerAdapter.notifyDataSetChanged();
                // With a single thread the offscreen limit is left as it was.
                if (threadIds.size() > 1) {
                    viewPager.setOffscreenPageLimit(threadIds.size() - 1);
                }
            }
            // Jumps to the first page without animation, and that page then prepares the action
            // bar.
            viewPager.setCurrentItem(0, false);
            finishIfFragmentsListIsEmpty();
            if (!viewPagerFragments.isEmpty()) {
                viewPagerFragments.get(0).prepareActionBar();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        isPopupShown = true;

        // Registered here and unregistered in onStop, so broadcasts reach the popup only while it
        // is started.
        IntentFilter intentFilter = new IntentFilter(PopupActivity.BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        // Only the page on screen saves its draft and has its unread entries cleared; a popup left
        // without pages has none.
        ConversationFragment conversationFragment = viewPagerFragments.isEmpty() ? null : viewPagerFragments.get(viewPager.getCurrentItem());
        if (Fragments.isFragmentAdded(conversationFragment)) {
            conversationFragment.saveDraft();
            conversationFragment.clearUnreadEntriesAsync(Utils.getApp(), conversationFragment.getThreadId(),
                    conversationFragment.getAccountType());
        }
        // Clearing the flag makes the next show call start a fresh activity and merge in this
        // one's threads.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        isPopupShown = false;
        super.onStop();
    }

    private void initViews() {
        // Reads the thread list from the start intent and de-duplicates it the same way as
        // onNewIntent.
        ArrayList<NotificationThread> newThreadIds = (ArrayList<NotificationThread>) getIntent().getSerializableExtra(EXTRA_THREADS);
        threadIds.clear();
        threadIds.addAll(new LinkedHashSet<>(newThreadIds));

        viewPagerFragments = new ArrayList<>();

        for (int position = 0; position < threadIds.size(); position++) {
            NotificationThread thread = threadIds.get(position);
            addFragment(thread.mThreadId, thread.mAccountType, position);
        }

        viewPagerAdapter = new ViewPagerAdapter<>(
                getSupportFragmentManager(), viewPagerFragments);
        viewPager.setAdapter(viewPagerAdapter);
        // Sized from the thread count, so the other pages stay created off screen while the user
        // swipes.
        viewPager.setOffscreenPageLimit(threadIds.size() - 1);

        // Finishes at once if no thread produced a page.
        finishIfFragmentsListIsEmpty();
    }

    /**
     * Builds a page only when the cursor is non-null and has a row, and closes the cursor after
     * the fragment is built. position is the index in threadIds, so it can differ from the page's
     * index once an earlier thread is skipped.
     */
    private void addFragment(String threadId, int accountType, int position) {
        Cursor cursor = getThreadCursor(threadId, accountType);
        ConversationFragment conversationFragment = null;
        if (cursor != null) {
            conversationFragment = getConversationFragment(threadId, AccountType.valueOf(accountType), cursor, position);
            cursor.close();
        }

        if (conversationFragment != null) {
            viewPagerFragments.add(conversationFragment);
        }
    }

    /**
     * Phone threads are looked up through ChatsQuery by thread id. Any other account type is
     * looked up in ChatTable by account type and original id; for example, type 2 and id "x" give
     * the arguments ["2", "x"].
     */
    private Cursor getThreadCursor(String id, int accountType) {
        return AccountType.valueOf(accountType) == AccountType.PHONE
                ? getContentResolver()
                .query(ChatsQuery.URI, ChatsQuery.PROJECTION, ChatsQuery.ONE_THREAD_SELECTION, new String[]{id}, null)
                : getContentResolver().query(new ChatTable().getContentUri(), ChatTable.PROJECTION, "account_type = ? AND original_id = ?",
                new String[]{String.valueOf(accountType), id}, null);
    }

    /**
     * Called from the pager listener set by the view injector. position indexes
     * viewPagerFragments, so the newly selected page sets up the action bar for its thread.
     */
    @OnPageChange(value = R.id.popup_vp, callback = OnPageChange.Callback.PAGE_SELECTED)
    void onPageSelected(int position) {
        viewPagerFragments.get(position).prepareActionBar();
    }

    /**
     * Ends the popup without an exit animation when no page could be built.
     */
    private void finishIfFragmentsListIsEmpty() {
        if (viewPagerFragments.isEmpty()) {
            L.w("finishIfFragmentsListIsEmpty, " +
                    "it means we got empty threadIds extra");
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Returns the live list, not a copy; show copies it before merging.
     */
    public ArrayList<NotificationThread> getThreadIds() {
        return threadIds;
    }

    /**
     * Returns null when the cursor has no row, which addFragment treats as no page.
     */
    @Nullable
    private ConversationFragment getConversationFragment(String threadId, AccountType accountType, Cursor cursor, int position) {
        // Only the first page prepares the action bar when it starts.
        return cursor.moveToFirst()
                ? ConversationController.buildFragment(threadId, accountType, cursor, position == 0, KeyboardState.HIDDEN)
                : null;
    }

    @Override
    public void onBackPressed() {
        // The current page first clears its unread entries and runs its own back handling, but
        // only if it is added and implements ComponentCallback. The activity then closes without
        // animation.
        ConversationFragment conversationFragment = viewPagerFragments.get(viewPager.getCurrentItem());
        if (Fragments.isFragmentAdded(conversationFragment)
                && ComponentCallback.class.isAssignableFrom(conversationFragment.getClass())) {
            conversationFragment.clearUnreadEntriesAsync(Utils.getApp(), conversationFragment.getThreadId(),
                    conversationFragment.getAccountType());
            conversationFragment.onBackPressed();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the result to the app-wide default SMS app dialog handling.
        App.askDefaultSmsAppDialogActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference stops show from merging threads from, or finishing, a
        // destroyed popup.
        currentInstance = null;
        super.onDestroy();
    }
}
