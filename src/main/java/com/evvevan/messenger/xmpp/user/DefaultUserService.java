/*
 * Process-wide singleton UserService; callers share INSTANCE through getInstance(), and init()
 * does nothing.
 */
package com.evvevan.messenger.xmpp.user;

import javax.annotation.Nonnull;

public final class DefaultUserService implements UserService {

    private static final DefaultUserService INSTANCE = new DefaultUserService();

    private DefaultUserService() {
    }

    @Nonnull
    public static DefaultUserService getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
    }
}
