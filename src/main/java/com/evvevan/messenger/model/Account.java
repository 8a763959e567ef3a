/*
 * Model of one messaging account that moves between three forms: a database row read through a
 * Cursor, ContentValues written back, and a Parcel passed between components. The configuration is
 * decrypted on read and encrypted on write through Accounts. Identity rests on type and name
 * alone, and the icon resource is derived from the type.
 */
package com.evvevan.messenger.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;
import com.evvevan.messenger.xmpp.realm.Realm;

/**
 * Represents one account
 */
public class Account implements Parcelable {

	public Account(int type, String name, boolean isActive) {
		this.type = type;
		this.name = name;
		this.isActive = isActive;
		iconResId = Accounts.getIconResId(type);
	}
	
	/**
	 * Reads columns by position 1 to 7, so the query's column order must match exactly. Column 4
	 * holds the encrypted configuration, which is decrypted with the realm that Accounts gives for
	 * this account's type.
	 */
	public Account(Cursor cursor) {
		this.type = cursor.getInt(1);
		this.name = cursor.getString(2);
		this.isActive = cursor.getInt(3) == 1;
		this.iconResId = Accounts.getIconResId(type);
        this.configuration = Accounts.decryptConfiguration(cursor.getString(4), Accounts.getRealm(this.type));
        this.lastContactsSyncDate = cursor.getLong(5);
        this.lastChatsSyncDate = cursor.getLong(6);
        this.lastUsersSyncDate = cursor.getLong(7);
	}

    /**
     * Keys are the column names the row is stored under. Unlike the Cursor constructor, which
     * picks the realm from type, this method takes the realm for encrypting the configuration from
     * the caller.
     */
    public ContentValues toContentValues(Realm realm) {
        final ContentValues result = new ContentValues();
        result.put("type", type);
        result.put("name", name);
        result.put("is_active", isActive ? 1 : 0);
        result.put("configuration", Accounts.encryptConfiguration(configuration, realm));
        result.put("last_contacts_sync_date", lastContactsSyncDate);
        result.put("last_chats_sync_date", lastChatsSyncDate);
        result.put("last_users_sync_date", lastUsersSyncDate);
        return result;
    }

    public final int type;
	public final boolean isActive;
	public final String name;
	public final int iconResId;
    public AccountConfiguration configuration;
    public long lastContactsSyncDate;
    public long lastChatsSyncDate;
    public long lastUsersSyncDate;

    /**
     * Two accounts are equal when both type and name match, and two null names count as equal.
     * Activity, configuration and sync dates are ignored, and hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object other) {
        if(this == other) return true;
        return (other instanceof Account)
            && (type ==  ((Account) other).type)
            && (name != null ? name.equals(((Account) other).name) : ((Account) other).name == null);
    }

    @Override
    public int hashCode() {
        return 31 * type + (name != null ? name.hashCode() : 0);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the reads in the private Parcel constructor one for one.
     * iconResId is carried as written instead of being recomputed from type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeByte(isActive ? (byte) 1 : (byte) 0);
        dest.writeInt(this.iconResId);
        dest.writeParcelable(this.configuration, flags);
        dest.writeLong(lastContactsSyncDate);
        dest.writeLong(lastChatsSyncDate);
        dest.writeLong(lastUsersSyncDate);
    }

    private Account(Parcel in) {
        this.type = in.readInt();
        this.name = in.readString();
        this.isActive = in.readByte() != 0;
        this.iconResId = in.readInt();
        this.configuration = in.readParcelable(AccountConfiguration.class.getClassLoader());
        lastContactsSyncDate = in.readLong();
        lastChatsSyncDate = in.readLong();
        lastUsersSyncDate = in.readLong();
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
