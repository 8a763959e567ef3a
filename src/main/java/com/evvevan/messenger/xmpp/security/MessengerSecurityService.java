package com.evvevan.messenger.xmpp.security;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKey;

public interface MessengerSecurityService {

	/**
	 * Ciphers, hashes, salts and keys over raw bytes; the string service offers the same over
	 * text.
	 */
	@Nonnull
	SecurityService<byte[], byte[], byte[]> getSecurityService();

	@Nonnull
	SecurityService<String, String, String> getStringSecurityService();

	/**
	 * The key of this installation, or null if it cannot be made.
	 */
	@Nullable
	SecretKey getSecretKey();
}
