package com.evvevan.messenger.xmpp.realm;

import com.evvevan.messenger.xmpp.account.Account;
import com.evvevan.messenger.xmpp.account.AccountBuilder;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;
import com.evvevan.messenger.xmpp.common.security.Cipherer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A kind of messaging service (Google, Facebook, VK, any XMPP server): builds its accounts and keeps
 * their configurations secret.
 */
public interface Realm {

    /**
     * Prefix of this realm's account ids: "vk" gives "vk~0", "vk~1" and so on.
     */
    @Nonnull
    String getId();

    /**
     * The account is the one being edited, or null for a new one.
     */
    @Nonnull
    AccountBuilder newAccountBuilder(@Nonnull AccountConfiguration configuration, @Nullable Account editedAccount);

    /**
     * Encrypts the configuration's secrets before it is stored; null stores it as it is.
     */
    @Nullable
    Cipherer<AccountConfiguration, AccountConfiguration> getCipherer();

    /**
     * The AccountConfiguration subclass this realm's accounts use; VkRealm casts to
     * VkAccountConfiguration and nothing else.
     */
    @Nonnull
    Class<? extends AccountConfiguration> getConfigurationClass();

    boolean isInternetConnectionRequired();
}
