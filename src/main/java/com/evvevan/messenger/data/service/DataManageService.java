/*
 * Background IntentService that persists batches of messages, chats, contacts and accounts sent to
 * it in intents. Each intent names an action, and onHandleIntent picks the table and the adapter
 * for that action and passes the parcelled list to saveItems. saveItems turns every item into one
 * insert operation and applies them as a single batch through the shared MessengerContentProvider
 * instance. A single account goes through saveItem with a direct insert instead. Rows are only
 * inserted here, never updated or deleted.
 */
package com.evvevan.messenger.data.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.data.adapter.AccountDataAdapter;
import com.evvevan.messenger.data.adapter.ChatsDataAdapter;
import com.evvevan.messenger.data.adapter.ContactsDataAdapter;
import com.evvevan.messenger.data.adapter.IAdapter;
import com.evvevan.messenger.data.adapter.MessagesDataAdapter;
import com.evvevan.messenger.data.adapter.UnreadDataAdapter;
import com.evvevan.messenger.data.table.AccountTable;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.data.table.ConversationTable;
import com.evvevan.messenger.data.table.Table;
import com.evvevan.messenger.data.table.UnreadThreadsTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.model.Chat;
import com.evvevan.messenger.model.Message;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;
import com.evvevan.messenger.util.library.L;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class DataManageService extends IntentService {

    private static final String SERVICE_NAME = DataManageService.class.getSimpleName();

    /**
     * Action strings a caller sets on the intent; each maps to one branch in onHandleIntent.
     */
    public static final String ACTION_SAVE_CONTACTS = "save_contacts";
    public static final String ACTION_SAVE_MESSAGES = "save_messages";
    public static final String ACTION_SAVE_CHATS = "save_chats";
    public static final String ACTION_SAVE_ACCOUNTS = "save_accounts";
    public static final String ACTION_ADD_ACCOUNT = "add_account";

    /**
     * Extra holding an ArrayList of Parcelable items, read by every action except
     * ACTION_ADD_ACCOUNT, which reads a single item from EXTRA_ITEM.
     */
    public static final String EXTRA_ITEMS_LIST = "items_list";
    public static final String EXTRA_ITEM = "item";

    public DataManageService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // An intent without an action cannot be routed, so it fails with an exception instead of
        // doing nothing.
        if (TextUtils.isEmpty(action)) {
            throw new InvalidParameterException("Action can't be empty");
        }

        L.d(action);

        switch (action) {
            case ACTION_SAVE_MESSAGES: {
                ArrayList<Message> messages = intent.getParcelableArrayListExtra(EXTRA_ITEMS_LIST);
                saveItems(messages, new ConversationTable(), new MessagesDataAdapter());
                break;
            }

            case ACTION_SAVE_CHATS: {
                ArrayList<Chat> chats = intent.getParcelableArrayListExtra(EXTRA_ITEMS_LIST);
                saveItems(chats, new ChatTable(), new ChatsDataAdapter());

                // unread chats are additionally stored in the unread threads table
                ArrayList<Chat> unreadChats = new ArrayList<>();
                for (Chat chat : chats) {
                    if (!chat.isRead) {
                        unreadChats.add(chat);
                    }
                }

                // This batch runs after the full chat batch, so an unread chat is written to both
                // tables.
                saveItems(unreadChats, new UnreadThreadsTable(), new UnreadDataAdapter());
                // The cache refresh comes after both batches have been applied in this same call.
                LocalPhoneUnreadCache.getInstance().refresh();
                break;
            }

            case ACTION_SAVE_CONTACTS: {
                ArrayList<XmppContact> contacts = intent.getParcelableArrayListExtra(EXTRA_ITEMS_LIST);
                saveItems(contacts, new ContactTable(), new ContactsDataAdapter());
                break;
            }

            case ACTION_SAVE_ACCOUNTS: {
                ArrayList<Account> accounts = intent.getParcelableArrayListExtra(EXTRA_ITEMS_LIST);
                saveItems(accounts, new AccountTable(), new AccountDataAdapter());
                break;
            }

            case ACTION_ADD_ACCOUNT: {
                Account account = intent.getParcelableExtra(EXTRA_ITEM);
                saveItem(account, new AccountTable(), new AccountDataAdapter());
                break;
            }

            // An action that matches no case throws rather than being ignored.
            default:
                throw new InvalidParameterException("There is no logic to process action " + action);
        }
    }

    /**
     * Inserts one item directly, with no batching and no exception handling, so any failure
     * propagates out of onHandleIntent.
     */
    private <T extends Parcelable> void saveItem(T item, Table table, IAdapter<T> adapter) {
        L.d("class:%s, table:%s", item.getClass().getSimpleName(), table.getClass().getSimpleName());

        ContentValues values = adapter.adapt(item);
        MessengerContentProvider.instance().insert(table.getContentUri(), values);
    }

    private <T extends Parcelable> void saveItems(ArrayList<T> items, Table table, IAdapter<T> adapter) {
        L.d("saveItems() count:%s, table:%s", items.size(), table);

        // One insert operation per item; an empty list yields an empty batch.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        for (T item : items) {
            ContentValues contentValues = adapter.adapt(item);

            ContentProviderOperation operation = ContentProviderOperation.newInsert(
                    table.getContentUri()).withValues(contentValues).build();
            operationList.add(operation);
        }

        // A failure of the batch is logged and swallowed, so the caller gets no signal and, for
        // chats, the following unread batch still runs.
        try {
            MessengerContentProvider.instance().applyBatch(operationList);
        } catch (Exception ex) {
            L.wtf(ex);
        }
    }

}
