/*
 * Marker interface with no members, implemented by the attachment model classes so one field can
 * hold any of them.
 */
package com.evvevan.messenger.xmpp.vk.message;

public interface JsonMessageAttachment {
}
