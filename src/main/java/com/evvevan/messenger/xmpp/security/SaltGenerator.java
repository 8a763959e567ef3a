/*
 * Produces fresh salt bytes for key derivation or hashing, failing with CiphererException.
 */
package com.evvevan.messenger.xmpp.security;

import com.evvevan.messenger.xmpp.common.security.CiphererException;

import javax.annotation.Nonnull;

public interface SaltGenerator {

	@Nonnull
	byte[] generateSalt() throws CiphererException;
}
