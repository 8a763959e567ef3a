/*
 * Holds display data for a group of contacts reached through one account. setValues resolves the
 * phone numbers into contacts and prebuilds joined name and number strings plus the group icon
 * ids, which the getters then return. Nothing is computed until setValues has been called.
 */
package com.evvevan.messenger.model;

import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Pair;

import com.miriria.mms.data.Contact;
import com.miriria.mms.data.ContactList;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.ContactIconGenerator;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;

public final class ContactsGroup {
	
	public final void setValues(int accountType, String accountName, String phones) {
		this.accountType = accountType;
		this.accountName = accountName;
		this.phones = phones;

        final ContactList cl = ContactList.getByNumbers(phones, true, false);
        this.iconIds = ContactIconGenerator.getContactsGroupIconIds(cl);
        final StringBuilder namesDisplayValue = new StringBuilder();
        final StringBuilder phonesDisplayValue = new StringBuilder();
        // Each contact adds its name and number in the same pass, but an empty value is skipped
        // only in its own list.
        for (Contact contact : cl) {
            append(namesDisplayValue, contact.getName());
            append(phonesDisplayValue, contact.getNumber());
        }
        this.namesDisplayValue = namesDisplayValue.toString();
        this.phonesDisplayValue = phonesDisplayValue.toString();
	}
	
	public int getAccountType() {
		return this.accountType;
	}
	
	public String getAccountName() {
		return this.accountName;
	}
	
	public String getPhones() {
		return this.phones;
	}
	
	/**
	 * SMS accounts show the localized label for the mobile phone type; any other account type
	 * shows an empty string.
	 */
	public final String getDisplayAccountType() {
		return Accounts.isSmsAccount(this.accountType) ? ContactsContract.CommonDataKinds.Phone.getTypeLabel(Res.get(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "").toString() : "";
	}
	
	public final String getDisplayAccountName() {
		final StringBuilder builder = new StringBuilder(Accounts.getTypeName(this.accountType));
		// Appends " / " and the account name only for GTalk accounts, and only when more than one
		// GTalk account is online and the name is not empty, so that identical type names can be
		// told apart.
		if (this.accountType == Accounts.Type.GTALK && AccountsDatabaseWrapper.getInstance().hasSeveralGTalkOnlineAccounts() && !Utils.isEmpty(this.accountName)) {
			builder.append(" / ").append(this.accountName);
		}
		return builder.toString();
	}

	public String getNamesDisplayValue() {
		return namesDisplayValue;
	}

	public String getPhonesDisplayValue() {
		return phonesDisplayValue;
	}
	
	public Pair<Uri, Integer> getIconIds() {
		return iconIds;
	}
	
	/**
	 * Skips empty values and puts ", " only between items, so Ann, an empty value and Bob give
	 * "Ann, Bob".
	 */
	private void append(StringBuilder builder, String value) {
		if (!Utils.isEmpty(value)) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(value);
		}
	}

    private int accountType;
    private String phones;
    private String namesDisplayValue;
    private String phonesDisplayValue;
    private String accountName;
    private Pair<Uri, Integer> iconIds;
}
