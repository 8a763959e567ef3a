/*
 * Turns an Account into insert values for the account table, storing name, type and the active
 * flag as 1 or 0; id, configuration and the sync dates are left unset.
 */
package com.evvevan.messenger.data.adapter;

import android.content.ContentValues;

import com.evvevan.messenger.data.table.AccountTable;
import com.evvevan.messenger.model.Account;

public class AccountDataAdapter implements IAdapter<Account> {

    @Override
    public ContentValues adapt(Account item) {
        ContentValues values = new ContentValues();
        values.put(AccountTable.Columns.NAME, item.name);
        values.put(AccountTable.Columns.TYPE, item.type);
        values.put(AccountTable.Columns.IS_ACTIVE, item.isActive ? 1 : 0);

        return values;
    }

}
