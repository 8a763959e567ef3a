/*
 * Two constants, in and out, naming the direction of a message.
 */
package com.evvevan.messenger.xmpp.vk.chat;

public enum MessageDirection {

	in, out
}
