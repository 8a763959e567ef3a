package com.evvevan.messenger.xmpp.property;

/**
 * The editable extra properties of a user.
 */
public interface MutableAProperties {
}
