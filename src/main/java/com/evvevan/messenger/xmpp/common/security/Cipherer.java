package com.evvevan.messenger.xmpp.common.security;

import javax.annotation.Nonnull;
import javax.crypto.SecretKey;

/**
 * Turns decrypted data D into encrypted data E and back with the given key.
 */
public interface Cipherer<E, D> {

    /**
     * Failures are thrown as CiphererException, and decrypting what encrypt returned gives the
     * data back.
     */
    @Nonnull
    E encrypt(@Nonnull SecretKey secret, @Nonnull D decrypted) throws CiphererException;

    @Nonnull
    D decrypt(@Nonnull SecretKey secret, @Nonnull E encrypted) throws CiphererException;
}
