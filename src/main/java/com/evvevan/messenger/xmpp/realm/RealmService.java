/*
 * Contract for the realm service, with one initialization hook.
 */
package com.evvevan.messenger.xmpp.realm;

public interface RealmService {

    void init();
}
