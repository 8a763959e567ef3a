/*
 * Process-wide singleton ChatService; callers share INSTANCE through getInstance(), and init()
 * does nothing.
 */
package com.evvevan.messenger.xmpp.chat;

import javax.annotation.Nonnull;

public final class DefaultChatService implements ChatService {

    private static final DefaultChatService INSTANCE = new DefaultChatService();

    private DefaultChatService() {
    }

    @Nonnull
    public static DefaultChatService getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
    }
}
