/*
 * Registration service that sends nothing when a code is requested and accepts any verification
 * code, so checkVerificationCode returns true for every input.
 */
package com.evvevan.messenger.xmpp.vk.registration;

import com.evvevan.messenger.xmpp.registration.RegistrationService;

import javax.annotation.Nonnull;

public class DummyRegistrationService implements RegistrationService {

    @Override
    public void requestVerificationCode(@Nonnull String phoneNumber, @Nonnull String firstName, @Nonnull String lastName) {
        // do nothing
    }

    @Override
    public boolean checkVerificationCode(@Nonnull String verificationCode) {
        // Any string, including an empty one, passes verification.
        return true;
    }
}
