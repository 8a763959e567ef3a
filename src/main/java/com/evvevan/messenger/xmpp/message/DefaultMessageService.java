/*
 * Process-wide singleton MessageService; callers share INSTANCE through getInstance(), and init()
 * does nothing.
 */
package com.evvevan.messenger.xmpp.message;

import javax.annotation.Nonnull;

public final class DefaultMessageService implements MessageService {

    private static final DefaultMessageService INSTANCE = new DefaultMessageService();

    private DefaultMessageService() {
    }

    @Nonnull
    public static DefaultMessageService getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
    }
}
