/*
 * Derives a SecretKey from string input and a salt; the same input and salt are expected to give
 * the same key.
 */
package com.evvevan.messenger.xmpp.security;

import com.evvevan.messenger.xmpp.common.security.CiphererException;

import javax.annotation.Nonnull;
import javax.crypto.SecretKey;

public interface SecretKeyProvider {

	@Nonnull
	SecretKey getSecretKey(@Nonnull String data, @Nonnull byte[] salt) throws CiphererException;
}
