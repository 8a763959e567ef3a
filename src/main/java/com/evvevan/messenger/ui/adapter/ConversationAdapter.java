/*
 * Feeds a RecyclerView of conversation messages from a cursor, choosing one of six row layouts
 * from the message's account type, SMS/MMS discriminator and mailbox. Binding fills text, time,
 * delivery status, avatar and padding for plain rows, and hands MMS rows to MmsMessageListItem
 * through an LRU cache of parsed items. In group conversations each incoming row gets its author's
 * avatar, matched by phone number against the recipient list and memoized per message id. While
 * action mode is on, clicks toggle a position-keyed selection set that survives cursor swaps and
 * drives each row's activated highlight. The context and padding sizes are only set once
 * onCreateViewHolder has run.
 */
package com.evvevan.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.google.android.mms.MmsException;
import com.miriria.mms.MmsConfig;
import com.miriria.mms.compat.PhoneNumberUtils;
import com.miriria.mms.compat.Telephony;
import com.miriria.mms.data.Contact;
import com.miriria.mms.data.ContactList;
import com.miriria.mms.model.VcardModel;
import com.miriria.mms.ui.MessageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.ui.emoji.Emoji;
import com.evvevan.messenger.ui.emoji.InvitationsStorage;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.ui.view.MmsMessageItem;
import com.evvevan.messenger.ui.view.MmsMessageListItem;
import com.evvevan.messenger.util.ContactIconGenerator;
import com.evvevan.messenger.util.Projections;
import com.evvevan.messenger.util.library.CircleTransformation;
import com.evvevan.messenger.util.library.CursorRecyclerAdapter;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationAdapter extends CursorRecyclerAdapter<ConversationAdapter.ViewHolder> {

  private static final int MMS_ITEMS_CACHE_SIZE = 50;

  public static final int TYPE_INCOMING_SMS = 0;
  public static final int TYPE_OUTGOING_SMS = 1;
  public static final int TYPE_INCOMING_MMS = 2;
  public static final int TYPE_OUTGOING_MMS = 3;
  public static final int TYPE_INCOMING_XMPP = 4;
  public static final int TYPE_OUTGOING_XMPP = 5;

  /**
   * One circle transformation instance is shared by every adapter and every avatar load.
   */
  private static Transformation roundedTransformation = new CircleTransformation(0, 0);

  /**
   * The first element is an optional avatar Uri and the second is a drawable resource used as the
   * placeholder or as the image itself.
   */
  private Pair<Uri, Integer> iconIds;
  private ConversationFragment fragment;
  /**
   * Maps adapter position to selected state, so selections follow positions rather than message
   * ids when the cursor changes.
   */
  private SparseBooleanArray selectedItems = new SparseBooleanArray();
  private boolean isActionMode = false;
  private ContactList recipientList;


  private Context context;
  private OnMessageInteractionListener messageInteractionListener;
  private AccountType accountType;


  private final MessageItemCache messageItemCache;
  private Handler msgListItemHandler;
  /**
   * Created only when there is more than one recipient; author lookups in onBindViewHolderCursor
   * depend on that same condition before touching it.
   */
  private Map<Long, Pair<Uri, Integer>> messagesAuthorsIconsCache;

  private int smallPadding;
  private int normalPadding;

  public interface OnMessageInteractionListener {

    public void onMessageClicked(int position);

    public void onMessageLongClicked(int position);

    public void onMessageSelected(int position);

    public void onMessageIconClicked(int position, View view);

    public void onImportVcardListener(VcardModel vcardModel);
  }

  public ConversationAdapter(ConversationFragment fragment, Cursor cursor, AccountType accountType, Pair<Uri, Integer> iconIds,
      ContactList recipientList, OnMessageInteractionListener messageInteractionListener,
      Handler msgListItemHandler, RecyclerView recyclerView) {
    super(cursor);

    this.fragment = fragment;
    this.accountType = accountType;
    this.iconIds = iconIds;
    this.recipientList = recipientList;
    this.messageInteractionListener = messageInteractionListener;
    this.msgListItemHandler = msgListItemHandler;
    // Holds at most 50 parsed MMS items; the least recently used one is dropped and its PDU
    // loading cancelled.
    messageItemCache = new MessageItemCache(MMS_ITEMS_CACHE_SIZE);

    if (recipientList != null && recipientList.size() > 1) {
      messagesAuthorsIconsCache = new HashMap<>();
    }

    // When a row is recycled, its MMS list item is unbound so it stops showing the old message
    // before it is rebound.
    recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
      @Override
      public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof ViewHolder) {
          ViewHolder h = (ViewHolder) holder;
          if (h.listItem != null) {
            h.listItem.unbind();
          }
        }
      }
    });

  }

  @Override
  public Cursor swapCursor(Cursor newCursor) {
    // The selection is replayed after the swap so the listener is notified again and the affected
    // rows redraw with the new data.
    Cursor oldCursor = super.swapCursor(newCursor);

    if (isActionMode && newCursor != null && newCursor.getCount() > 0 && getSelectedPositions().size() > 0) {
      setSelectedPositions(getSelectedPositions());
    }

    return oldCursor;
  }

  @Override
  public void onBindViewHolderCursor(final ViewHolder holder, Cursor cursor) {
    // The position is read at bind time and captured by the icon click listener, so a click
    // reports the position the row had when it was bound.
    final int position = holder.getPosition();
    if (holder.icon != null) {
      // Every row with an icon first gets the conversation-wide avatar; in group conversations the
      // author lookup below may then replace it.
      loadWithPicasso(iconIds, holder.icon);

      holder.icon.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (messageInteractionListener != null) {
            messageInteractionListener.onMessageIconClicked(position, v);
          }
        }
      });
    }

        boolean isSimpleMessage = holder.isSimpleMessage();
        if (isSimpleMessage) {
      // Invitation markup is stripped from the SMS body before emoji are substituted, sized
      // against the message TextView.
      holder.message.setText(Emoji.replaceEmoji(InvitationsStorage.getInstance().removeInvitation(cursor.getString(Projections.Conversation.SMS_BODY)), holder.message));

            long messageStatus = cursor.getLong(Projections.Conversation.SMS_STATUS);
      handleItemStatus(holder, messageStatus, position);

            // Only incoming SMS rows look up an author here; outgoing and XMPP rows keep the
            // default icon.
            if (holder.type == TYPE_INCOMING_SMS && recipientList != null && recipientList.size() > 1) {
              loadMessageAuthorsIcon(cursor.getLong(Projections.Conversation.ID), holder.type, holder.icon, cursor);
            }
        } else {
      String type = cursor.getString(Projections.Conversation.TYPE_DISCRIMINATOR_COLUMN);
      long msgId = cursor.getLong(Projections.Conversation.ID);
            // The cache key is built from the discriminator and id, so a cached item is reused
            // unless it is still sending or was never parsed.
            MmsMessageItem msgItem = getCachedMessageItem(type, msgId, cursor);
            if (msgItem != null) {
                holder.listItem.bind(msgItem, false, position);
                holder.listItem.setMsgListItemHandler(msgListItemHandler);
            }

            //For each message set different avatar for repicient
            if (recipientList != null && recipientList.size() > 1) {
              loadMessageAuthorsIcon(msgId, holder.type, holder.icon, cursor);
            }
        }

        // getTime normalizes SMS and MMS dates to milliseconds before formatting.
        holder.time.setText(MessageUtils.formatTimeStampString(context, getTime(cursor, isSimpleMessage)));

        handleItemPadding(holder);

    // Outside action mode every row is forced back to not activated, which clears highlights left
    // from a finished selection.
    if (isActionMode) {
      holder.textContainer.setActivated(selectedItems.get(position, false));
    } else {
      holder.textContainer.setActivated(false);
        }
    }

  private void loadWithPicasso(Pair<Uri, Integer> iconIds, ImageView icon) {
    // With a Uri, the image is loaded with the resource as placeholder and then cropped to a
    // circle; without one, the resource is shown as-is, untransformed.
    if (iconIds.first != null) {
      Picasso.with(context)
              .load(iconIds.first)
              .placeholder(iconIds.second)
              .transform(roundedTransformation)
              .into(icon);
    } else {
      Picasso.with(context)
              .load(iconIds.second)
              .into(icon);
    }
  }

    /**
     * Requires messagesAuthorsIconsCache to be non-null, which holds only when there is more than
     * one recipient. On a cache hit the stored pair is reused without another address lookup.
     */
    private void loadMessageAuthorsIcon(long msgId, int type, ImageView icon, Cursor cursor) {
        if (messagesAuthorsIconsCache.containsKey(msgId)) {
            loadWithPicasso(messagesAuthorsIconsCache.get(msgId), icon);
        } else {
            // For MMS the sender address comes from MessageUtils by message id, because the cursor
            // row carries no SMS address for it.
            if (type == TYPE_INCOMING_MMS) {
                String from = MessageUtils.getMmsAddress(msgId);
                if (!TextUtils.isEmpty(from)) {
                    // The loop does not stop at the first match, so if several recipients match
                    // the sender, the last one's icon is shown and cached.
                    for (Contact contact : recipientList) {
            String number = PhoneNumberUtils.stripSeparators(contact.getNumber());
                        if (PhoneNumberUtils.compare(number, from, false)) {
                            Pair<Uri, Integer> contactIconIds = ContactIconGenerator.getIconIds(contact, 1);
                            loadWithPicasso(contactIconIds, icon);
                            messagesAuthorsIconsCache.put(msgId, contactIconIds);
                        }
                    }
                }
            }
            // For SMS the sender address is read straight from the cursor row.
            if (type == TYPE_INCOMING_SMS) {
                String from = cursor.getString(Projections.Conversation.SMS_ADDRESS);
                for (Contact contact : recipientList) {
          String number = PhoneNumberUtils.stripSeparators(contact.getNumber());
                    if (PhoneNumberUtils.compare(number, from, false)) {
                        Pair<Uri, Integer> contactIconIds = ContactIconGenerator.getIconIds(contact, 1);
                        loadWithPicasso(contactIconIds, icon);
                        messagesAuthorsIconsCache.put(msgId, contactIconIds);
                    }
                }
            }

        }
    }

    /**
     * Returns null when the discriminator is neither "sms" nor "mms".
     */
    public String getMessageAddress(int position) {
        String address = null;
        Cursor cursor = (Cursor) getItem(position);
        long msgId = cursor.getLong(Projections.Conversation.ID);
        String type = cursor.getString(Projections.Conversation.TYPE_DISCRIMINATOR_COLUMN);
        if ("sms".equals(type)) {
            address = cursor.getString(Projections.Conversation.SMS_ADDRESS);
        } else if ("mms".equals(type)) {
            address = MessageUtils.getMmsAddress(msgId);
        }
        return address;
    }

    /**
     * The address is always looked up through the MMS path here, whatever the row's type. If no
     * recipient matches, the default blue avatar pair with a null Uri is returned.
     */
    public Pair<Uri, Integer> getMessageAuthorIconIds(int position) {
        Pair<Uri, Integer> messageAuthorsIconIds = null;

        Cursor cursor = (Cursor) getItem(position);
        long msgId = cursor.getLong(Projections.Conversation.ID);
        if (messagesAuthorsIconsCache != null && messagesAuthorsIconsCache.size() > 0 && messagesAuthorsIconsCache.containsKey
                (msgId)) {
            messageAuthorsIconIds = messagesAuthorsIconsCache.get(msgId);
        } else {
            String from = MessageUtils.getMmsAddress(msgId);
            if (!TextUtils.isEmpty(from) && recipientList != null) {
                for (Contact contact : recipientList) {
          String number = PhoneNumberUtils.stripSeparators(contact.getNumber());
                    if (PhoneNumberUtils.compare(number, from, false)) {
                        messageAuthorsIconIds = ContactIconGenerator.getIconIds(contact, 1);
                        // In a one-recipient conversation the cache does not exist, so the result
                        // is computed again on every call.
                        if (messagesAuthorsIconsCache != null) {
                            messagesAuthorsIconsCache.put(msgId, messageAuthorsIconIds);
                        }
                    }
                }
            }
        }

        if (messageAuthorsIconIds == null) {
            messageAuthorsIconIds = new Pair<>(null, R.drawable.ic_avatar_blue);
        }

        return messageAuthorsIconIds;
    }

    public MmsMessageItem getCachedMessageItem(String type, long msgId, Cursor c) {
        MmsMessageItem item = messageItemCache.get(getKey(type, msgId));
        // Because && binds tighter than ||, a new item is parsed either when none is cached and
        // the cursor sits on a row, or when the cached one is still sending and needs its state
        // refreshed.
        if (item == null && c != null && isCursorValid(c) ||
                item != null && item.isSending()) {
            try {
                item = new MmsMessageItem(context, type, c);
                // The key is rebuilt from the parsed item's own type and id rather than from the
                // arguments.
                messageItemCache.put(getKey(item.mType, item.mMsgId), item);
            } catch (MmsException e) {
                L.e("getCachedMessageItem: ", e);
            }
        } else if (item != null) {
            // A cached item that is not sending just has its cursor refreshed.
            item.setCursor(c);
        }
        return item;
    }

    /**
     * Keeps SMS and MMS ids apart in one cache by negating MMS ids; for example, SMS 7 maps to 7
     * and MMS 7 maps to -7.
     */
    private static long getKey(String type, long id) {
        return type.equals("mms") ? -id : id;
    }

    private static class MessageItemCache extends LruCache<Long, MmsMessageItem> {
        public MessageItemCache(int maxSize) {
            super(maxSize);
        }

        /**
         * LruCache calls this on eviction, explicit removal and replacement by put, so any item
         * leaving the cache has its PDU loading cancelled.
         */
        @Override
        protected void entryRemoved(boolean evicted, Long key, MmsMessageItem oldValue, MmsMessageItem newValue) {
            oldValue.cancelPduLoading();
        }
    }

    private boolean isCursorValid(Cursor cursor) {
        // True only for an open cursor positioned on an actual row, not before the first or after
        // the last.
        return cursor != null && !cursor.isClosed() && !cursor.isBeforeFirst() && !cursor.isAfterLast();
    }

    private long getTime(Cursor cursor, boolean isSms) {
        long time = cursor.getLong(isSms ? Projections.Conversation.SMS_DATE : Projections.Conversation.MMS_DATE);
        if (!isSms) {
            // For example, an MMS date of 90 becomes 90000 ms, matching the SMS column's unit.
            time *= 1000L; // Mms stores date in seconds
        }
        return time;
    }

  private void handleItemStatus(ViewHolder holder, long messageStatus, int position) {
    long status = -1;

    // Values at or above STATUS_FAILED count as failed, those from STATUS_PENDING up to failed
    // count as pending, and the rest, other than STATUS_NONE, count as complete.
    if (messageStatus == Telephony.Sms.STATUS_NONE) {
      status = Telephony.Sms.STATUS_NONE;
    } else if (messageStatus >= Telephony.Sms.STATUS_FAILED) {
      status = Telephony.Sms.STATUS_FAILED;
    } else if (messageStatus >= Telephony.Sms.STATUS_PENDING) {
      status = Telephony.Sms.STATUS_PENDING;
    } else {
      status = Telephony.Sms.STATUS_COMPLETE;
    }

    // When MmsConfig reports SMS disabled, the fragment's own pending flag for this position
    // forces the pending indicator, whatever the status column says.
    if (!MmsConfig.isSmsEnabled(Utils.getApp()) && fragment.isPendingMessage(position)) {
      status = Telephony.Sms.STATUS_PENDING;
    }

    if (holder.statusPending != null) {
      // The pending view's drawable must be an AnimationDrawable; a pending row hides the time and
      // animates the dots, and any other status reverses both.
      AnimationDrawable jumpingDots = (AnimationDrawable) holder.statusPending.getDrawable();
      if (status == Telephony.Sms.STATUS_PENDING) {
        holder.time.setVisibility(View.GONE);
        holder.statusPending.setVisibility(View.VISIBLE);
        jumpingDots.start();
      } else {
        holder.time.setVisibility(View.VISIBLE);
        holder.statusPending.setVisibility(View.GONE);
        jumpingDots.stop();
      }
    }
  }

  /**
   * Only the final row gets the extra bottom padding. The top padding is small when the row
   * continues a run in the same direction and normal otherwise, while left and right are kept.
   */
  private void handleItemPadding(ViewHolder holder) {
    int bottomPadding = 0;
    if (isLastItem(holder.getPosition())) {
      bottomPadding = Res.getDimensionPixelSize(R.dimen.msg_last_item_padding);
    }

    if (isAfterSame(holder.getPosition())) {
      holder.container.setPadding(holder.container.getPaddingLeft(), smallPadding, holder.container.getPaddingRight(), bottomPadding);
    } else {
      holder.container.setPadding(holder.container.getPaddingLeft(), normalPadding, holder.container.getPaddingRight(), bottomPadding);
    }
  }

  // Create new views (invoked by the layout manager)
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent,
                                       int viewType) {
    // The context comes from the first parent seen and is reused by the binding and Picasso calls.
    if (context == null) {
    context = parent.getContext();
    }
    smallPadding = Res.getDimensionPixelSize(R.dimen.msg_small_padding);
    normalPadding = Res.getDimensionPixelSize(R.dimen.msg_normal_padding);
    ViewHolder holder;
    // create a new view
    View rowView;

    // Wraps the outer listener so that clicks and long clicks in action mode also toggle
    // selection. Icon clicks are wired directly in onBindViewHolderCursor, so this wrapper ignores
    // them.
    ConversationAdapter.OnMessageInteractionListener holderListener = new ConversationAdapter.OnMessageInteractionListener() {
      @Override
      public void onMessageClicked(int position) {
        messageInteractionListener.onMessageClicked(position);

        if (isActionMode) {
          setItemSelected(position);
        }
      }

      @Override
      public void onMessageLongClicked(int position) {
        messageInteractionListener.onMessageLongClicked(position);

        if (isActionMode) {
          setItemSelected(position);
        }
      }

      @Override
      public void onMessageSelected(int position) {

      }

      @Override
      public void onMessageIconClicked(int position, View view) {

      }

      @Override
      public void onImportVcardListener(VcardModel vcardModel) {
        messageInteractionListener.onImportVcardListener(vcardModel);
      }
    };
    // Each constant maps to its own row layout; any other value throws, so getItemViewType must
    // return only these six.
    switch (viewType) {
      case TYPE_INCOMING_SMS: {
        rowView = LayoutInflater.from(context).inflate(R.layout.row_message_sms_in, parent, false);
        holder = new ViewHolder(rowView, TYPE_INCOMING_SMS, holderListener);
        break;
      }
      case TYPE_OUTGOING_SMS: {
        rowView = LayoutInflater.from(context).inflate(R.layout.row_message_sms_out, parent, false);
        holder = new ViewHolder(rowView, TYPE_OUTGOING_SMS, holderListener);
        break;
      }
      case TYPE_INCOMING_MMS: {
        rowView = LayoutInflater.from(context).inflate(R.layout.row_message_mms_in, parent, false);
        holder = new ViewHolder(rowView, TYPE_INCOMING_MMS, holderListener);
          break;
        }
      case TYPE_OUTGOING_MMS: {
        rowView = LayoutInflater.from(context).inflate(R.layout.row_message_mms_out, parent, false);
        holder = new ViewHolder(rowView, TYPE_OUTGOING_MMS, holderListener);
          break;
        }

      case TYPE_INCOMING_XMPP: {
        rowView = LayoutInflater.from(context).inflate(R.layout.row_message_xmpp_in, parent, false);
        holder = new ViewHolder(rowView, TYPE_INCOMING_XMPP, holderListener);
        break;
      }

      case TYPE_OUTGOING_XMPP: {
        rowView = LayoutInflater.from(context).inflate(R.layout.row_message_xmpp_out, parent, false);
        holder = new ViewHolder(rowView, TYPE_OUTGOING_XMPP, holderListener);
      break;
    }

      default:
        throw new IllegalArgumentException("Unknown view type " + viewType);
    }

    return holder;
  }

  @Override
  public int getItemViewType(int position) {

    int type;
    Cursor c = (Cursor) getItem(position);

    // Phone accounts split by discriminator and mailbox. Any other account type is treated as
    // XMPP, where an SMS_TYPE of 1 means outgoing.
    if (accountType == AccountType.PHONE) {

      String msgType = c.getString(Projections.Conversation.TYPE_DISCRIMINATOR_COLUMN);
      if ("sms".equals(msgType)) {
        int msgBoxId = c.getInt(Projections.Conversation.SMS_TYPE);
        // Inbox and the all-messages box count as incoming; every other SMS box, such as sent or
        // outbox, is outgoing.
        type = (msgBoxId == Telephony.Sms.MESSAGE_TYPE_INBOX || msgBoxId == Telephony.Sms.MESSAGE_TYPE_ALL) ?
               TYPE_INCOMING_SMS : TYPE_OUTGOING_SMS;
      } else {
        int msgBoxId = c.getInt(Projections.Conversation.MMS_MESSAGE_BOX);
        type = (msgBoxId != Telephony.Mms.MESSAGE_BOX_INBOX && msgBoxId != Telephony.Mms.MESSAGE_BOX_ALL) ?
               TYPE_OUTGOING_MMS : TYPE_INCOMING_MMS;
      }
    } else {
      type = c.getInt(Projections.Conversation.SMS_TYPE) == 1 ? TYPE_OUTGOING_XMPP : TYPE_INCOMING_XMPP;
    }

    return type;
  }

  public void setIconIds(Pair<Uri, Integer> newIconIds) {
    iconIds = newIconIds;
    // Every row rebinds so that each one picks up the new default avatar.
    notifyDataSetChanged();
  }

  public void setActionModeEnabled(boolean isEnabled) {
    isActionMode = isEnabled;

    // Leaving action mode redraws all rows to drop highlights but keeps the selection set;
    // entering clears it instead, so each session starts empty.
    if (!isEnabled) {
      notifyDataSetChanged();
    } else {
      selectedItems.clear();
    }
  }

  private void setItemSelected(int position) {
    boolean isSelected = selectedItems.get(position, false);
    // Toggles the state: a second click on the same position deselects it, and the listener is
    // told either way.
    selectedItems.put(position, !isSelected);
    notifyItemChanged(position);
    messageInteractionListener.onMessageSelected(position);
  }

  @NonNull
  public ArrayList<Integer> getSelectedPositions() {
    ArrayList<Integer> selected = new ArrayList<>(selectedItems.size());
    // Only positions below the current item count are reported, so entries beyond a shrunken
    // cursor are dropped.
    for (int i = 0; i < getItemCount(); i++) {
      if (selectedItems.get(i, false)) {
        selected.add(i);
      }
    }
    return selected;
  }

  /**
   * Adds to the existing selection without clearing it, and does nothing outside action mode. The
   * listener and redraw run only while a cursor is attached.
   */
  public void setSelectedPositions(List<Integer> selectedPositions) {
    if (isActionMode) {
      for (Integer selected : selectedPositions) {
        selectedItems.put(selected, true);
        if (getCursor() != null) {
          messageInteractionListener.onMessageSelected(selected);
          notifyItemChanged(selected);
        }
      }
    }
  }

  @NonNull
  public List<Long> getSelectedIds() {
    List<Long> selectedIds = new ArrayList<>();
    for (int i : getSelectedPositions()) {
      // The id column is read as a string and parsed, so it must hold a decimal number.
      selectedIds.add(Long.valueOf(((Cursor) getItem(i)).getString(Projections.Conversation.ID)));
    }
    return selectedIds;
  }

  /**
   * Compares only direction, not kind. An incoming MMS after an incoming SMS counts as the same,
   * while position 0 never does.
   */
  private boolean isAfterSame(int position) {
    boolean isAfterSame = false;
    if (position > 0) {
      int currentItemViewType = getItemViewType(position);
      int previousItemViewType = getItemViewType(position - 1);
      isAfterSame = isIncoming(currentItemViewType) == isIncoming(previousItemViewType);
    }
    return isAfterSame;
  }

  private boolean isLastItem(int position) {
    return position == (getItemCount() - 1);
  }

  private boolean isIncoming(int type) {
    return (type == TYPE_INCOMING_SMS || type == TYPE_INCOMING_MMS || type == TYPE_INCOMING_XMPP);
  }

  /**
   * Provide a reference to the views for each data item
   * Complex data items may need more than one view per item, and
   * you provide access to all the views for a data item in a view holder
   */
  static class ViewHolder extends RecyclerView.ViewHolder {

    @InjectView(R.id.icon)
    @Optional
    ImageView icon;

    @InjectView(R.id.message_status_pending)
    @Optional
    ImageView statusPending;

    @InjectView(R.id.message)
    @Optional
    TextView message;

    @InjectView(R.id.time)
    @Optional
    TextView time;

    @InjectView(R.id.msg_container)
    @Optional
    LinearLayout container;

    @InjectView(R.id.text_container)
    @Optional
    LinearLayout textContainer;

    @InjectView(R.id.mms_layout_view_stub)
    @Optional
    View mmsViewStub;

    private int type;

    /**
     * Set only for MMS rows, where it is the msg_container view cast to MmsMessageListItem.
     */
    MmsMessageListItem listItem;

    ViewHolder(View v, int type, final ConversationAdapter.OnMessageInteractionListener listener) {
      super(v);
      ButterKnife.inject(this, v);

      this.type = type;

      // The type must be set before this check, because isSimpleMessage reads it.
      if (!isSimpleMessage()) {
        listItem = (MmsMessageListItem) v.findViewById(R.id.msg_container);
        listItem.setOnImportContactListener(new MmsMessageListItem.OnImportVcardListener() {
          @Override
          public void startImportVcard(VcardModel vcardModel) {
            if (listener != null) {
              listener.onImportVcardListener(vcardModel);
            }
          }
        });
      }

      // Clicks use the holder's current position at click time, not a position captured when the
      // row was bound.
      if (textContainer != null) {
        textContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (listener != null) {
              listener.onMessageClicked(getPosition());
            }
          }
        });

        textContainer.setOnLongClickListener(new View.OnLongClickListener() {
          @Override public boolean onLongClick(View v) {
            boolean result = false;
            if (listener != null) {
              listener.onMessageLongClicked(getPosition());
              result = true;
            }
            return result;
          }
        });
      }

      // Rows whose layout has the MMS stub show it as soon as the holder is built.
      if (mmsViewStub != null) {
        mmsViewStub.setVisibility(View.VISIBLE);
      }
    }

    /**
     * SMS and XMPP rows are plain text; only the two MMS types use listItem.
     */
    boolean isSimpleMessage() {
      return type == TYPE_INCOMING_SMS || type == TYPE_OUTGOING_SMS ||
              type == TYPE_INCOMING_XMPP || type == TYPE_OUTGOING_XMPP;
    }

  }
}
