/*
 * Runs the contacts, chats and chat-messages sync tasks for one account one after another on the
 * calling thread, at background priority. The constructor picks the order. When the contact table
 * already holds VK rows, chats and messages run before contacts; otherwise contacts go first.
 * Cancelling with interruption sets a shared flag that the run loop checks before each task. The
 * task already running still finishes, and only later ones are skipped.
 */
package com.evvevan.messenger.xmpp.sync.service;

import android.content.ContentResolver;
import android.database.Cursor;

import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.xmpp.util.CancellableRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SyncAllTask implements CancellableRunnable {

    // all sync tasks
    private final SyncTask[] syncTasks;

    /**
     * Set by cancel and read by run, which may be on different threads.
     */
    private final AtomicBoolean skip = new AtomicBoolean(false);

    /**
     * Matches contact rows whose account_type equals the VK type value.
     */
    private static final String SELECTION = "account_type = " + AccountType.VKONTAKTE.getValue();

    public SyncAllTask(Account account, ContentResolver contentResolver) {
        L.v("SyncAllTask: init " + account.type);
        // The order is decided once, here. A VK contact row written after construction does not
        // change it.
        if (wasSyncVK()) {
            syncTasks = new SyncTask[]{
                    new SyncChatsTask(contentResolver, account),
                    new SyncChatMessagesTask(account),
                    new SyncContactsTask(account)
            };
        } else {
            syncTasks = new SyncTask[]{
                    new SyncContactsTask(account),
                    new SyncChatsTask(contentResolver, account),
                    new SyncChatMessagesTask(account)
            };
        }
    }

    @Override
    public void run() {
        L.v("SyncAllTask: run");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        for (SyncTask syncTask : syncTasks) {
            L.v("SyncAllTask: task " + syncTask);
            if (syncTask != null) {
                // The flag is checked before each task, so a cancel only takes effect between
                // tasks.
                if (!skip.get()) {
                    syncTask.run();
                }
            }
        }
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        L.v("SyncAllTask: cancel, may interrupt " + mayInterruptIfRunning);
        // A cancel without interruption leaves the flag unset, so every remaining task still runs.
        if (mayInterruptIfRunning) {
            skip.set(true);
        }
    }

    /**
     * A null cursor counts as no VK rows, which puts contacts first. A non-null cursor is closed
     * after counting.
     */
    private boolean wasSyncVK() {
        final Cursor cursor = MessengerContentProvider.instance().query(
                new ContactTable().CONTENT_URI, null, SELECTION, null, null);
        if (cursor != null) {
            boolean result = cursor.getCount() > 0;
            cursor.close();
            L.d("wasSyncVk " + result);
            return result;
        }
        L.d("wasSyncVk false");
        return false;
    }
}
