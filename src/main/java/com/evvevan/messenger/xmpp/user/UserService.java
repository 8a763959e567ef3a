/*
 * Contract for the user service, with one initialization hook.
 */
package com.evvevan.messenger.xmpp.user;

public interface UserService {

    void init();
}
