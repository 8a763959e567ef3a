/*
 * Groups the salt generator, key provider, cipherer and hash provider that one cipher setup uses
 * together, typed by encrypted, decrypted and hash forms.
 */
package com.evvevan.messenger.xmpp.security;

import com.evvevan.messenger.xmpp.common.security.Cipherer;

import javax.annotation.Nonnull;

public interface SecurityService<E, D, H> {

	@Nonnull
	SaltGenerator getSaltGenerator();

	@Nonnull
	SecretKeyProvider getSecretKeyProvider();

	@Nonnull
	Cipherer<E, D> getCipherer();

	@Nonnull
	HashProvider<D, H> getHashProvider();
}
