/*
 * Keeps stored contacts in a static in-memory cache keyed by account type and original id, and
 * models each contact as a Parcelable value. init() creates the cache, registers a throttled
 * observer on the contact table and starts a full background fill; later changes to that table
 * trigger another fill through the observer. get() checks the cache first, falls back to a
 * single-row database query, and for VKONTAKTE can return a contact built from remote user data.
 * Deletions of contacts, messages and chats run on the same single-thread executor as the fills,
 * so these jobs run one at a time in the order they were submitted.
 */
package com.evvevan.messenger.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import android.util.Pair;

import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.data.table.ConversationTable;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.Bitmaps;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.RandomUtils;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.ThrottledContentObserver;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.user.ContactWrapper;
import com.evvevan.messenger.xmpp.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wrapped contact model object. Uses local storage of contacts. Can be created from:
 * <ul>
 * <li>cursor</li>
 * <li>mock object</li>
 * </ul>
 *
 */
public final class XmppContact implements ContactWrapper, Parcelable {

	/**
	 * Content URIs are resolved once per process and shared by the cache queries and by the batch
	 * operations below.
	 */
	private static Uri CONTACT_TABLE_URI = new ContactTable().getContentUri();
	private static Uri CHAT_TABLE_URI = new ChatTable().getContentUri();
	private static Uri CONVERSATION_TABLE_URI = new ConversationTable().getContentUri();

	private String displayName;
	private String number;
	private String sex;
	private String email;
	private String nickName;
	private int type;
    private String label;
	private String contactOriginalId;
	private long id;
	private String photoThumbnail;
	private String lookupKey;
    private AccountType accountType;
	private boolean isOnline;
	private String phones;
	private boolean isVisible;
    private String birthday;

	/**
	 * Replaced by a fresh instance in init(), so entries loaded before init() are dropped.
	 */
	private static XmppContactsCache sContactsCache = new XmppContactsCache();
    /**
     * Holds contacts built from remote user data for ids with no stored row; consulted only by
     * get() when the account type is Accounts.Type.VKONTAKTE.
     */
    private static HashMap<String, XmppContact> sUnknownVkUsersCache = new HashMap<String, XmppContact>();

    /**
     * Every background job (fill, contact delete, message delete, chat delete) goes through this
     * one thread, so a delete queued after a fill runs only after that fill finishes.
     */
    private static ExecutorService fillCacheExecutor = Executors.newSingleThreadExecutor();

    private static class XmppContactsCache {

        private static String[] PROJECTION = ContactTable.PROJECTION;
        private static String SELECTION = "account_type=? AND contact_id=? ";
        /**
         * Keys pair the account type with the original id, so the same id under two account types
         * gives two separate entries.
         */
        private Map<Pair<AccountType, String>, XmppContact> contacts = new ConcurrentHashMap<>();

        /**
         * A miss goes to load(); if no row exists, null is returned and nothing is cached, so the
         * next call for that key queries the database again.
         */
        public XmppContact get(AccountType accountType, String originalId) {
            final Pair<AccountType, String> key = new Pair<>(accountType, originalId);
            XmppContact result = contacts.get(key);
            if (result == null) {
                result = load(key);
            }
            return result;
        }

        /**
         * Only the first matching row is used, and it is cached only when found; the cursor is
         * closed whether or not a row was present.
         */
        private XmppContact load(@NonNull Pair<AccountType, String> key) {
            Cursor cursor = Utils.getApp().getContentResolver()
                    .query(CONTACT_TABLE_URI, PROJECTION, SELECTION,
                            new String[]{String.valueOf(key.first.getValue()), key.second}, null);
            XmppContact contact = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contact = new XmppContact(cursor);
                    contacts.put(key, contact);
                }
                cursor.close();
            }
            return contact;
        }

        /**
         * Looks only at the in-memory map and never queries the database, so it returns false for
         * stored contacts until a fill or lookup has loaded them.
         */
        private boolean hasContact(AccountType accountType, String originalId) {
            return contacts.containsKey(new Pair<>(accountType, originalId));
        }

        /**
         * Each row overwrites any cached entry with the same key; no entries are removed here, so
         * the map only grows or gets refreshed.
         */
        private void fill() {
            final Cursor c = Utils.getApp().getContentResolver()
                    .query(CONTACT_TABLE_URI, PROJECTION, null, null, null);

            if (c == null) {
                L.w("null Cursor in fill()");
                return;
            }

            try {
                while (c.moveToNext()) {
                    final XmppContact contact = new XmppContact(c);
                    contacts.put(new Pair<>(contact.accountType, contact.contactOriginalId), contact);
                }
            } finally {
                c.close();
            }
        }

        /**
         * Hides the contact rather than removing it: the row is marked invisible, and chats whose
         * recipient_ids equals exactly this contact's original id are hidden as well.
         */
        private void delete(final XmppContact contact) {
            contact.isVisible = false;
            updateContactInDb(contact);
            final String selection = "recipient_ids = ?";
            final String[] selectionArgs = new String[]{contact.getOriginalId()};
            ContentValues values = new ContentValues();
            values.put("chat_visible", 0);
            MessengerContentProvider.instance().update(
                    CHAT_TABLE_URI, values, selection, selectionArgs);
        }

        private void updateContactInDb(final XmppContact contact) {
            // The cache is updated before the database write, so readers see the new visibility
            // even if the provider update matches no row.
            contacts.put(new Pair<>(contact.getAccountType(), contact.contactOriginalId), contact);

            final ContentValues values = getValues(contact);
            MessengerContentProvider.instance()
                    .update(CONTACT_TABLE_URI, values, SELECTION,
                            new String[]{String.valueOf(contact.accountType.getValue()), contact.contactOriginalId});
        }

        /**
         * Only the visibility flag is written; the other fields of the row are left as they are.
         */
        private ContentValues getValues(XmppContact contact) {
            final ContentValues values = new ContentValues();
            values.put("contact_visible", contact.isVisible ? 1 : 0);
            return values;
        }

        private void deleteMessages(String chatOriginalId, List<Long> messageIds) {
            final String selection = "_id = ?";
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(messageIds.size() + 1);
            // One delete operation per message id; the list capacity leaves room for the single
            // count update added after the loop.
            for (final long messageId : messageIds) {
                final String[] selectionArgs = new String[]{String.valueOf(messageId)};
                final ContentProviderOperation operation = ContentProviderOperation.newDelete(CONVERSATION_TABLE_URI)
                        .withSelection(selection, selectionArgs)
                        .build();
                operations.add(operation);
            }
            final Cursor cursor = MessengerContentProvider.instance()
                    .query(CHAT_TABLE_URI, new String[]{"message_count"},
                            "original_id = ?",
                            new String[]{chatOriginalId}, null);
            // The stored count is reduced by the number of ids requested, not by the rows actually
            // deleted; for example, a count of 10 with 3 ids becomes 7. If the chat row is
            // missing, only the deletes are applied.
            if (cursor != null && cursor.moveToFirst()) {
                int oldCount = cursor.getInt(cursor.getColumnIndex("message_count"));
                final ContentProviderOperation operation = ContentProviderOperation.newUpdate(CHAT_TABLE_URI)
                        .withSelection("original_id = ?", new String[]{chatOriginalId})
                        .withValue("message_count", oldCount - messageIds.size())
                        .build();
                operations.add(operation);
            }
            // Any failure of the batch is logged and swallowed; the cursor is closed in finally
            // because it stays open until the batch has run.
            try {
                Utils.getApp().getContentResolver().applyBatch(MessengerContentProvider.AUTHORITY, operations);
            } catch (Exception e) {
                L.e(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void deleteChats(List<String> chatOriginalIds) {
            final String selection = "original_id = ?";
            final String selectionMessages = "chat_original_id = ?";
            // Capacity of twice the id count matches the two operations added per chat: hide the
            // chat, then delete its messages.
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(chatOriginalIds.size() * 2);
            for (final String originalId : chatOriginalIds) {
                final String[] selectionArgs = new String[]{String.valueOf(originalId)};

                final ContentValues values = new ContentValues();
                values.put("chat_visible", 0);
                final ContentProviderOperation chatOperation = ContentProviderOperation.newUpdate(CHAT_TABLE_URI)
                        .withSelection(selection, selectionArgs)
                        .withValues(values)
                        .build();
                operations.add(chatOperation);
                // The chat's messages are deleted at once through a direct provider call,
                // separately from the batch built here.
                MessengerContentProvider.instance().delete(CONVERSATION_TABLE_URI,
                        selectionMessages, selectionArgs);
                final ContentProviderOperation messagesOperation = ContentProviderOperation
                        .newDelete(CONVERSATION_TABLE_URI)
                        .withSelection(selectionMessages, selectionArgs)
                        .build();
                operations.add(messagesOperation);
            }
            try {
                // Failures are only logged, so callers on the executor thread never see an
                // exception.
                Utils.getApp().getContentResolver().applyBatch(MessengerContentProvider.AUTHORITY, operations);
            } catch (Exception e) {
                L.e(e);
            }
        }
    }

	/** Cursor - specified constructor */
	private XmppContact(Cursor cursor) {	
		// Column indices 0 to 15 must follow the order of ContactTable.PROJECTION; for the two
		// flags, only the value 1 counts as true.
		displayName = cursor.getString(0);
		number = cursor.getString(1);
		type = cursor.getInt(2);
		label = cursor.getString(3);
		contactOriginalId = cursor.getString(4);
		id = cursor.getInt(5);
        photoThumbnail = cursor.getString(6);
        lookupKey = cursor.getString(7);
        accountType = AccountType.valueOf(cursor.getInt(8));
        isOnline = cursor.getInt(9) == 1;
        nickName = cursor.getString(10);
        sex = cursor.getString(11);
        phones = cursor.getString(12);
        email = cursor.getString(13);
        isVisible = cursor.getInt(14) == 1;
        birthday = cursor.getString(15);
	}
	
	/**
	 * Used by the static factory methods
	 */
	private XmppContact() {
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; -1 for the account type
	 * restores a null type.
	 */
	private XmppContact(Parcel in) {
		displayName = in.readString();
		number = in.readString();
		type = in.readInt();
		label = in.readString();
		contactOriginalId = in.readString();
		id = in.readLong();
        photoThumbnail = in.readString();
        lookupKey = in.readString();
        int accountTypeValue = in.readInt();
        accountType = accountTypeValue != -1 ? AccountType.valueOf(accountTypeValue) : null;
        isOnline = in.readInt() == 1;
        nickName = in.readString();
        sex = in.readString();
        phones = in.readString();
        email = in.readString();
        isVisible = in.readInt() == 1;
        birthday = in.readString();
	}

    public long getId() {
		return id;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getOriginalId() {
		return contactOriginalId;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public String getPhoneNumber() {
		return number;
	}

	public String getSex() {
		return sex;
	}

	public int getType() {
		return type;
	}
	
	public String getPhotoThumbnail() {
		return photoThumbnail;
	}

    public AccountType getAccountType() {
        return accountType;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * The interface accessors delegate to the field getters, so both return the same values.
     */
    @Override
	public String getName() {
		return getDisplayName();
	}

	@Override
	public String getNumber() {
		return getPhoneNumber();
	}

	@Override
	public Drawable getAvatar(Context context, Drawable defaultValue) {
		// The thumbnail string is decoded as a URI; when no bitmap comes back, the caller's
		// default is returned unchanged.
		Bitmap bitmap = Bitmaps.getFromUri(getPhotoThumbnail());
		if (bitmap != null) {
			return new BitmapDrawable(Res.get(), bitmap);
		}
		return defaultValue;
	}

	@Override
	public Uri getPeopleReferenceUri() {
		return null;
	}

    /**
     * Changes under the contact URI are throttled; fire() reloads the whole cache in the
     * background, and the per-change callback does nothing.
     */
    private static final ContentObserver sContactsObserver =
            new ThrottledContentObserver(new ThrottledContentObserver.Callback() {
                @Override
                public void fire() {
                    fillInBackground();
                }

                @Override
                public void onChange() {
                }
            }, 5000);

	/**
	 * getting notification when content was changed
     */
	public static void init() {
        // Each call creates a new cache and registers the same observer again before queueing a
        // fill.
        sContactsCache = new XmppContactsCache();
		Utils.getApp().getContentResolver().registerContentObserver(CONTACT_TABLE_URI, true,
			sContactsObserver);
		fillInBackground();
	}
	
	/**
	 * The int is converted through AccountType.valueOf, and only the in-memory cache is checked.
	 */
	public static boolean hasContact(int accountType, String originalId) {
		return sContactsCache.hasContact(AccountType.valueOf(accountType), originalId);
	}
	
	/**
	 * The fallback to unknown users happens only when the account type is VKONTAKTE and the stored
	 * lookup missed.
	 */
	public static XmppContact get(int accountType, String originalId) {
		// The cached lookup runs first; for example, a VKONTAKTE id with no stored row returns the
		// entry that cacheUnknownVkUser recorded, and other account types return null.
		XmppContact result = sContactsCache.get(AccountType.valueOf(accountType), originalId);
        if (result == null && accountType == Accounts.Type.VKONTAKTE && sUnknownVkUsersCache.containsKey(originalId)) {
            result = sUnknownVkUsersCache.get(originalId);
        }
        return result;
    }

    public static void delete(final XmppContact contact) {
        // Work is queued and the method returns at once, so the cache and database are not yet
        // updated when it returns.
        fillCacheExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sContactsCache.delete(contact);
            }
        });
	}

    /**
     * The list is read later on the executor thread, so changes the caller makes to it before the
     * job runs affect which messages are deleted.
     */
    public static void deleteMessages(final String chatOriginalId, final List<Long> messageIds) {
        fillCacheExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sContactsCache.deleteMessages(chatOriginalId, messageIds);
            }
        });
	}

    public static void deleteChats(final List<String> chatOriginalIds) {
        fillCacheExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sContactsCache.deleteChats(chatOriginalIds);
            }
        });
	}

    public static void fillInBackground() {
        fillCacheExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sContactsCache.fill();
            }
        });
	}
	
	/**
	 * Account type is left null here, and stays null through a parcel.
	 */
	public static XmppContact getUnknownUserContact(String userId, String displayName, String photo) {
		// The result is not put into either cache, so get() will not find it later.
		XmppContact result =  new XmppContact();
		result.displayName = displayName;
		result.photoThumbnail = photo;
		result.contactOriginalId = userId;
		return result;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(displayName);
		dest.writeString(number);
		dest.writeInt(type);
		dest.writeString(label);
		dest.writeString(contactOriginalId);
		dest.writeLong(id);
        dest.writeString(photoThumbnail);
        dest.writeString(lookupKey);
        // -1 marks a null account type, which the Parcel constructor maps back to null.
        dest.writeInt(accountType != null ? accountType.getValue() : -1);
        dest.writeInt(isOnline ? 1 : 0);
        dest.writeString(nickName);
        dest.writeString(sex);
        dest.writeString(phones);
        dest.writeString(email);
        dest.writeInt(isVisible ? 1 : 0);
        dest.writeString(birthday);
	}
	
	public static final Parcelable.Creator<XmppContact> CREATOR = new Parcelable.Creator<XmppContact>() {
		@Override
		public XmppContact createFromParcel(Parcel in) {
			return new XmppContact(in);
		}

		@Override
		public XmppContact[] newArray(int size) {
			return new XmppContact[size];
		}
	};
	
	/**
	 * Create fake contact object
	 */
	public static XmppContact getMock(int position) {
		// The id is random and made non-negative; for example, position 3 gives the number
		// "333-33", the name "Contact 3" and type 1, because odd positions get type 1.
		XmppContact xmppContact = new XmppContact();
		xmppContact.id = RandomUtils.getInt();
        if ( xmppContact.id < 0) {
            xmppContact.id = xmppContact.id * -1;
        }

		// A new instance has no display name, so this branch always sets the generated name.
		if ( Utils.isEmpty(xmppContact.displayName) ) {
            xmppContact.displayName = "Contact " + position;
		}
		
		xmppContact.number = String.format("%s%s%s-%s%s", position, position, position, position, position);
		xmppContact.type = position % 2 != 0 ? 1 : 0;
		return xmppContact;
	}

    /**
     * A null user leaves the cache unchanged; otherwise any earlier entry for the same id is
     * replaced.
     */
    public static void cacheUnknownVkUser(String id, User user) {
        XmppContact unknown = new XmppContact();
        unknown.contactOriginalId = id;
        unknown.accountType = AccountType.VKONTAKTE;
        if (user != null) {
            unknown.displayName = user.getDisplayName();
            unknown.photoThumbnail = user.getAvatar() != null ? user.getAvatar().toString() : null;
            sUnknownVkUsersCache.put(id, unknown);
        }
	}
}
