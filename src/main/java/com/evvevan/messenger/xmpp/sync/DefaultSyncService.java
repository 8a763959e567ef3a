/*
 * Process-wide singleton SyncService; callers share INSTANCE through getInstance(), and init()
 * does nothing.
 */
package com.evvevan.messenger.xmpp.sync;

import javax.annotation.Nonnull;

public final class DefaultSyncService implements SyncService {

    private static final DefaultSyncService INSTANCE = new DefaultSyncService();

    private DefaultSyncService() {
    }

    @Nonnull
    public static DefaultSyncService getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
    }
}
