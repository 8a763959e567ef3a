/*
 * Contract for the chat service, with one initialization hook.
 */
package com.evvevan.messenger.xmpp.chat;

public interface ChatService {

    void init();
}
