package com.evvevan.messenger.xmpp.user;

/**
 * Declares one check, isDefined, for user objects that report whether they are defined.
 */
public interface CompositeUser {
    boolean isDefined();
}
