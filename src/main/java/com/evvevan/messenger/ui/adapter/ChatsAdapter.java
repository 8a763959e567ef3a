/*
 * Fills a RecyclerView with one row per conversation read from a cursor, for phone SMS and XMPP
 * accounts. Each bind works out the account type and thread id first, then the read and draft
 * state, the names and icon, and the preview text, and finally styles the row as unread, draft or
 * read. For group SMS chats the preview and the author icon come from a provider query and are
 * cached per recipient-ids string until the cursor is swapped. Clicks pass through a per-holder
 * wrapper listener. In action mode it toggles selection in a position-keyed map, which can be read
 * back as positions or chat ids, or restored.
 */
package com.evvevan.messenger.ui.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.miriria.mms.MmsConfig;
import com.miriria.mms.compat.PhoneNumberUtils;
import com.miriria.mms.compat.Telephony;
import com.miriria.mms.data.Contact;
import com.miriria.mms.data.ContactList;
import com.miriria.mms.ui.MessageUtils;
import com.miriria.mms.util.DraftCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.model.XmppContactsList;
import com.evvevan.messenger.ui.emoji.Emoji;
import com.evvevan.messenger.ui.emoji.InvitationsStorage;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.ContactIconGenerator;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.LocalPhoneDraftCache;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.Projections;
import com.evvevan.messenger.util.library.CircleTransformation;
import com.evvevan.messenger.util.library.ContactUtils;
import com.evvevan.messenger.util.library.CursorRecyclerAdapter;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatsAdapter extends CursorRecyclerAdapter<ChatsAdapter.ViewHolder> {

    private final static String LAST_MESSAGE_AUTHOR_SELECTION = "thread_id=%s";
    /**
     * Column order matters: getGroupLastMessageAuthor reads by index 0 id, 1 address, 2 type, 3
     * transport_type and 4 msg_box.
     */
    private static final String[] LAST_AUTHOR_PROJECTION = { "_id", "address", "type", "transport_type", "msg_box" };

    /**
     * Type 1 and 2 are the SMS inbox and sent types, so draft and other boxes are excluded from
     * the body lookup.
     */
    private static final String MESSAGE_SELECTION = "thread_id=%s AND (type=1 OR type=2)";
    /**
     * Joins the account type name and the contact lookup key in getAccountName, giving "<type
     * name>/<lookup>".
     */
    private static final String SEPARATOR = "/";

    /**
     * Keyed by the recipient-ids string. The value pairs the group snippet text with the icon ids
     * of the last author. An entry is added only when the author matched a recipient, and
     * swapCursor empties the map.
     */
    private Map<String, Pair<String, Pair<Uri, Integer>>> groupSnippetsCache = new HashMap<>();

    private final Context context;
    private final OnChatClickedListener onChatClickedListener;
    /**
     * Decides whether draft and read state come from the system DraftCache and the cursor's READ
     * column, or from the local caches.
     */
    private final boolean beforeKitkat;
    private final Transformation roundedTransformation = new CircleTransformation(0, 0);

    /**
     * Keyed by adapter position. A toggled-off entry stays with value false, and
     * getSelectedPositions reports only the true ones.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * This flag and the GTalk flag are read once in the constructor and stay fixed for the
     * adapter's lifetime.
     */
    private boolean hasOnlineAccounts = false;
    private boolean hasSeveralGTalkOnlineAccounts = false;
    private boolean isActionMode = false;
    private int textColorSecondary;
    private int textColorPrimary;
    private int textColorMessageDateUnread;

    private String groupChatOutgoingSnippet;
    private String mmsBodySnippet;
    
    public interface OnChatClickedListener {
        void onChatClicked(int position);

        void onChatIconClicked(int position, View view);

        void onChatLongClicked(int position);

        void onChatSelected(int position);
    }

    /**
     * Colors, the online-account flags and the two localized snippet strings are read here once.
     * Only the colors can be refreshed later, through updateColors.
     */
    public ChatsAdapter(Context context, Cursor cursor, OnChatClickedListener onChatClickedListener) {
        super(cursor);
        this.context = context;
        this.onChatClickedListener = onChatClickedListener;
        beforeKitkat = MmsConfig.isBeforeKitkat();
        updateColors();
        hasOnlineAccounts = AccountsDatabaseWrapper.getInstance().hasOnlineAccounts();
        hasSeveralGTalkOnlineAccounts = AccountsDatabaseWrapper.getInstance().hasSeveralGTalkOnlineAccounts();
        groupChatOutgoingSnippet = Res.getString(R.string.group_chat_from_you);
        mmsBodySnippet = Res.getString(R.string.mms);
    }

    /**
     * The cache is dropped because the new cursor may carry newer last messages for the same
     * recipient ids.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        groupSnippetsCache.clear();
        return super.swapCursor(cursor);
    }

    /**
     * The wrapper listener first forwards a row click or long click to the outer listener. In
     * action mode it then toggles that row's selection.
     */
    public ChatsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_chat, parent, false);
        OnChatClickedListener holderListener = new OnChatClickedListener() {
            @Override
            public void onChatClicked(int position) {
                onChatClickedListener.onChatClicked(position);
                if (isActionMode) {
                    setItemSelected(position);
                }
            }

            @Override
            public void onChatLongClicked(int position) {
                onChatClickedListener.onChatLongClicked(position);
                if (isActionMode) {
                    setItemSelected(position);
                }
            }

            // Selection events reach the outer listener from setItemSelected and
            // setSelectedPositions, not from the holder.
            @Override
            public void onChatSelected(int position) {
                // do nothing
            }

            @Override
            public void onChatIconClicked(int position, View view) {
                // In action mode, tapping the icon only toggles selection and is not forwarded.
                if (isActionMode) {
                    setItemSelected(position);
                } else {
                    onChatClickedListener.onChatIconClicked(position, view);
                }
            }
        };

        return new ViewHolder(v, holderListener);
    }

    @Override
    public void onBindViewHolderCursor(final ChatsAdapter.ViewHolder holder, Cursor cursor) {
        // Order matters: the thread id column depends on the account type, and the draft and read
        // checks both need the thread id.
        int accountType = getAccountType(cursor);
        String threadId = getThreadId(accountType, cursor);
        boolean draft = hasDraft(accountType, threadId);
        boolean read = isRead(accountType, cursor, threadId);
        
        String formattedNames = "";
        Pair<Uri, Integer> iconIds = null;
        String snippet = null;

        // Serves both as the contact lookup key and as the groupSnippetsCache key.
        String recipientsIds = cursor.getString(Projections.Chat.RECIPIENT_IDS);

        if (Accounts.isSmsAccount(accountType)) {
            ContactList recipients = ContactList.getByIds(recipientsIds, true);
            if (recipients != null && !recipients.isEmpty()) {
                iconIds = ContactIconGenerator.getIconIds(recipients.get(0), recipients.size());
                formattedNames = recipients.formatNames(", ");

                // Only group SMS chats build their own snippet. Single-recipient chats fall
                // through to getLastMessage.
                if (recipients.size() > 1) {
                    // A cache hit reuses the text and author icon without querying the provider
                    // again.
                    if (groupSnippetsCache.containsKey(recipientsIds)) {

                        Pair<String, Pair<Uri, Integer>> cachedSnippet = groupSnippetsCache.get(recipientsIds);
                        snippet = cachedSnippet.first;

                        loadWithPicasso(cachedSnippet.second, holder.snippetIcon);
                    } else {
                        snippet = setupGroupChatSnippet(threadId, accountType, recipientsIds, recipients, holder.snippetIcon);
                    }

                    // The snippet icon is hidden when the last message was our own. That message
                    // starts with the "from you" prefix, because getGroupLastMessageAuthor
                    // returned that prefix as the author. It is hidden too when the author matched
                    // no recipient, as only a matched (cached) author has a picture loaded.
                    boolean outgoing = snippet.startsWith(groupChatOutgoingSnippet);
                    holder.snippetIcon.setVisibility(outgoing || !groupSnippetsCache.containsKey(recipientsIds) ? View.GONE : View.VISIBLE);
                } else {
                    holder.snippetIcon.setVisibility(View.GONE);
                }
            }
        } else {
            holder.snippetIcon.setVisibility(View.GONE);
            // Lowercasing with an English locale keeps the lookup key independent of the device
            // locale.
            XmppContactsList xmppContactsList = XmppContactsList.getContactsList(accountType, recipientsIds.toLowerCase(Locale.ENGLISH));

            if (!xmppContactsList.isEmpty()) {
                iconIds = ContactIconGenerator.getXmppIconIds(xmppContactsList.first(), xmppContactsList.size());
                formattedNames = xmppContactsList.getDisplayName();
            } else {
                // When no stored contact matches, a contact is built from the cursor's
                // display-name and photo columns.
                String userName = cursor.getString(Projections.Chat.USER_DISPLAY_NAME);
                String photoURL = cursor.getString(Projections.Chat.USER_PHOTO);
                XmppContact userContact = XmppContact.getUnknownUserContact(recipientsIds, userName, photoURL);
                iconIds = ContactIconGenerator.getXmppIconIds(userContact, 1);
                formattedNames = userContact.getDisplayName();
            }
        }

        loadWithPicasso(iconIds, holder.icon);

        holder.name.setText(formattedNames);
        holder.name.setTextColor(textColorPrimary);

        // Reached by every XMPP and single-recipient SMS row, and by group rows whose snippet came
        // back empty.
        if (TextUtils.isEmpty(snippet)) {
            snippet = getLastMessage(accountType, cursor, threadId);
        }

        // Unread wins over draft, so an unread chat with a draft shows the received message and
        // its time. The draft branch skips removeInvitation and shows the draft label instead of a
        // timestamp.
        if (!read) {
            L.v("chat for " + formattedNames + " is not read, snippet " + snippet);
            holder.message.setText(Emoji.replaceEmoji(InvitationsStorage.getInstance().removeInvitation(snippet), holder.message));
            holder.name.setTypeface(ChatFontsConfig.UNREAD_NAME);
            holder.message.setTypeface(ChatFontsConfig.UNREAD_MESSAGE);
            holder.message.setTextColor(textColorPrimary);
            holder.time.setTypeface(ChatFontsConfig.UNREAD_TIME);
            holder.time.setTextColor(textColorMessageDateUnread);
            holder.time.setText(MessageUtils.formatTimeStampString(context, cursor.getLong(Projections.Chat.DATE)));
        } else if (draft) {
            snippet = getDraftText(accountType, cursor, threadId);
            L.v("chat for " + formattedNames + " has draft, text " + snippet);
            holder.message.setText(Emoji.replaceEmoji(snippet, holder.message));
            holder.name.setTypeface(ChatFontsConfig.DRAFT_NAME);
            holder.message.setTypeface(ChatFontsConfig.DRAFT_MESSAGE);
            holder.message.setTextColor(textColorSecondary);
            holder.time.setTypeface(ChatFontsConfig.DRAFT_TIME);
            holder.time.setTextColor(textColorSecondary);
            holder.time.setText(Res.getString(R.string.draft));
        } else {
            holder.message.setText(Emoji.replaceEmoji(InvitationsStorage.getInstance().removeInvitation(snippet), holder.message));
            holder.name.setTypeface(ChatFontsConfig.READ_NAME);
            holder.message.setTypeface(ChatFontsConfig.READ_MESSAGE);
            holder.message.setTextColor(textColorSecondary);
            holder.time.setTypeface(ChatFontsConfig.READ_TIME);
            holder.time.setTextColor(textColorSecondary);
            holder.time.setText(MessageUtils.formatTimeStampString(context, cursor.getLong(Projections.Chat.DATE)));
        }

        // Outside action mode, activation is forced off so recycled holders do not keep a stale
        // selected look.
        if (isActionMode) {
            holder.container.setActivated(selectedItems.get(holder.getPosition(), false));
        } else {
            holder.container.setActivated(false);
        }

        // The account label is shown only while some account is online, for example "<type
        // name>/<lookup>" for one of several GTalk accounts.
        if (hasOnlineAccounts) {
            holder.account.setText(getAccountName(accountType, cursor));
            holder.account.setTextColor(textColorSecondary);
        } else {
            holder.account.setVisibility(View.GONE);
        }
    }

    /**
     * iconIds.first is an optional photo Uri and iconIds.second a drawable resource. With a Uri,
     * the resource is the placeholder and the photo is cut to a circle. Without one, the resource
     * is loaded as is. A null pair clears the image.
     */
    private void loadWithPicasso(Pair<Uri, Integer> iconIds, ImageView icon) {
        if (iconIds != null) {
            if (iconIds.first != null) {
                Picasso.with(context).load(iconIds.first)
                        .placeholder(iconIds.second)
                        .transform(roundedTransformation).into(icon);
            } else {
                Picasso.with(context).load(iconIds.second).into(icon);
            }
        } else {
            icon.setImageDrawable(null);
        }
    }

    /**
     * Queries the thread's last message author, then compares it with each recipient's number
     * after stripping separators. On the first match it loads that contact's icon, uses the
     * contact's name when there is one, and caches the result. The body part is always the mms
     * label. For example, author matched to recipient "Ann" gives "Ann: " plus the mms label.
     * Without a match nothing is cached, so the query runs again on every bind.
     */
    private String setupGroupChatSnippet(String threadId, int accountType, String recipientsIds, ContactList recipients, ImageButton snippetIcon) {
        // Need to get snippet ourselves
        String lastMessageAuthor = getGroupLastMessageAuthor(threadId, accountType);
        for (Contact c : recipients) {
            String number = ContactUtils.stripSeparators(c.getNumber());
            // Recipients with no number are skipped, since there is nothing to compare against.
            if (!TextUtils.isEmpty(number)) {
                if (PhoneNumberUtils.compare(lastMessageAuthor, number, false)) {
                    Pair<Uri, Integer> lastAuthorIconIds = ContactIconGenerator.getIconIds(c, 1);
                    loadWithPicasso(lastAuthorIconIds, snippetIcon);

                    if (!TextUtils.isEmpty(c.getName())) {
                        lastMessageAuthor = c.getName();
                    } // else last message author contains phone
                    groupSnippetsCache.put(recipientsIds, new Pair<>(lastMessageAuthor + ": " + mmsBodySnippet, lastAuthorIconIds));
                    break;
                }
            }
        }
        return lastMessageAuthor + ": " + mmsBodySnippet;
    }

    /**
     * Starts from the account type name. Only for GTalk, and only when several GTalk accounts are
     * online, does it add the separator and the contact's non-empty lookup key.
     */
    private String getAccountName(int accountType, Cursor cursor) {
        StringBuilder accountNameSB = new StringBuilder(Accounts.getTypeName(accountType));
        if (accountType == Accounts.Type.GTALK && hasSeveralGTalkOnlineAccounts) {
            String recipientsIds = cursor.getString(Projections.Chat.RECIPIENT_IDS);
            XmppContact xmppContact = XmppContact.get(accountType, recipientsIds);
            if (xmppContact != null) {
                String lookup = xmppContact.getLookupKey();
                if (!Utils.isEmpty(lookup)) {
                    accountNameSB.append(SEPARATOR).append(lookup);
                }
            }
        }
        return accountNameSB.toString();
    }

    /**
     * A cursor without an account_type column is treated as a phone chat.
     */
    private int getAccountType(Cursor cursor) {
        int accountTypeColumnIndex = cursor.getColumnIndex("account_type");
        return accountTypeColumnIndex == -1 ? AccountType.PHONE.getValue() : cursor.getInt(accountTypeColumnIndex);
    }

    /**
     * Returns the body of the first row the provider gives for the thread (inbox or sent SMS
     * only), with no sort order requested. It returns null when the cursor is null or empty.
     */
    private String getLastMessageBody(long threadId) {
        String lastSmsText = null;
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"body"},
                String.format(MESSAGE_SELECTION, threadId), null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                lastSmsText = cursor.getString(0);
                L.d("ChatMessageSnipped %s", lastSmsText);
            }
            cursor.close();
        }

        return lastSmsText;
    }

    /**
     * Takes the last row of the thread's messages. For SMS, a type above inbox means the message
     * was not received, so the "from you" prefix is returned; otherwise the address. For MMS, the
     * same check is made on msg_box, and the address is looked up by message id. The result is
     * null for non-SMS accounts, an empty thread, or any other transport type.
     */
    private String getGroupLastMessageAuthor(String threadId, int accountType) {
        String lastAuthor = null;

        if (Accounts.isSmsAccount(accountType)) {
            // The thread id must parse as a long; otherwise Long.valueOf throws
            // NumberFormatException.
            final Uri conversationUri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, Long.valueOf(threadId));
            Cursor cursor = context.getContentResolver().query(
                    conversationUri,
                    LAST_AUTHOR_PROJECTION,
                    String.format(LAST_MESSAGE_AUTHOR_SELECTION, threadId), null, null);
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    String type = cursor.getString(3);
                    if ("sms".equals(type)) {
                        String address = cursor.getString(1);
                        // Outgoing sms group chat snippet
                        if (cursor.getInt(2) > Telephony.Sms.MESSAGE_TYPE_INBOX) {
                            lastAuthor = groupChatOutgoingSnippet;
                        } else {
                            lastAuthor = address;
                        }
                    }
                    if ("mms".equals(type)) {
                        long msgId = cursor.getLong(0);
                        // Outgoing mms group chat snippet
                        if (cursor.getInt(4) > Telephony.Mms.MESSAGE_BOX_INBOX) {
                            lastAuthor = groupChatOutgoingSnippet;
                        } else {
                            lastAuthor = MessageUtils.getMmsAddress(msgId);
                        }
                    }
                }
                cursor.close();
            }
        }

        return lastAuthor;
    }

    private String getThreadId(int accountType, Cursor cursor) {
        // Phone chats use the ID column as the thread id; other account types use ORIGINAL_ID.
        return accountType == AccountType.PHONE.getValue() ? cursor.getString(Projections.Chat.ID) : cursor.getString(Projections.Chat.ORIGINAL_ID);
    }

    private boolean isSmsAccountBeforeKitkat(int accountType) {
        return beforeKitkat && Accounts.isSmsAccount(accountType);
    }

    private boolean hasDraft(int accountType, String threadId) {
        // Pre-KitKat SMS uses the system DraftCache with a numeric thread id. Everything else uses
        // the local cache keyed by thread id and account type.
        return isSmsAccountBeforeKitkat(accountType) ? DraftCache.getInstance().hasDraft(Long.valueOf(threadId)) : LocalPhoneDraftCache.getInstance().hasDraft(threadId, accountType);
    }

    private boolean isRead(int accountType, Cursor cursor, String threadId) {
        // Pre-KitKat SMS counts as read only when the READ column is the string "1". Other chats
        // are read unless the local unread cache marks them.
        return isSmsAccountBeforeKitkat(accountType) ? cursor.getString(Projections.Chat.READ).equals("1") : !LocalPhoneUnreadCache.getInstance().isUnread(threadId, accountType);
    }

    /**
     * Pre-KitKat SMS drafts come from the cursor snippet, others from the local draft cache. An
     * empty draft falls back to the mms label.
     */
    private String getDraftText(int accountType, Cursor cursor, String threadId) {
        String snippet;
        if (isSmsAccountBeforeKitkat(accountType)) {
            snippet = cursor.getString(Projections.Chat.SNIPPET);
        } else {
            snippet = LocalPhoneDraftCache.getInstance().getDraft(threadId, accountType);
        }

        if(TextUtils.isEmpty(snippet)){
            snippet = mmsBodySnippet;
        }
        return snippet;
    }

    /**
     * On KitKat and later, an SMS thread with a system draft takes its preview from the provider's
     * message body when that body is non-empty. An empty result then becomes the mms label for SMS
     * accounts and "" for others, so null is never returned.
     */
    private String getLastMessage(int accountType, Cursor cursor, String threadId) {
        String lastMessage = cursor.getString(Projections.Chat.SNIPPET);

        if (!beforeKitkat && Accounts.isSmsAccount(accountType)) {
            if (DraftCache.getInstance().hasDraft(Long.valueOf(threadId))) {
                String lastMessageFromDevice = getLastMessageBody(Long.valueOf(threadId));
                L.d("getLastMessage from device %s", lastMessageFromDevice);
                if (!TextUtils.isEmpty(lastMessageFromDevice)) {
                    lastMessage = lastMessageFromDevice;
                }
            }
        }

        if (TextUtils.isEmpty(lastMessage) && Accounts.isSmsAccount(accountType)) {
            lastMessage = mmsBodySnippet;
        } else if (TextUtils.isEmpty(lastMessage)) {
            lastMessage = "";
        }
        return lastMessage;
    }

    /**
     * Turning action mode off redraws all rows so activation clears. The selection map is emptied
     * in both directions.
     */
    public void setActionModeEnabled(boolean enabled) {
        isActionMode = enabled;
        if (!enabled) {
            notifyDataSetChanged();
        }
        selectedItems.clear();
    }

    /**
     * Toggles the position, redraws just that row, and reports the position to the outer listener.
     */
    private void setItemSelected(int position) {
        boolean selected = selectedItems.get(position, false);
        selectedItems.put(position, !selected);
        notifyItemChanged(position);
        onChatClickedListener.onChatSelected(position);
    }

    /**
     * Only updates the stored colors. Rows already bound keep the old colors until they are bound
     * again.
     */
    public void updateColors() {
        textColorPrimary = Prefs.getCustomTextColor();
        textColorSecondary = CustomizationUtil.getSecondaryTextColor();
        textColorMessageDateUnread = Prefs.getCustomPrimaryColor();
    }

    @NonNull
    public ArrayList<Integer> getSelectedPositions() {
        // Scanning 0 to getItemCount() - 1 returns positions in ascending order and leaves out
        // entries at or beyond the current item count.
        ArrayList<Integer> result = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < getItemCount(); i++) {
            if (selectedItems.get(i, false)) {
                result.add(i);
            }
        }
        return result;
    }

    public void setSelectedPositions(List<Integer> selectedPositions) {
        // This has no effect outside action mode. Enabling action mode clears the selection, so
        // positions must be restored after it is enabled. Positions are set to true, not toggled.
        if (isActionMode) {
            for (Integer position : selectedPositions) {
                selectedItems.put(position, true);
                onChatClickedListener.onChatSelected(position);
                notifyItemChanged(position);
            }
        }
    }

    @NonNull
    public List<Long> getSelectedIds() {
        List<Long> result = new ArrayList<>();
        ArrayList<Integer> positions = getSelectedPositions();
        for (int position : positions) {
            Cursor cursor = (Cursor) getItem(position);
            String id = cursor.getString(Projections.Chat.ID);
            result.add(Long.valueOf(id));
        }

        return result;
    }

    /**
     * The view fields are filled by ButterKnife.inject in the constructor. This must happen before
     * the listeners are attached, since those are set on container and icon.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        //main content
        @InjectView(R.id.icon)
        ImageButton icon;
        @InjectView(R.id.last_message_author)
        ImageButton snippetIcon;
        @InjectView(R.id.name)
        RobotoTextView name;
        @InjectView(R.id.message)
        RobotoTextView message;
        @InjectView(R.id.time)
        RobotoTextView time;
        @InjectView(R.id.chat_container)
        RelativeLayout container;
        @InjectView(R.id.account)
        RobotoTextView account;

        ViewHolder(View v, final OnChatClickedListener onChatClickedListener) {
            super(v);
            ButterKnife.inject(this, v);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onChatClickedListener != null) {
                        // getPosition() is read at click time, so the holder's current position is
                        // reported after rows move.
                        onChatClickedListener.onChatClicked(getPosition());
                    } else {
                        L.e("onChatClickedListener == null");
                    }
                }
            });

            // The long click is consumed only when a listener is present, so without one the click
            // falls through.
            container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (onChatClickedListener != null) {
                        onChatClickedListener.onChatLongClicked(getPosition());
                        return true;
                    }
                    return false;
                }
            });

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onChatClickedListener != null) {
                        onChatClickedListener.onChatIconClicked(getPosition(), view);
                    }
                }
            });
        }
    }
}
