/*
 * Base for realms: it keeps the realm id and configuration class that subclasses pass in and
 * returns them unchanged. Every realm reports that it needs an internet connection unless a
 * subclass overrides isInternetConnectionRequired.
 */
package com.evvevan.messenger.xmpp.realm;

import com.evvevan.messenger.xmpp.account.AccountConfiguration;

import javax.annotation.Nonnull;

public abstract class AbstractRealm implements Realm {

    @Nonnull
    private final String id;

    @Nonnull
    private final Class<? extends AccountConfiguration> configurationClass;

    /**
     * VkRealm passes "vk" here, and that id becomes the prefix of its account ids.
     */
    protected AbstractRealm(@Nonnull String id, @Nonnull Class<? extends AccountConfiguration> configurationClass) {
        this.id = id;
        this.configurationClass = configurationClass;
    }

    @Nonnull
    @Override
    public String getId() {
        return id;
    }

    @Nonnull
    @Override
    public Class<? extends AccountConfiguration> getConfigurationClass() {
        return configurationClass;
    }

    @Override
    public boolean isInternetConnectionRequired() {
        return true;
    }
}
