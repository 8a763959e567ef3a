/*
 * Wraps the account table behind one lazily created instance. Each query or change goes through
 * the application's ContentResolver, and every cursor read here is turned into Account objects and
 * closed before returning. init seeds the table with a default account list, but only while the
 * table is empty. It writes each entry through insertOrUpdateAccount, which updates first and
 * inserts only when no row changed. AccountRuntimeException from the table surfaces as the checked
 * AccountException.
 */
package com.evvevan.messenger.xmpp.util;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miriria.mms.MmsApp;
import com.evvevan.messenger.data.table.AccountTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;
import com.evvevan.messenger.xmpp.account.AccountException;
import com.evvevan.messenger.xmpp.account.AccountRuntimeException;
import com.evvevan.messenger.xmpp.sync.DefaultSyncService;
import com.evvevan.messenger.xmpp.sync.SyncService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.auth.InvalidCredentialsException;

public final class AccountsDatabaseWrapper {

	private final AccountTable accountTable = new AccountTable();
	/**
	 * Taken from the application at construction, so the application must exist before the first
	 * getInstance call.
	 */
	private final ContentResolver contentResolver = MmsApp.getApplication().getContentResolver();
	private final SyncService syncService = DefaultSyncService.getInstance();

	/**
	 * The nested holder class is initialized on the first call, which creates the single instance;
	 * later calls return that same object.
	 */
	public static AccountsDatabaseWrapper getInstance() {
		return AccountsDatabaseWrapperHolder.HOLDER_INSTANCE;
	}

	private AccountsDatabaseWrapper() {
	}

	public void init() {
		// Seeding runs only on an empty table, so repeated calls add nothing; a failure on one
		// account is printed and the loop goes on with the next.
		if (accountTable.empty(contentResolver)) {
			final Collection<Account> accounts = buildInitialAccounts();
			for (Account account : accounts) {
				try {
					AccountsDatabaseWrapper.getInstance().insertOrUpdateAccount(account);
				} catch (AccountException e) {
					e.printStackTrace();
				} catch (InvalidCredentialsException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Uri getContentUri() {
		return accountTable.getContentUri();
	}

	public Cursor getAccountsCursor() {
		return accountTable.getAll(contentResolver);
	}

	public boolean hasOnlineAccounts() {
		return accountTable.hasOnlineAccounts(contentResolver);
	}

	public boolean hasSeveralGTalkOnlineAccounts() {
		return accountTable.hasSeveralGTalkOnlineAccounts(contentResolver);
	}

	/**
	 * Returns the first matching row as an Account, or null when the cursor is null or has no
	 * rows; the cursor is closed either way. getAccountByType follows the same steps.
	 */
	public Account getAccountById(long id) {
		Account result = null;
		Cursor cursor = accountTable.getOneById(contentResolver, id);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = new Account(cursor);
			}
			cursor.close();
		}
		return result;
	}

	public Account getAccountByType(int type) {
		Account result = null;
		Cursor cursor = accountTable.getByType(contentResolver, type);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = new Account(cursor);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * A null or empty cursor gives an empty list, never null; getOnlineAccounts walks its rows the
	 * same way.
	 */
	@Nonnull
	public Collection<Account> getAccounts() {
		Collection<Account> accounts = new ArrayList<Account>();
		Cursor cursor = getAccountsCursor();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					accounts.add(new Account(cursor));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return accounts;
	}

	public Collection<Account> getOnlineAccounts() {
		Collection<Account> accounts = new ArrayList<Account>();
		Cursor cursor = accountTable.getOnlineAccounts(contentResolver);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					accounts.add(new Account(cursor));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return accounts;
	}

	/**
	 * A null newAccount or null entries in the collection never match; e.g. [null, a] with
	 * newAccount equal to a returns true.
	 */
	public boolean accountExist(Collection<Account> accounts, Account newAccount) {
		if (newAccount != null) {
			for (Account account : accounts) {
				if (account != null && newAccount.equals(account)) {
					return true;
				}
			}
		}
		return false;
	}

	public void updateAccountConfiguration(int type, String name, @Nonnull AccountConfiguration newConfiguration) throws AccountException {
		try {
			accountTable.updateConfiguration(contentResolver, type, name, newConfiguration);
		} catch (AccountRuntimeException e) {
			throw new AccountException(e);
		}
	}

	public void insertOrUpdateAccount(@Nullable Account account) throws AccountException, InvalidCredentialsException {
		try {
			int updated = accountTable.update(contentResolver, account);
			// An update count of 0 means no row matched, so the account is inserted instead.
			if (updated == 0) {
				accountTable.insert(contentResolver, account);
			}
		} catch (AccountRuntimeException e) {
			throw new AccountException(e);
		}
	}

	public void updateAccountState(int type, String name, boolean newState) {
		accountTable.updateState(contentResolver, type, name, newState);
	}

	public void clearAccount(int type, String name) {
		accountTable.clear(contentResolver, type, name);
	}

	public void deleteAccount(int type, String name) {
		accountTable.delete(contentResolver, type, name);
	}

	public void deleteAllAccounts() {
		accountTable.deleteAll(contentResolver);
	}

	/**
	 * Order: an SMS entry built with true, one GTALK entry per com.google device account, then
	 * FACEBOOK, VKONTAKTE and XMPP entries built with false and no name; two device accounts give
	 * six entries.
	 */
	private List<Account> buildInitialAccounts() {
		List<Account> result = new ArrayList<Account>();
		result.add(new Account(Accounts.Type.SMS, null, true));
		addGoogleAccounts(result);
		result.add(new Account(Accounts.Type.FACEBOOK, null, false));
		result.add(new Account(Accounts.Type.VKONTAKTE, null, false));
		result.add(new Account(Accounts.Type.XMPP, null, false));
		return result;
	}

	private void addGoogleAccounts(List<Account> accounts) {
		final AccountManager accountManager = (AccountManager)MmsApp.getApplication().getSystemService(Context.ACCOUNT_SERVICE);
		final android.accounts.Account[] googleAccounts = accountManager.getAccountsByType("com.google");
		for (android.accounts.Account googleAccount : googleAccounts) {
			// Null array entries are skipped; each GTALK entry takes the device account's name.
			if (googleAccount != null) {
				accounts.add(new Account(Accounts.Type.GTALK, googleAccount.name, false));
			}
		}
	}

	private static class AccountsDatabaseWrapperHolder {
		public static final AccountsDatabaseWrapper HOLDER_INSTANCE = new AccountsDatabaseWrapper();
	}

}
