/*
 * Keeps one Smack XMPP connection per account and mirrors its traffic into the app's content
 * provider. tryToConnect gets a connection from Connections and, if it is connected, attaches four
 * listeners. Connection events wake the surrounding loop, new chats are saved and given the
 * message listener, incoming messages and chat states are stored or broadcast, and added roster
 * entries become contacts. sendMessage sends text to the server and records it in the database.
 * Connecting and disconnecting are synchronized, while readers copy the volatile field into a
 * local before use.
 */
package com.evvevan.messenger.xmpp.service;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.miriria.mms.MmsApp;
import com.miriria.mms.transaction.MessagingNotification;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.util.Collections;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.ChatStateManager;

public final class XmppAccountConnection extends LoopedAccountConnection {

    /**
     * Null, or a connection no longer connected, means no usable connection. It is set only by
     * tryToConnect and reset to null by tryToDisconnect.
     */
    @Nullable
    private volatile Connection connection;

    /**
     * Registered on each new connection and removed in tryToDisconnect, so the same instance must
     * be used for both calls.
     */
    @Nonnull
    private final XmppConnectionListener connectionListener = new XmppConnectionListener();

    @Nonnull
    private final XmppChatListener chatListener = new XmppChatListener();

    @Nonnull
    private final XmppRosterListener rosterListener = new XmppRosterListener();

    /**
     * Shared by every chat, so initChat can find it in a chat's listener list and avoid adding it
     * twice.
     */
    @Nonnull
    private final XmppMessageListener messageListener = new XmppMessageListener();

    public XmppAccountConnection(@Nonnull Context context, @Nonnull Account account) {
        super(context, account);
    }

    @Override
    public void reconnectIfDisconnected() throws AccountConnectionException {
        // A live connection is left alone here. One that the server closed, or that drops with an
        // error (nulled by connectionClosedOnError), is replaced by a new one.
        if (!isConnected()) {
            // Every connect from this class passes attempt 0 to the connection factory.
            tryToConnect(0);
        }
    }

    @Override
    public void disconnect() {
        tryToDisconnect();
    }

    public boolean isConnected() {
        // Copied into a local because the volatile field can be nulled by another thread between
        // the null check and the isConnected call.
        final Connection connection = this.connection;
        return connection != null && connection.isConnected();
    }

    public synchronized Connection tryToConnect() throws AccountConnectionException {
        return tryToConnect(0);
    }

    /**
     * Synchronized so two callers cannot both obtain a connection and overwrite each other. If the
     * factory returns null, the field is left as it was and returned.
     */
    private synchronized Connection tryToConnect(int connectionAttempt) throws AccountConnectionException {
        // Re-checked under the lock, so a second caller that was waiting finds the first caller's
        // live connection and does not open another.
        if (!isConnected()) {
            final Connection connection = Connections.tryGetConnection(this.account, connectionAttempt);
            if (connection != null) {
                addListenersForConnection(connection);
                this.connection = connection;
            }
        }

        return this.connection;
    }

    private void addListenersForConnection(@Nonnull Connection connection) {
        // A connection that is not yet connected is still stored by tryToConnect, but it gets none
        // of these listeners.
        if (connection.isConnected()) {
            L.v("addListenersForConnection");
            connection.addConnectionListener(connectionListener);
            connection.getChatManager().addChatListener(chatListener);
            connection.getRoster().addRosterListener(rosterListener);
            // Requesting the manager makes Smack create one for this connection, which lets
            // chat-state events reach stateChanged.
            ChatStateManager.getInstance(connection);
        }
    }

    private synchronized void tryToDisconnect() {
        L.v("disconnect");
        if (connection != null) {

            // Roster and chat listeners are removed before disconnecting, so shutdown does not
            // feed events into this object or the database.
            final Roster roster = connection.getRoster();
            if (roster != null) {
                roster.removeRosterListener(rosterListener);
            }

            final ChatManager chatManager = connection.getChatManager();
            if (chatManager != null) {
                chatManager.removeChatListener(chatListener);
            }

            if (connection.isConnected()) {
                connection.disconnect();
            }

            // Removed only after disconnect, so this listener is still registered while the
            // disconnect runs.
            connection.removeConnectionListener(connectionListener);
        }
        connection = null;
    }

    public Chat initChat(String threadId, String participant) {
        L.v("initChat " + threadId + ", participant " + participant);
        final Connection connection = this.connection;
        if (connection != null) {
            final ChatManager chatManager = connection.getChatManager();
            if (chatManager != null) {
                // An existing chat is reused by its thread id; on this path the message listener
                // is added only if it is missing, so messages are not handled twice.
                Chat chat = chatManager.getThreadChat(threadId);
                if (chat == null) {
                    L.v("initChat new chat");
                    chat = chatManager.createChat(participant, threadId, messageListener);
                } else if (!chat.getListeners().contains(messageListener)) {
                    L.v("initChat add message listener");
                    chat.addMessageListener(messageListener);
                }
                return chat;
            }
        }
        // Null when there is no connection or it has no chat manager; sendMessage ignores a null
        // chat.
        return null;
    }

    public void sendMessage(Chat chat, String message) {
        if (chat != null) {
            L.v("sendMessage " + message);
            try {
                // If sending throws, the database steps below are skipped and the error is only
                // logged, so the message is never recorded as sent.
                chat.sendMessage(message);
                MessagingContentHelper.updateXmppChat(contentResolver, account, chat, null, message);

                MessagingContentHelper.saveXmppSentMessage(contentResolver, account, chat, message);

                // The thread id is built from the account and the chat, the same id that
                // processMessage uses for received messages.
                MessagingContentHelper.updateChatVisibility(contentResolver, account.type, MessagingContentHelper.buildXmppThreadId(account, chat));
            } catch (XMPPException e) {
                L.e(e);
            }
        }
    }

    private class XmppChatListener implements ChatManagerListener {

        @Override
        public void chatCreated(@Nonnull Chat chat, boolean createdLocally) {
            // Fires for chats opened both locally and by the remote side.
            L.v("chatCreated thread " + MessagingContentHelper.buildXmppThreadId(account, chat) + ", " + createdLocally);
            MessagingContentHelper.saveXmppChat(contentResolver, account, chat);
            // Without this, messages in chats opened by the remote side would never reach
            // processMessage.
            chat.addMessageListener(messageListener);
            MessagingContentHelper.updateXmppChatMessagesState(contentResolver, account, chat);
        }
    }

    private class XmppConnectionListener implements ConnectionListener {

        @Override
        public void connectionClosed() {
            L.v("connectionClosed");
            // Wakes the loop, which replaces the closed connection unless it is stopping.
            continueLoop();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            L.v("connectionClosedOnError " + e);
            // Nulls the failed connection, so the loop's reconnectIfDisconnected opens a new one
            // once it is woken.
            disconnect();
            continueLoop();
        }

        @Override
        public void reconnectingIn(int seconds) {
            L.v("reconnectingIn " + seconds);
        }

        @Override
        public void reconnectionSuccessful() {
            L.v("reconnectionSuccessful");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            L.v("reconnectionFailed " + e);
        }
    }

    private class XmppMessageListener implements ChatStateListener {

        @Override
        public void processMessage(Chat chat, Message message) {
            L.v("processMessage chat thread id " + MessagingContentHelper.buildXmppThreadId(account, chat)
                    + " : message " + message.getBody() + ", from "
                    + message.getFrom()
                    + ", to " + message.getTo());
            // Messages with an empty body are neither stored nor counted as unread.
            if (!Utils.isEmpty(message.getBody())) {
                // The account is reloaded on each message, so a deactivation in the database takes
                // effect without reconnecting; while it is inactive, incoming messages are
                // dropped.
                final Account accountFromDatabase = Accounts.getAccountFromDatabase(contentResolver, account);
                final boolean isAccountOnline = isAccountOnline(accountFromDatabase);

                L.v("processMessage isAccountOnline " + isAccountOnline + ", accountFromDatabase " + accountFromDatabase);
                if (isAccountOnline) {
                    L.v("processMessage save");
                    final String threadId = MessagingContentHelper.buildXmppThreadId(account, chat);
                    GATracker.trackReceiveMessageEvent(AccountType.valueOf(account.type).getText());
                    // The thread is marked unread in the cache and in the database before the
                    // message row is saved.
                    LocalPhoneUnreadCache.getInstance().setUnreadState(threadId, account.type, true);
                    MessagingContentHelper.saveUnreadThreadToDatabase(
                            contentResolver, account.type, threadId
                    );
                    MessagingContentHelper.updateXmppChat(contentResolver, account, chat, message);

                    MessagingContentHelper.saveXmppReceivedMessage(contentResolver, account, chat, message);

                    MessagingContentHelper.updateChatVisibility(contentResolver, account.type, threadId);

                    MessagingNotification.blockingUpdateNewMessageIndicator(MmsApp.getApplication().getApplicationContext(), MessagingContentHelper.buildXmppThreadId(account, chat), false);
                }
            }
        }

        @Override
        public void stateChanged(Chat chat, ChatState chatState) {
            final String threadId = MessagingContentHelper.buildXmppThreadId(account, chat);
            L.v("stateChanged chat thread id " + threadId + ", state " + chatState.name());
            // Only composing counts as typing; every other state clears the typing indicator.
            switch (chatState) {
                case composing:
                    Connections.sendUserIsTypingEvent(account.type, threadId);
                    break;
                default:
                    Connections.sendUserIsNotTypingEvent(account.type, threadId);
                    break;
            }
        }

    }

    private boolean isAccountOnline(Account accountFromDatabase) {
        // A missing account counts as offline.
        return accountFromDatabase != null && accountFromDatabase.isActive;
    }

    private class XmppRosterListener implements RosterListener {

        /**
         * Only added entries are stored; updates, deletions and presence changes are just logged.
         */
        @Override
        public void entriesAdded(@Nonnull Collection<String> contactIds) {
            L.v("entriesAdded");
            saveContacts(contactIds);
        }

        @Override
        public void entriesUpdated(@Nonnull Collection<String> contactIds) {
            L.v("entriesUpdated");
        }

        @Override
        public void entriesDeleted(@Nonnull Collection<String> contactIds) {
            L.v("entriesDeleted");
        }

        @Override
        public void presenceChanged(@Nonnull Presence presence) {
            L.v("presenceChanged " + presence.getStatus() + ", from " + presence.getFrom());
        }

        private void saveContacts(Collection<String> contactIds) {
            // Contacts are skipped when the connection has already been cleared by a disconnect.
            if (!Collections.isEmpty(contactIds) && connection != null) {
                final Roster roster = connection.getRoster();
                if (roster != null) {
                    saveContactsToDatabase(contactIds, roster);
                }
            }
        }

        private void saveContactsToDatabase(Collection<String> contactIds, Roster roster) {
            // All contacts go into one batch, so one provider call covers the whole roster change.
            final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (String contactId : contactIds) {
                // Empty ids, ids without a roster entry, and entries for which the helper returns
                // no operation are left out of the batch.
                if (!Utils.isEmpty(contactId)) {
                    getAndAddRoster(roster, operations, contactId);
                }
            }
            MessagingContentHelper.applyBatch(MmsApp.getApplication().getContentResolver(), operations);
        }

        private void getAndAddRoster(Roster roster, ArrayList<ContentProviderOperation> operations, String contactId) {
            final RosterEntry entry = roster.getEntry(contactId);
            if (entry != null) {
                addOperation(roster, operations, entry);
            }
        }

        private void addOperation(Roster roster, ArrayList<ContentProviderOperation> operations, RosterEntry entry) {
            final ContentProviderOperation operation = MessagingContentHelper.saveXmppContactOperation(account, roster, entry, connection);
            if (operation != null) {
                operations.add(operation);
            }
        }
    }
}
