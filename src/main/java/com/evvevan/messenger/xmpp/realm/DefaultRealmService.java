/*
 * Process-wide singleton RealmService; callers share INSTANCE through getInstance(), and init()
 * does nothing.
 */
package com.evvevan.messenger.xmpp.realm;

import javax.annotation.Nonnull;

public final class DefaultRealmService implements RealmService {

    private static final DefaultRealmService INSTANCE = new DefaultRealmService();

    private DefaultRealmService() {
    }

    @Nonnull
    public static DefaultRealmService getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
    }
}
