/*
 * Contract for the message service, with one initialization hook.
 */
package com.evvevan.messenger.xmpp.message;

public interface MessageService {

    void init();
}
