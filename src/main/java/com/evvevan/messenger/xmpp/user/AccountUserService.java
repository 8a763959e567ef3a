/*
 * Declares how an account's users are read, saved and fully synced. The contact, online-user and
 * id lookups may throw AccountConnectionException, while saveUser declares no checked exception.
 * syncAll's two flags select contacts and chats, and it may throw SyncAllTaskIsAlreadyRunning.
 */
package com.evvevan.messenger.xmpp.user;

import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.sync.SyncAllTaskIsAlreadyRunning;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface AccountUserService {
    @Nonnull
    List<User> getContacts() throws AccountConnectionException;

    @Nonnull
    List<User> getOnlineUsers() throws AccountConnectionException;

    /**
     * Marked nullable, so callers must handle an id that matches no user.
     */
    @Nullable
    User getUserById(@Nonnull String id) throws AccountConnectionException;

    @Nonnull
    User saveUser(@Nonnull User rawContact);

    void syncAll(boolean syncContacts, boolean syncChats) throws SyncAllTaskIsAlreadyRunning;
}
