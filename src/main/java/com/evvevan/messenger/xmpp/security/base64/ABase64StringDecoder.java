/*
 * Singleton that decodes Base64 text using Android's Base64 with NO_WRAP. It is the counterpart of
 * ABase64StringEncoder, and SecurityUtil uses it to read encrypted strings back.
 */
package com.evvevan.messenger.xmpp.security.base64;

import android.util.Base64;

import javax.annotation.Nonnull;

public final class ABase64StringDecoder {

    private static final ABase64StringDecoder INSTANCE = new ABase64StringDecoder();

    private ABase64StringDecoder() {
    }

    @Nonnull
    public static ABase64StringDecoder getInstance() {
        return INSTANCE;
    }

    /**
     * Throws IllegalArgumentException for text that is not Base64.
     */
    @Nonnull
    public byte[] convert(@Nonnull String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
