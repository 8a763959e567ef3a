/*
 * Singleton that encodes bytes as Base64 using Android's NO_WRAP flag, so the text has no line
 * breaks; SecurityUtil uses it for cipher texts and hashes.
 */
package com.evvevan.messenger.xmpp.security.base64;

import android.util.Base64;

import javax.annotation.Nonnull;

public final class ABase64StringEncoder {

    private static final ABase64StringEncoder INSTANCE = new ABase64StringEncoder();

    private ABase64StringEncoder() {
    }

    @Nonnull
    public static ABase64StringEncoder getInstance() {
        return INSTANCE;
    }

    @Nonnull
    public String convert(@Nonnull byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
