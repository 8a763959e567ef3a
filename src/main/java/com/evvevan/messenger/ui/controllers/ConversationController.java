/*
 * Builds ConversationFragment instances through static overloads. The cursor-based overloads read
 * the recipient ids from the cursor's current row, fill in defaults, and call the seven-argument
 * factory. The overloads that take recipients directly call the six-argument factory, which has no
 * action-bar flag.
 */
package com.evvevan.messenger.ui.controllers;

import android.database.Cursor;

import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.util.KeyboardState;
import com.evvevan.messenger.util.Projections;

/**
 * A utility class that builds the fragments displaying individual conversations, which are the collections of
 * messages that the user sends and receives.
 * <p/>
 */
public final class ConversationController
{

    public static final String RECIPIENTS_SEPARATOR = ", ";

    private ConversationController() {}

    /**
     * Defaults to no share text, preparing the action bar on start, and not coming from the
     * contact list.
     */
    public static ConversationFragment buildFragment(String threadId, AccountType accountType, Cursor cursor, KeyboardState initialKeyboardState){
        return buildFragment(threadId, accountType, cursor, null, true, initialKeyboardState, false);
    }

    /**
     * Uses the same defaults as above, except that the caller decides whether the action bar is
     * prepared on start.
     */
    public static ConversationFragment buildFragment(String threadId, AccountType accountType, Cursor cursor, boolean needPrepareActionBarOnStart, KeyboardState initialKeyboardState){
        return buildFragment(threadId, accountType, cursor, null, needPrepareActionBarOnStart,  initialKeyboardState, false);
    }

    public static ConversationFragment buildFragment(String threadId, AccountType accountType, Cursor cursor, String shareText, boolean needPrepareActionBarOnStart, KeyboardState initialKeyboardState, boolean fromContactList){
        // The cursor must already be positioned on a chat row, since the recipient ids are read
        // from its current row without moving it.
        String recipients = cursor.getString(Projections.Chat.RECIPIENT_IDS);
        return ConversationFragment.newInstance(threadId, accountType, recipients, shareText, needPrepareActionBarOnStart,  initialKeyboardState, fromContactList);
    }

    public static ConversationFragment buildFragment(String threadId, AccountType accountType, String recipients, String shareText, KeyboardState initialKeyboardState, boolean fromContactList){
        return ConversationFragment.newInstance(threadId, accountType, recipients, shareText, initialKeyboardState, fromContactList);
    }

    /**
     * Opens a conversation with one recipient on the phone account, with the keyboard hidden and
     * the fragment marked as coming from the contact list.
     */
    public static ConversationFragment buildFragment(String recipient){
        // -1: no existing thread yet
        return ConversationFragment.newInstance(String.valueOf(-1), AccountType.PHONE, recipient,
                null, KeyboardState.HIDDEN, true);
    }
}
