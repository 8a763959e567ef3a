/*
 * Hashes data of type T with a caller-supplied salt into a result of type H.
 */
package com.evvevan.messenger.xmpp.security;

import com.evvevan.messenger.xmpp.common.security.CiphererException;

import javax.annotation.Nonnull;

public interface HashProvider<T, H> {

    @Nonnull
    H getHash(@Nonnull T data, @Nonnull byte[] salt) throws CiphererException;
}
