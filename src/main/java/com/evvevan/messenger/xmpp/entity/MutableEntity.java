package com.evvevan.messenger.xmpp.entity;

/**
 * The editable identity of a user within its realm.
 */
public interface MutableEntity {
}
