/*
 * Declares two steps of account verification: requesting a code for an account name, then checking
 * a submitted code.
 */
package com.evvevan.messenger.xmpp.registration;

import javax.annotation.Nonnull;

public interface RegistrationService {

	void requestVerificationCode(@Nonnull String accountName,
			@Nonnull String language, @Nonnull String message);

	boolean checkVerificationCode(@Nonnull String code);

}
