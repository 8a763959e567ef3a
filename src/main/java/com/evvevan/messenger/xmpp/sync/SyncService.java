/*
 * Contract for the sync service, with one initialization hook.
 */
package com.evvevan.messenger.xmpp.sync;

public interface SyncService {

    void init();
}
