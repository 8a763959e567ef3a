/*
 * Exposes the id of the account a piece of sync data belongs to, never null.
 */
package com.evvevan.messenger.xmpp.sync;

import javax.annotation.Nonnull;

public interface SyncData {
    @Nonnull
    String getAccountId();
}
