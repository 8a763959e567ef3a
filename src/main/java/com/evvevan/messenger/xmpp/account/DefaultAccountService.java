/*
 * Singleton AccountService that stores a new account after logging in with that account's builder.
 * saveAccount connects, builds the account under the realm's first id and copies its realm type,
 * login, enabled flag and configuration into a database row. It then writes the row through
 * AccountsDatabaseWrapper and disconnects once the connect has succeeded, whatever happens
 * afterwards.
 */
package com.evvevan.messenger.xmpp.account;

import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.xmpp.realm.Realm;
import com.evvevan.messenger.xmpp.realm.Realms;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;

import javax.annotation.Nonnull;

import org.apache.http.auth.InvalidCredentialsException;

public final class DefaultAccountService implements AccountService {

    private static final DefaultAccountService INSTANCE = new DefaultAccountService();

    private DefaultAccountService() {
    }

    @Nonnull
    public static DefaultAccountService getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
        AccountsDatabaseWrapper.getInstance().init();
    }

    @Nonnull
    @Override
    public Account saveAccount(@Nonnull AccountBuilder accountBuilder) throws AuthenticationException {
        // Connect runs outside the try, so an AuthenticationException from it passes straight to
        // the caller and disconnect is not called.
        accountBuilder.connect();
        try {
            // The builder knows its realm only through what it builds; the stored account is the
            // realm's first, as Accounts.build makes it.
            final Realm realm = accountBuilder.build(new AccountBuilder.Data("")).getRealm();
            // The index is always 0, so for VkRealm every saved account gets the id "vk~0".
            final Account result = accountBuilder.build(new AccountBuilder.Data(Realms.makeAccountId(realm.getId(), 0)));
            final AccountConfiguration configuration = result.getConfiguration();
            final com.evvevan.messenger.model.Account row = new com.evvevan.messenger.model.Account(
                    Accounts.getTypeByRealm(result.getRealm()), configuration.getLogin(), result.isEnabled());
            row.configuration = configuration;
            AccountsDatabaseWrapper.getInstance().insertOrUpdateAccount(row);
            return result;
        } catch (AccountException e) {
            throw new AuthenticationException(AuthenticationException.STATUS_ERROR, e.getMessage(), null);
        } catch (InvalidCredentialsException e) {
            throw new AuthenticationException(AuthenticationException.STATUS_ERROR, e.getMessage(), null);
        } finally {
            accountBuilder.disconnect();
        }
    }
}
