/*
 * Stores chat data from two backends, XMPP through Smack and VK through HTTP transactions, in the
 * app's content provider tables for chats, conversation messages, contacts and unread threads.
 * XMPP messages are written as they are sent or received. They are keyed by a thread id built from
 * the account type, the bare participant address and the account name. VK history, dialogs and
 * friends are fetched over HTTP and turned into lists of ContentProviderOperation, which callers
 * hand to applyBatch; some chat fields and deletions are instead written straight away. Read state
 * comes from the message direction, the server flag and whether the thread is the one
 * MessagingNotification reports as displayed.
 */
package com.evvevan.messenger.xmpp.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.miriria.mms.transaction.MessagingNotification;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.data.table.ConversationTable;
import com.evvevan.messenger.data.table.UnreadThreadsTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;
import com.evvevan.messenger.util.library.IO;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.http.HttpTransactions;
import com.evvevan.messenger.xmpp.user.User;
import com.evvevan.messenger.xmpp.vk.VkAccount;
import com.evvevan.messenger.xmpp.vk.VkAccountConfiguration;
import com.evvevan.messenger.xmpp.vk.VkError;
import com.evvevan.messenger.xmpp.vk.chat.VkMessagesGetDialogsHttpTransaction;
import com.evvevan.messenger.xmpp.vk.chat.VkMessagesGetHistoryHttpTransaction;
import com.evvevan.messenger.xmpp.vk.model.Friend;
import com.evvevan.messenger.xmpp.vk.model.MessagesResponse;
import com.evvevan.messenger.xmpp.vk.model.VkMessage;
import com.evvevan.messenger.xmpp.vk.user.ApiUserField;
import com.evvevan.messenger.xmpp.vk.user.VkFriendsGetHttpTransaction;
import com.evvevan.messenger.xmpp.vk.user.VkUsersGetHttpTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
public final class MessagingContentHelper {

    /**
     * Unread received messages newer than a date bound; the single argument is the lower bound in
     * milliseconds, supplied by getAllUnreadMessagesCursor. Type 0 is the received value written
     * by getXmppMessageState.
     */
    private static final String SELECTION_UNREAD_MESSAGES = "type = 0 AND read = 0 AND date > ? AND recipient_ids NOT NULL";

    /**
     * Matches one contact row by account type and backend contact id; arguments come from
     * buildArgs(type, id) in that order.
     */
    private static final String SELECTION_CONTACT_BY_ID = "account_type = ? AND contact_id = ?";

    // The closing/opening parentheses wrap the provider's WHERE clause so a GROUP BY can be injected
    private static final String SELECTION_MESSAGES_IDS = "account_type = ? AND chat_original_id = ? AND read = 0) GROUP BY (chat_original_id";

    /**
     * GROUP_CONCAT joins the original ids of a group into one string separated by ", ". For
     * example, unread ids 11, 12 and 15 give "11, 12, 15". Because SELECTION_MESSAGES_IDS groups
     * by chat, getUnreadMessagesIds reads a single cell.
     */
    public static final String[] PROJECTION_MESSAGES_IDS = new String[]{
            "GROUP_CONCAT(original_id, ', ')",
    };

    /**
     * Takes no arguments; lastXmppMessageTime pairs it with "date DESC LIMIT 1" to get the newest
     * unread received row for any account type.
     */
    private static final String SELECTION_LAST_MESSAGE = "type = 0 AND read = 0";

    /**
     * Table helpers whose CONTENT_URI values are the targets of every query, update and batch
     * operation in this class.
     */
    private static final ConversationTable CONVERSATION_TABLE = new ConversationTable();

    private static final ContactTable CONTACT_TABLE = new ContactTable();

    private static final ChatTable CHAT_TABLE = new ChatTable();
    private static final UnreadThreadsTable UNREAD_THREADS_TABLE = new UnreadThreadsTable();

    /**
     * Appended to an absolute cache path by string concatenation, so it must start with the
     * separator.
     */
    private static final String AVATARS_CACHE_FOLDER = "/Avatars";

    private static final String AVATARS_EXTENSION = ".jpg";

    private static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
            + "\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
            + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25})+");

    /**
     * Separates the three parts of an XMPP thread id built by buildXmppThreadId.
     */
    private static final String THREAD_SEPARATOR = ":";

    /**
     * Selects the typing placeholder row of one chat; the third argument is always USER_TYPING_ID,
     * via buildUserTypingSelectionArgs.
     */
    private static final String SELECTION_USER_TYPING = "account_type = ? AND chat_original_id = ? AND original_id = ?";

    /**
     * Reserved original_id for the typing placeholder row. Every typing method selects on it
     * together with the account type and chat id.
     */
    private static final String USER_TYPING_ID = "-2";

    private MessagingContentHelper() {
    }

    /**
     * Finds the chat whose recipient_ids equals the address extracted from recipientId and returns
     * its original_id. The result is null when no row matches or the query returns no cursor. Only
     * the first matching row is read.
     */
    public static String getXmppThread(ContentResolver contentResolver, int accountType, String recipientId) {
        Cursor query = contentResolver.query(CHAT_TABLE.CONTENT_URI, new String[]{"original_id"}, "account_type = ? AND recipient_ids = ?",
                buildArgs(accountType, getXmppParticipantMail(recipientId)), null);

        String threadId = null;
        if (query != null) {
            if (query.moveToFirst()) {
                threadId = query.getString(0);
            }
            query.close();
        }
        return threadId;
    }

    /**
     * Convenience overload that takes the subject and body from the Smack message.
     */
    public static void updateXmppChat(ContentResolver contentResolver,
                                      Account account, Chat chat, Message message) {
        updateXmppChat(contentResolver, account, chat, message.getSubject(), message.getBody());
    }

    /**
     * Sets the chat's snippet and title from the latest message and flags has_messages. The row is
     * matched by account type and the lowercased bare participant address, the same key that
     * saveXmppChat uses.
     */
    public static void updateXmppChat(ContentResolver contentResolver,
                                      Account account, Chat chat, String subject, String body) {
        ContentValues chatValues = new ContentValues();
        chatValues.put("snippet", body);
        chatValues.put("title", subject);
        chatValues.put("has_messages", 1);

        L.v("updateXmppChat values " + chatValues);

        contentResolver.update(CHAT_TABLE.CONTENT_URI, chatValues, "account_type = ? AND recipient_ids = ?",
                buildArgs(account.type,
                        getXmppParticipantMail(chat.getParticipant().toLowerCase(Locale.ENGLISH))));
    }

    /**
     * Builds a local outgoing Message from the account's own login, so getXmppMessageState
     * classifies it as sent, then inserts it as a conversation row.
     */
    public static void saveXmppSentMessage(ContentResolver contentResolver, Account account,
                                           Chat chat, String text) {
        Message sentMessage = buildSentMessage(account, text);
        ContentValues values = buildXmppMessageValues(account, chat, sentMessage);
        contentResolver.insert(CONVERSATION_TABLE.CONTENT_URI, values);
    }

    /**
     * Inserts an incoming message. Its direction comes from comparing the sender with the login,
     * and it is stored as read only while its thread is on screen.
     */
    public static void saveXmppReceivedMessage(ContentResolver contentResolver, Account account, Chat chat,
                                               Message message) {
        ContentValues values = buildXmppMessageValues(account, chat, message);
        contentResolver.insert(CONVERSATION_TABLE.CONTENT_URI, values);
    }

    /**
     * The sender is set to the account login, which makes the contains check in
     * getXmppMessageState return 1.
     */
    private static Message buildSentMessage(Account account, String text) {
        Message sentMessage = new Message();
        sentMessage.setType(Message.Type.chat);
        sentMessage.setBody(text);
        sentMessage.setFrom(account.configuration.getLogin());
        return sentMessage;
    }

    /**
     * Writes the values from buildXmppChatValues, which set date to now and reset read and
     * has_messages to 0, onto the chat matched by account type and bare participant address.
     */
    public static void saveXmppChat(ContentResolver contentResolver, Account account, Chat chat) {
        ContentValues values = buildXmppChatValues(account, chat);
        contentResolver.update(CHAT_TABLE.CONTENT_URI, values, "account_type = ? AND recipient_ids = ?",
                buildArgs(account.type,
                        getXmppParticipantMail(chat.getParticipant().toLowerCase(Locale.ENGLISH))));
    }

    /**
     * Recomputes has_messages by counting the conversation rows for the thread. Unlike the other
     * chat updates, the row is matched by original_id, the composite thread id, rather than by
     * recipient_ids.
     */
    public static void updateXmppChatMessagesState(ContentResolver contentResolver, Account account,
                                                   Chat chat) {
        ContentValues chatValues = new ContentValues();
        chatValues.put("has_messages", hasXmppChatMessages(contentResolver, account, chat));

        L.v("updateXmppChatMessagesState values " + chatValues);

        contentResolver.update(CHAT_TABLE.CONTENT_URI, chatValues, "account_type = ? AND original_id = ?",
                buildArgs(account.type, buildXmppThreadId(account, chat)));
    }

    /**
     * original_id holds the composite thread id. buildXmppMessageValues writes the same id into
     * chat_original_id, which links message rows to this chat row.
     */
    private static ContentValues buildXmppChatValues(Account account, Chat chat) {
        ContentValues values = new ContentValues();
        values.put("date", new Date().getTime());
        values.put("recipient_ids",
                getXmppParticipantMail(chat.getParticipant().toLowerCase(Locale.ENGLISH)));
        values.put("read", 0);
        values.put("original_id", buildXmppThreadId(account, chat));
        values.put("account_type", account.type);
        values.put("account_name", account.name);
        values.put("has_messages", 0);

        L.v("saveXmppChat values " + values);

        return values;
    }

    /**
     * date is the local time of insertion in milliseconds, not a time taken from the packet.
     */
    private static ContentValues buildXmppMessageValues(Account account, Chat chat,
                                                        Message message) {
        ContentValues values = new ContentValues();
        values.put("original_id", message.getPacketID());
        values.put("chat_original_id", buildXmppThreadId(account, chat));
        values.put("account_type", account.type);
        values.put("type", getXmppMessageState(account, message));
        values.put("read", isXmppMessageRead(account, chat));
        values.put("date", System.currentTimeMillis());
        values.put("body", message.getBody());
        values.put("title", message.getSubject());

        L.v("buildXmppMessageOperation values " + values);

        return values;
    }

    /**
     * Stored as an int flag: 1 when at least one conversation row carries this thread id,
     * otherwise 0.
     */
    private static int hasXmppChatMessages(ContentResolver contentResolver, Account account, Chat chat) {
        return countMessages(contentResolver, account.type, buildXmppThreadId(account, chat)) > 0 ? 1 : 0;
    }

    /**
     * Returns the first address-like substring, or the input unchanged when nothing matches; for
     * example, "room" stays "room". The argument must be non-null, because Pattern.matcher throws
     * on null.
     */
    public static String getXmppParticipantMail(String chatParticipantId) {
        String recipientEmail = chatParticipantId;
        final Matcher matcher = EMAIL_PATTERN.matcher(chatParticipantId);
        if (matcher.find()) {
            recipientEmail = matcher.group();
        }
        return recipientEmail;
    }

    // 1 for sent, 0 for received
    private static int getXmppMessageState(Account account, Message message) {
        return account.configuration.getLogin()
                .contains(message.getFrom()) ? 1 : 0;
    }

    /**
     * A message written through this path counts as read only while its thread is the one
     * currently displayed.
     */
    private static int isXmppMessageRead(Account account, Chat chat) {
        return isMessageThreadCurrentlyDisplayed(buildXmppThreadId(account, chat));
    }

    /**
     * Returns null when the connection is missing or unauthenticated, or the roster is empty.
     * Otherwise it returns one operation per roster entry whose vCard loaded. The connection is
     * disconnected before returning; the operations are not applied here, and callers pass them to
     * applyBatch.
     */
    public static ArrayList<ContentProviderOperation> handleXmppRoster(Account account)
            throws AccountConnectionException {
        L.v("handleXmppRoster account type " + account.type + ", name " + account.name);
        ArrayList<ContentProviderOperation> contentProviderOperations = null;
        final Connection connection = Connections.getXmpp(account);

        if (connection != null && connection.isAuthenticated()) {
            final Roster roster = connection.getRoster();
            if (roster != null) {
                final Collection<RosterEntry> entries = roster.getEntries();
                if (!Collections.isEmpty(entries)) {
                    contentProviderOperations = new ArrayList<>();
                    for (RosterEntry entry : entries) {
                        L.v("entry " + entry);
                        final ContentProviderOperation operation = saveXmppContactOperation(account, roster, entry, connection);
                        // A null result means the vCard load failed; that entry is skipped and the
                        // rest of the roster is still processed.
                        if (operation != null) {
                            contentProviderOperations.add(operation);
                        }
                    }
                }
            }
        }
        connection.disconnect();
        return contentProviderOperations;
    }

    /**
     * Loads the entry's vCard over the connection and saves any avatar to disk first, so its file
     * URI can be stored. It then builds an update selected by account type and JID. An
     * XMPPException or IllegalArgumentException is logged, and null is returned.
     */
    public static ContentProviderOperation saveXmppContactOperation(Account account, Roster roster,
                                                                    RosterEntry entry, Connection connection) {
        try {
            final VCard vCard = new VCard();

            vCard.load(connection, entry.getUser());

            L.v("vCard " + vCard);
            final ContentValues values = new ContentValues();
            values.put("display_name", vCard.getField("FN"));
            values.put("contact_id", entry.getUser());
            values.put("email", vCard.getEmailWork());
            values.put("online", isXmppOnline(roster, entry));
            values.put("account_type", account.type);
            values.put("account_name", account.name);
            // lookup holds the owning account's login, which ties each contact row to the account
            // it came from.
            values.put("lookup", account.configuration.getLogin());
            final String avatar = saveAvatar(vCard, entry);
            values.put("photo_thumb_uri", avatar);
            L.v("saveXmppContactOperation " + values);
            return ContentProviderOperation.newUpdate(CONTACT_TABLE.CONTENT_URI)
                    .withSelection(SELECTION_CONTACT_BY_ID, buildArgs(account.type, entry.getUser()))
                    .withValues(values)
                    .build();
        } catch (XMPPException e) {
            L.e(e);
        } catch (IllegalArgumentException e) {
            L.e(e);
        }
        return null;
    }

    public static String buildXmppThreadId(Account account, Chat chat) {
        return buildXmppThreadId(account, chat.getParticipant());
    }

    public static String buildXmppThreadId(Account account, String recipientId) {
        final StringBuilder builder = new StringBuilder();
        builder.append(account.type)
                .append(THREAD_SEPARATOR)
                .append(getXmppParticipantMail(recipientId).toLowerCase(Locale.ENGLISH))
                .append(THREAD_SEPARATOR)
                .append(account.name);
        return builder.toString();
    }

    /**
     * The file name is the JID plus ".jpg", and an existing file is overwritten. Returns the file
     * URI as a string, or null when the vCard has no avatar bytes or writing fails.
     */
    private static String saveAvatar(VCard vCard, RosterEntry entry) {
        final String avatarName = entry.getUser() + AVATARS_EXTENSION;
        final byte[] avatarData = vCard.getAvatar();
        String avatarPath = null;
        if (avatarData != null && avatarData.length != 0) {
            final File avatarsFolder = getAvatarsFolder();
            final File file = new File(avatarsFolder, avatarName);

            // The URI is computed before writing, and the catch block clears it, so a failed write
            // never leaves a path pointing at an incomplete file.
            avatarPath = Uri.fromFile(file).toString();

            OutputStream outputStream = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                outputStream = new FileOutputStream(file);
                outputStream.write(avatarData, 0, avatarData.length);
                outputStream.flush();
                L.d("Created avatar " + avatarName);
            } catch (Exception e) {
                L.e(e);
                avatarPath = null;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        L.e(e);
                    }
                }
            }
        }
        return avatarPath;
    }

    /**
     * Uses the external cache directory when IO reports media storage mounted, otherwise the
     * internal one. It creates that directory and the Avatars subfolder with single-level mkdir
     * calls. Returns null when the app reports no cache directory.
     */
    private static File getAvatarsFolder() {
        File avatarsCacheDir = null;

        File mediaCacheDir = null;
        if (IO.isMediaStorageMounted()) {
            mediaCacheDir = Utils.getApp().getExternalCacheDir();
            L.d("useExternalStorage");
        } else {
            mediaCacheDir = Utils.getApp().getCacheDir();
            L.d("useInternalStorage");
        }
        if (mediaCacheDir != null) {
            if (!mediaCacheDir.exists()) {
                mediaCacheDir.mkdir();
            }
            avatarsCacheDir = new File(mediaCacheDir.getAbsolutePath()
                    + AVATARS_CACHE_FOLDER);
            if (!avatarsCacheDir.exists()) {
                avatarsCacheDir.mkdir();
                L.d("avatarsCacheDirCreated");
            }
        }
        return avatarsCacheDir;
    }

    /**
     * 1 when Smack reports the entry's presence as available, otherwise 0, for the integer online
     * column.
     */
    private static int isXmppOnline(Roster roster, RosterEntry entry) {
        return roster.getPresence(entry.getUser()).isAvailable() ? 1 : 0;
    }

    /**
     * VK messages use the peer user id as chat_original_id, not a composite id like the XMPP
     * threads.
     */
    public static void saveVkMessage(ContentResolver contentResolver, VkMessage vkMessage) {
        contentResolver.insert(CONVERSATION_TABLE.CONTENT_URI, buildVkMessageValues(vkMessage.getUserId(), vkMessage));

    }

    /**
     * Loads the stored VK account, wraps it with Accounts.build, and requests the photo and names
     * for one user id. Returns the first user in the response, or null when the response is empty
     * or any exception is thrown.
     */
    public static User getUnknownVkUser(String userId) {
        AccountsDatabaseWrapper databaseWrapper = AccountsDatabaseWrapper.getInstance();
        Account account = databaseWrapper.getAccountByType(Accounts.Type.VKONTAKTE);
        VkAccount vkAccount = (VkAccount) Accounts.build(account);

        List<ApiUserField> fields = new ArrayList<>();
        fields.add(ApiUserField.photo_medium);
        fields.add(ApiUserField.first_name);
        fields.add(ApiUserField.last_name);
        User unknownVkUser = null;
        try {
            List<User> response = HttpTransactions.execute(VkUsersGetHttpTransaction.newInstance(vkAccount, userId, fields));
            if (!Collections.isEmpty(response)) {
                unknownVkUser = response.get(0);
            }
        } catch (Exception e) {
            L.e(e);
        }
        return unknownVkUser;
    }

    /**
     * Fetches the peer's history and applies the resulting batch at once. On an IOException the
     * stack trace is printed and nothing is applied.
     */
    public static void getVkHistoryMessages(ContentResolver contentResolver, String userId, VkAccount vkAccount) {
        try {
            final ArrayList<ContentProviderOperation> operations = handleVkMessages(userId, vkAccount);
            applyBatch(contentResolver, operations);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor must already be positioned by the caller, with the user id in its first column.
     */
    public static ArrayList<ContentProviderOperation> handleVkMessages(Cursor cursor, VkAccount vkAccount) throws IOException {
        return handleVkMessages(cursor.getString(0), vkAccount);
    }

    /**
     * Requests one history page at offset 0, using the chat's stored last_message_id as the
     * baseline. If any new message is unread, the thread is recorded in the unread table and the
     * unread cache is refreshed. The message operations are returned unapplied, but
     * last_message_id and chat_visible are written directly inside getVkMessages.
     */
    public static ArrayList<ContentProviderOperation> handleVkMessages(String userId, VkAccount vkAccount) throws IOException {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        int offset = 0;
        final String lastMessageId = getLastMessageId(userId);
        final boolean allMessagesRead = getVkMessages(vkAccount, userId, operations, offset, lastMessageId);
        if (!allMessagesRead) {
            saveUnreadThreadToDatabase(Utils.getApp().getContentResolver(), AccountType.VKONTAKTE.getValue(), userId);
            LocalPhoneUnreadCache.getInstance().refresh();
        }
        return operations;
    }

    /**
     * Null when no VK chat row matches or the column is empty; getVkMessages then treats every
     * fetched message as new.
     */
    private static String getLastMessageId(String userId) {
        Cursor query = Utils.getApp().getContentResolver().query(CHAT_TABLE.CONTENT_URI, new String[]{"last_message_id"},
                "account_type = ? AND original_id = ?", new String[]{String.valueOf(Accounts.Type.VKONTAKTE), userId}, null);

        String lastMessageId = null;
        if (query != null) {
            if (query.moveToFirst()) {
                lastMessageId = query.getString(0);
            }
            query.close();
        }
        return lastMessageId;
    }

    /**
     * Treats the first message as the latest: its id becomes the chat's last_message_id, and the
     * whole list is skipped when it equals the stored id. For example, with stored "100" and a
     * response of "102", "101", "100", the stored id becomes "102" and operations are built for
     * 102 and 101; if 101 is unread, the result is false. A VK error is only logged. The result is
     * true when nothing new arrived.
     */
    private static boolean getVkMessages(VkAccount vkAccount, String userId, ArrayList<ContentProviderOperation> operations, int offset, String lastMessageId) throws IOException {
        boolean allMessagesRead = true;
        L.d("getVkMessages offset " + offset);
        final MessagesResponse messagesResponse = getVkMessagesResponse(vkAccount, userId, offset, lastMessageId);
        final List<VkMessage> messages = messagesResponse.getMessages();
        if (messagesResponse.getError() != null) {
            final VkError error = messagesResponse.getError();
            L.v("VK error msg=" + error.getErrorDescription());
        }

        if (!Collections.isEmpty(messages)) {
            final String newMessageId = messages.get(0).getMessageId();
            // A null baseline means no earlier sync, so the page is always processed.
            if (lastMessageId == null || !lastMessageId.equals(newMessageId)) {
                updateChatLastMessageId(userId, messages.get(0).getMessageId());
                updateChatVisibility(Utils.getApp().getContentResolver(), Accounts.Type.VKONTAKTE, userId);
                for (VkMessage vkMessage : messages) {
                    if (!vkMessage.getMessageId().equals(lastMessageId)) {
                        // One unread message among the new ones is enough to make the result
                        // false.
                        allMessagesRead &= getVkReadState(userId, vkMessage) == 1;
                        operations.add(buildVkMessageOperation(userId, vkMessage));
                    }
                }
            }
        }
        return allMessagesRead;
    }

    /**
     * Wraps the history request for one peer; offset and lastMessageId are passed to the
     * transaction unchanged.
     */
    private static MessagesResponse getVkMessagesResponse(VkAccount vkAccount, String userId, int offset, String lastMessageId) throws IOException {
        return HttpTransactions.execute(VkMessagesGetHistoryHttpTransaction.forUser(vkAccount, userId, offset, lastMessageId));
    }

    /**
     * Wraps the dialogs request for one page, starting at the given offset.
     */
    private static MessagesResponse getVkChatsResponse(VkAccount vkAccount, int offset) throws IOException {
        return HttpTransactions.execute(VkMessagesGetDialogsHttpTransaction.newInstance(vkAccount, offset));
    }

    /**
     * Selects the message row by account type, peer id and message id, then writes the full values
     * from buildVkMessageValues.
     */
    private static ContentProviderOperation buildVkMessageOperation(String userId, VkMessage vkMessage) {
        return ContentProviderOperation.newUpdate(CONVERSATION_TABLE.CONTENT_URI)
                .withSelection("account_type = ? AND chat_original_id = ? AND original_id = ?", buildArgs(Accounts.Type.VKONTAKTE, userId, vkMessage.getMessageId()))
                .withValues(buildVkMessageValues(userId, vkMessage))
                .build();
    }

    /**
     * VK dates are seconds held as strings, so they are parsed and multiplied by 1000;
     * "1500000000" becomes 1500000000000 ms. A non-numeric date throws NumberFormatException. type
     * stores getOut unchanged.
     */
    private static ContentValues buildVkMessageValues(String userId, VkMessage vkMessage) {
        ContentValues values = new ContentValues();
        values.put("original_id", vkMessage.getMessageId());
        values.put("chat_original_id", userId);
        values.put("account_type", Accounts.Type.VKONTAKTE);
        values.put("type", vkMessage.getOut());
        values.put("read", getVkReadState(userId, vkMessage));
        values.put("date", Long.valueOf(vkMessage.getDate()) * 1000);
        values.put("body", vkMessage.getBody());
        values.put("title", vkMessage.getTitle());

        L.d("buildVkMessageOperation values " + values);
        return values;
    }

    /**
     * Written straight through the resolver, not as a batched operation, so it takes effect even
     * if the caller's batch is never applied.
     */
    public static void updateChatLastMessageId(String userId, String lastMessageId) {
        final ContentValues values = new ContentValues();
        values.put("last_message_id", lastMessageId);
        Utils.getApp().getContentResolver().update(CHAT_TABLE.CONTENT_URI, values, "account_type = ? AND original_id = ?", new String[]{String.valueOf(Accounts.Type.VKONTAKTE), userId});
        L.d("updateChatLastMessageId userId=" + userId + " lastMessageId=" + lastMessageId);
    }

    /**
     * Matches the chat by original_id, whereas buildVkChatOperation matches recipient_ids;
     * buildVkChatValues writes the same user id into both columns, so both keys reach the same
     * row.
     */
    public static void updateVkChat(ContentResolver contentResolver, VkMessage vkMessage) {
        contentResolver.update(CHAT_TABLE.CONTENT_URI, buildVkChatValues(vkMessage), "account_type = ? AND original_id = ?",
                new String[]{String.valueOf(Accounts.Type.VKONTAKTE), vkMessage.getUserId()});
    }

    /**
     * Pages through all dialogs from offset 0, collecting update operations for changed chats and
     * every peer id seen. Stored VK chats whose peer was not seen are then deleted immediately,
     * while the updates are returned for the caller to apply.
     */
    public static ArrayList<ContentProviderOperation> handleVkChats(ContentResolver contentResolver, VkAccount vkAccount) throws IOException {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        final ArrayList<String> chatsIds = new ArrayList<>();
        int offset = 0;
        getVkChats(contentResolver, vkAccount, operations, chatsIds, offset);

        // No ids (the fetch failed or returned nothing) would match, and delete, every VK chat.
        if (!Collections.isEmpty(chatsIds)) {
            checkDeletedChats(chatsIds);
        }
        return operations;
    }

    private static ContentProviderOperation buildVkChatOperation(VkMessage vkMessage) {
        return ContentProviderOperation.newUpdate(CHAT_TABLE.CONTENT_URI)
                .withSelection("account_type = ? AND recipient_ids = ?", buildArgs(Accounts.Type.VKONTAKTE, vkMessage.getUserId()))
                .withValues(buildVkChatValues(vkMessage))
                .build();
    }

    /**
     * Optional fields are only put when non-empty, so an update with a missing body, title, name
     * or photo leaves the stored value in place instead of blanking it. original_id and
     * recipient_ids both hold the peer user id.
     */
    private static ContentValues buildVkChatValues(VkMessage vkMessage) {
        ContentValues values = new ContentValues();
        values.put("date", Long.valueOf(vkMessage.getDate()) * 1000);
        values.put("recipient_ids", vkMessage.getUserId());
        values.put("read", getVkReadState(vkMessage.getUserId(), vkMessage));
        values.put("original_id", vkMessage.getUserId());
        values.put("account_type", Accounts.Type.VKONTAKTE);
        values.put("has_messages", 1);
        if (!Utils.isEmpty(vkMessage.getBody())) {
            values.put("snippet", vkMessage.getBody());
        }
        if (!Utils.isEmpty(vkMessage.getTitle())) {
            values.put("title", vkMessage.getTitle());
        }
        if (!Utils.isEmpty(vkMessage.userName)) {
            values.put("chat_display_name", vkMessage.userName);
        }
        if (!Utils.isEmpty(vkMessage.userPhoto)) {
            values.put("chat_photo", vkMessage.userPhoto);
        }
        L.d("buildVkChatValues " + values);
        return values;
    }

    /**
     * Returns null when the friend list is empty. Otherwise it returns update operations for
     * friends whose stored data differs, followed by delete operations for stored contacts no
     * longer in the list. User ids must be numeric, or Long.valueOf throws.
     */
    public static ArrayList<ContentProviderOperation> handleVkFriends(Account account, VkAccount vkAccount) throws IOException {
        ArrayList<ContentProviderOperation> contentProviderOperations = null;
        List<Friend> friends = getVkFriends(account, vkAccount);
        if (!Collections.isEmpty(friends)) {
            contentProviderOperations = new ArrayList<>();
            final ArrayList<Long> friendsIds = new ArrayList<>();
            for (Friend friend : friends) {
                friendsIds.add(Long.valueOf(friend.getUserId()));
                if (isFriendUpdated(friend)) {
                    contentProviderOperations.add(saveVkContactOperation(account, friend));
                }
            }
            contentProviderOperations.addAll(checkDeletedFriends(friendsIds));
        }
        return contentProviderOperations;
    }

    /**
     * contact_id is stored as a Long, while the selection passes the same id as a string. The
     * display name joins the first and last names, and the birthday is reformatted by
     * BirthdayUtils.
     */
    public static ContentProviderOperation saveVkContactOperation(Account account, Friend friend) {
        final ContentValues values = new ContentValues();
        values.put("display_name", buildVkDisplayName(friend));
        values.put("contact_id", Long.valueOf(friend.getUserId()));
        values.put("online", friend.isOnline());
        values.put("account_type", account.type);
        values.put("lookup", account.configuration.getLogin());
        values.put("photo_thumb_uri", friend.getPhotoMedium());
        values.put("sex", friend.getSex());
        values.put("nick_name", friend.getNickname());
        values.put("birthday", BirthdayUtils.formatVkBirthday(friend.getBirthDay()));

        L.d("saveVkContactOperation " + values);
        return ContentProviderOperation.newUpdate(CONTACT_TABLE.CONTENT_URI)
                .withSelection(SELECTION_CONTACT_BY_ID, buildArgs(account.type, String.valueOf(friend.getUserId())))
                .withValues(values)
                .build();
    }

    /**
     * With first "Ann" and last "Lee" the name is "Ann Lee". An empty first name gives "Lee", and
     * an empty last name gives "Ann " with a trailing space, because appendText adds the separator
     * before checking the text.
     */
    private static String buildVkDisplayName(Friend friend) {
        final StringBuilder builder = new StringBuilder();
        appendText(builder, friend.getFirstName());
        appendText(builder, friend.getLastName());
        return builder.toString();
    }

    /**
     * Recursive paging: each call records every peer id, adds an operation for chats isChatUpdated
     * reports as changed, then calls itself with the offset advanced by the response's getCount().
     * Paging stops when a response is null or has no messages.
     */
    private static void getVkChats(ContentResolver contentResolver, VkAccount vkAccount, List<ContentProviderOperation> operations, List<String> chatsIds, int offset) throws IOException {
        final MessagesResponse messagesResponse = getVkChatsResponse(vkAccount, offset);
        if (messagesResponse != null && !Collections.isEmpty(messagesResponse.getMessages())) {
            final List<VkMessage> messages = messagesResponse.getMessages();
            for (VkMessage vkMessage : messages) {
                chatsIds.add(vkMessage.getUserId());
                if (isChatUpdated(vkMessage)) {
                    L.d("chatUpdated userName=" + vkMessage.userName);
                    operations.add(buildVkChatOperation(vkMessage));
                }
            }
            getVkChats(contentResolver, vkAccount, operations, chatsIds, offset + messagesResponse.getCount());
        }
    }

    /**
     * The configuration is cast to VkAccountConfiguration to get the VK user id; any other
     * configuration type throws ClassCastException.
     */
    private static List<Friend> getVkFriends(Account account, VkAccount vkAccount) throws IOException {
        return HttpTransactions.execute(VkFriendsGetHttpTransaction.newInstance(vkAccount, ((VkAccountConfiguration) account.configuration).getUserId()));
    }

    /**
     * Bitwise OR of three 0/1 flags: a message counts as read when getOut is set, when the peer's
     * thread is on screen, or when VK marks it read. For example, 0 | 0 | 0 gives 0 (unread), and
     * any single 1 gives 1. For VK the displayed thread id compared here is the peer user id.
     */
    private static int getVkReadState(String userId, VkMessage vkMessage) {
        return vkMessage.getOut() | isMessageThreadCurrentlyDisplayed(userId) | vkMessage.getReadState();
    }

    /**
     * Inserts only when no entry exists for this thread and type, so repeated unread arrivals keep
     * a single row.
     */
    public static void saveUnreadThreadToDatabase(ContentResolver contentResolver, int accountType, String threadId) {
        if (!UNREAD_THREADS_TABLE.entriesExist(contentResolver, String.valueOf(threadId), accountType)) {
            L.d("saveUnreadThreadToDatabase type " + accountType + ", thread " + threadId);
            final ContentValues contentValues = new ContentValues();
            contentValues.put("thread_id", threadId);
            contentValues.put("thread_type", accountType);
            contentResolver.insert(UNREAD_THREADS_TABLE.getContentUri(), contentValues);
        }
    }

    /**
     * Only ever sets chat_visible to 1; this method never hides a chat.
     */
    public static void updateChatVisibility(ContentResolver contentResolver, int accountType, String userId) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("chat_visible", 1);

        contentResolver.update(CHAT_TABLE.CONTENT_URI,
                contentValues,
                "account_type = ? AND original_id = ?",
                buildArgs(accountType, userId));
    }

    /**
     * queryParams.first is the lower date bound. queryParams.second is appended right after "date
     * desc", so it must be empty or begin with a space, e.g. " LIMIT 10" gives "date desc LIMIT
     * 10". The caller must close the cursor.
     */
    public static Cursor getAllUnreadMessagesCursor(ContentResolver contentResolver, Pair<Long, String> queryParams) {
        return contentResolver.query(CONVERSATION_TABLE.CONTENT_URI,
                ConversationTable.NOTIFICATION_PROJECTION,
                SELECTION_UNREAD_MESSAGES, new String[]{String.valueOf(queryParams.first)},
                "date desc" + queryParams.second);
    }

    /**
     * Sets the read flag of every row in the chat in one update, the typing placeholder row
     * included.
     */
    public static void setConversationMessagesState(ContentResolver contentResolver, int accountType, String chatOriginalID, boolean read) {
        L.d("setConversationMessagesState type " + accountType + ", thread " + chatOriginalID);
        final ContentValues values = new ContentValues();
        values.put("read", getReadStateValue(read));
        contentResolver.update(CONVERSATION_TABLE.CONTENT_URI,
                values,
                "account_type = ? AND chat_original_id = ?",
                buildArgs(accountType, chatOriginalID));
    }

    /**
     * Returns the comma-separated ids of the chat's unread messages, such as "11, 12". Because of
     * the GROUP BY, no unread rows means no group and no cursor row, so the result is null.
     */
    public static String getUnreadMessagesIds(ContentResolver contentResolver, int accountType, String chatOriginalID) {
        String idsArray = null;
        final Cursor cursor = contentResolver.query(CONVERSATION_TABLE.CONTENT_URI, PROJECTION_MESSAGES_IDS,
                SELECTION_MESSAGES_IDS, buildArgs(accountType, chatOriginalID), null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                idsArray = cursor.getString(0);
            }
            cursor.close();
        }
        return idsArray;
    }

    /**
     * Selects the contact by account type and contact id, so the recipient must be in the same
     * form stored in contact_id.
     */
    public static void updateUserStatus(ContentResolver contentResolver, int accountType, String recipient, boolean isAvailable) {
        final ContentValues values = new ContentValues();
        values.put("online", isAvailable ? 1 : 0);
        contentResolver.update(CONTACT_TABLE.CONTENT_URI,
                values,
                SELECTION_CONTACT_BY_ID,
                buildArgs(accountType, recipient));
    }

    /**
     * The placeholder is stored as a received message dated one minute ahead of now, so a
     * date-ordered list places it after messages stamped with the current time. The body is the
     * localized typing text, and the row is written with update against the placeholder selection.
     */
    public static void addUserIsTypingMessage(ContentResolver contentResolver, int accountType, String chatOriginId) {
        final ContentValues values = new ContentValues();
        values.put("account_type", accountType);
        values.put("original_id", USER_TYPING_ID);
        values.put("chat_original_id", chatOriginId);
        values.put("body", Res.getString(R.string.user_typing));
        values.put("date", getTypingMessageTime());
        values.put("type", 0);

        contentResolver.update(CONVERSATION_TABLE.CONTENT_URI,
                values,
                SELECTION_USER_TYPING,
                buildUserTypingSelectionArgs(accountType, chatOriginId));
    }

    /**
     * True when at least one placeholder row exists for the chat; only the first cursor move is
     * checked.
     */
    public static boolean hasUserIsTypingMessage(ContentResolver contentResolver, int accountType, String chatOriginId) {
        final Cursor cursor = contentResolver.query(CONVERSATION_TABLE.CONTENT_URI,
                null,
                SELECTION_USER_TYPING,
                buildUserTypingSelectionArgs(accountType, chatOriginId),
                null);
        boolean hasMessages = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                hasMessages = true;
            }
            cursor.close();
        }
        return hasMessages;
    }

    /**
     * Refreshes the placeholder only when it already exists, pushing its date another minute ahead
     * of now and rewriting its text.
     */
    public static void updateUserIsTypingMessage(ContentResolver contentResolver, int accountType, String chatOriginId) {
        final Cursor cursor = contentResolver.query(CONVERSATION_TABLE.CONTENT_URI,
                null,
                SELECTION_USER_TYPING,
                buildUserTypingSelectionArgs(accountType, chatOriginId),
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                addUserIsTypingMessage(contentResolver, accountType, chatOriginId);
            }
            cursor.close();
        }
    }

    /**
     * Deletes every placeholder row for the chat; real messages never match because the selection
     * requires USER_TYPING_ID.
     */
    public static void removeUserIsTypingMessage(ContentResolver contentResolver, int accountType, String chatOriginId) {
        contentResolver.delete(CONVERSATION_TABLE.CONTENT_URI,
                SELECTION_USER_TYPING,
                buildUserTypingSelectionArgs(accountType, chatOriginId));
    }

    /**
     * appendEscapedSQLString quotes each id and escapes embedded quotes: ids "5" and "7" give
     * "'5','7'". The resulting NOT IN clause selects stored chats with account_type 3 that were
     * absent from the fetch. Those are passed to XmppContact.deleteChats, and any exception there
     * is only logged.
     */
    private static void checkDeletedChats(ArrayList<String> chatsIds) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < chatsIds.size(); i++) {
            DatabaseUtils.appendEscapedSQLString(builder, chatsIds.get(i));
            if (i < chatsIds.size() - 1) {
                builder.append(",");
            }
        }
        final String chatsClause = builder.toString();
        final String selection = "account_type = 3 AND recipient_ids NOT IN (" + chatsClause + ") ";

        Cursor cursor = Utils.getApp().getContentResolver().query(CHAT_TABLE.CONTENT_URI, new String[]{"recipient_ids"}, selection, null, null);
        final ArrayList<String> chatsList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String chatId = cursor.getString(0);
                L.d("deleteVkChat chatId=" + chatId);
                chatsList.add(chatId);
            }
            cursor.close();
        }

        if (!Collections.isEmpty(chatsList)) {
            try {
                XmppContact.deleteChats(chatsList);
            } catch (Exception e) {
                L.e(e);
            }
        }
    }

    /**
     * The ids are Longs, so plain quoting is enough: 5 and 7 give "'5','7'". Each stored contact
     * with account_type 3 outside that list becomes a delete operation on its item URI by _id,
     * returned for the caller's batch.
     */
    private static List<ContentProviderOperation> checkDeletedFriends(ArrayList<Long> friendsIds) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < friendsIds.size(); i++) {
            builder.append("'")
                    .append(friendsIds.get(i))
                    .append("'");
            if (i < friendsIds.size() - 1) {
                builder.append(",");
            }
        }
        final String contactsClause = builder.toString();
        final String selection = "account_type = 3 AND contact_id NOT IN (" + contactsClause + ") ";

        Cursor cursor = Utils.getApp().getContentResolver().query(CONTACT_TABLE.CONTENT_URI, new String[]{"_id"}, selection, null, null);
        List<ContentProviderOperation> operations = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final int rowId = cursor.getInt(0);
                operations.add(ContentProviderOperation.newDelete(CONTACT_TABLE.getItemUri(rowId)).build());
            }
            cursor.close();
        }
        return operations;
    }

    /**
     * True when no stored chat exists, or when the date or snippet differs, or when the incoming
     * user name is non-empty and differs. An empty incoming name never counts as a change.
     */
    private static boolean isChatUpdated(VkMessage vkMessage) {
        final ContentResolver resolver = Utils.getApp().getContentResolver();
        final Cursor cursor = resolver.query(CHAT_TABLE.CONTENT_URI, ChatTable.PROJECTION, "account_type = ? AND recipient_ids = ?", new String[]{String.valueOf(Accounts.Type.VKONTAKTE), vkMessage.getUserId()}, null);
        boolean chatUpdated = true;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // column indexes within ChatTable.PROJECTION: date, snippet, chat display name
                final String date = cursor.getString(1);
                final String snippet = cursor.getString(4);
                final String chatUserName = cursor.getString(14);

                chatUpdated = !vkMessage.getDate().equals(date) || !vkMessage.getBody().equals(snippet) || !(TextUtils.isEmpty(vkMessage.userName) || vkMessage.userName.equals(chatUserName));
            }
            cursor.close();
        }
        return chatUpdated;
    }

    /**
     * True when no stored contact exists, the built display name differs, or sex differs. The
     * photo, nickname and birthday count only when their stored value is non-empty, so an empty
     * stored field never triggers an update by itself.
     */
    private static boolean isFriendUpdated(Friend friend) {
        final ContentResolver resolver = Utils.getApp().getContentResolver();
        final Cursor cursor = resolver.query(CONTACT_TABLE.CONTENT_URI, ContactTable.PROJECTION, SELECTION_CONTACT_BY_ID, new String[]{String.valueOf(Accounts.Type.VKONTAKTE), String.valueOf(friend.getUserId())}, null);
        boolean friendUpdated = true;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // column indexes within ContactTable.PROJECTION
                final String displayName = cursor.getString(0);
                final String photoUrl = cursor.getString(6);
                final String nickName = cursor.getString(10);
                final String birthday = cursor.getString(15);
                final int sex = cursor.getInt(11);

                friendUpdated = !buildVkDisplayName(friend).equals(displayName)
                        || !(TextUtils.isEmpty(photoUrl) || photoUrl.equals(friend.getPhotoMedium()))
                        || !(TextUtils.isEmpty(nickName) || nickName.equals(friend.getNickname()))
                        || !(TextUtils.isEmpty(birthday) || birthday.equals(friend.getBirthDay()))
                        || sex != friend.getSex();
            }
            cursor.close();
        }
        return friendUpdated;
    }

    /**
     * Deletes only the chat rows matched by account type and original_id; conversation rows are
     * not touched here.
     */
    public static void deleteThread(Context context, int accountType, String originId) {
        context.getContentResolver().delete(CHAT_TABLE.CONTENT_URI,
                "account_type = ? AND original_id = ?",
                buildArgs(accountType, originId));
    }

    /**
     * Returns the date in milliseconds of the newest unread received message for any account type,
     * or 0 when there is none or the query returns no cursor.
     */
    public static long lastXmppMessageTime(Context context) {
        final Cursor cursor = context.getContentResolver().query(CONVERSATION_TABLE.CONTENT_URI, null, SELECTION_LAST_MESSAGE, null, "date DESC LIMIT 1");
        long lastMessageTime = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                lastMessageTime = cursor.getLong(cursor.getColumnIndex("date"));
            }
            cursor.close();
        }
        return lastMessageTime;

    }

    /**
     * Reads the single COUNT(*) row; 0 when the query returns no cursor.
     */
    private static int countMessages(ContentResolver contentResolver, int accountType, String originId) {
        final Cursor messagesQuery = contentResolver.query(CONVERSATION_TABLE.CONTENT_URI,
                new String[]{"COUNT(*)"},
                "account_type = ? AND chat_original_id = ?",
                new String[]{String.valueOf(accountType), originId}, null);
        int count = 0;
        if (messagesQuery != null) {
            if (messagesQuery.moveToFirst()) {
                count = messagesQuery.getInt(0);
            }
            messagesQuery.close();
        }

        L.v("countMessages original id " + originId + ", count " + count);
        return count;
    }

    /**
     * Returns an int rather than a boolean so it can be stored directly in read columns and OR-ed
     * in getVkReadState. A null thread id gives 0.
     */
    private static int isMessageThreadCurrentlyDisplayed(String threadId) {
        return (threadId != null && threadId.equals(MessagingNotification.getCurrentlyDisplayedThreadId())) ? 1 : 0;
    }

    /**
     * Now plus one minute (60000 ms), used as the placeholder's date.
     */
    private static long getTypingMessageTime() {
        return System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Arguments in the order SELECTION_USER_TYPING expects: type, chat id, then the reserved id.
     */
    private static String[] buildUserTypingSelectionArgs(int accountType, String userId) {
        return new String[]{String.valueOf(accountType), userId, USER_TYPING_ID};
    }

    /**
     * Skips the provider call when Collections.isEmpty reports no operations. RemoteException and
     * OperationApplicationException are logged and swallowed, so callers cannot tell whether the
     * batch was applied.
     */
    public static void applyBatch(ContentResolver contentResolver, ArrayList<ContentProviderOperation> operations) {
        if (!Collections.isEmpty(operations)) {
            L.d("applyBatch size " + operations.size());
            try {
                contentResolver.applyBatch(MessengerContentProvider.AUTHORITY, operations);
            } catch (RemoteException e) {
                L.e(e);
            } catch (OperationApplicationException e) {
                L.e(e);
            }
        }
    }

    private static int getReadStateValue(boolean read) {
        return read ? 1 : 0;
    }

    /**
     * The account type always comes first, matching selections that begin with "account_type = ?".
     */
    private static String[] buildArgs(int type, String firstValue) {
        return new String[]{String.valueOf(type), firstValue};
    }

    private static String[] buildArgs(int type, String firstValue, String secondValue) {
        return new String[]{String.valueOf(type), firstValue, secondValue};
    }

    /**
     * The space is added whenever the builder already has text, even when the text to append is
     * empty.
     */
    private static void appendText(StringBuilder builder, String text) {
        if (builder.length() > 0) {
            builder.append(" ");
        }
        if (!Utils.isEmpty(text)) {
            builder.append(text);
        }
    }

    /**
     * Converts VK birthdays from day.month or day.month.year into a short text form. For example,
     * "12.03.1990" gives "12 Mar 1990" and "12.03" gives "12 Mar" in an English default locale.
     * Input that fails to parse is returned unchanged.
     */
    static class BirthdayUtils {

        /**
         * Its length, 5, is the threshold in formatVkBirthday: longer strings are parsed with the
         * year format.
         */
        private static final String FORMAT = "dd.MM";
        private static final String FORMAT_WITH_YEAR = "dd.MM.yyyy";
        private static final String OUTPUT_FORMAT = "dd MMM";
        private static final String OUTPUT_FORMAT_WITH_YEAR = "dd MMM yyyy";
        /**
         * Formatters are built with the default locale and shared statically by all calls.
         */
        private static SimpleDateFormat inputFormat = new SimpleDateFormat(FORMAT);
        private static SimpleDateFormat inputYearFormat = new SimpleDateFormat(FORMAT_WITH_YEAR);
        private static SimpleDateFormat outputFormat = new SimpleDateFormat(OUTPUT_FORMAT);
        private static SimpleDateFormat outputYearFormat = new SimpleDateFormat(OUTPUT_FORMAT_WITH_YEAR);

        public static String formatVkBirthday(String birthday) {
            String formatedBirthday = birthday;
            if (!TextUtils.isEmpty(birthday)) {
                if (birthday.length() > FORMAT.length()) {
                    formatedBirthday = changeDateFormat(birthday, inputYearFormat, outputYearFormat);
                } else {
                    formatedBirthday = changeDateFormat(birthday, inputFormat, outputFormat);
                }
            }

            return formatedBirthday;
        }

        /**
         * On ParseException the original string is returned, so odd input is kept rather than
         * lost.
         */
        private static String changeDateFormat(String birthday, SimpleDateFormat inputFormat, SimpleDateFormat outputFormat) {
            String outputDate = birthday;
            try {
                Date input = inputFormat.parse(birthday);
                outputDate = outputFormat.format(input);
            } catch (ParseException ignored) {
            }
            return outputDate;
        }

    }
}
