/*
 * Provides one shared AES-based security service for bytes, a string service built over it, and a
 * secret key tied to this install. The key is derived from a random UUID and a salt kept in Prefs;
 * both are created and stored on first use, so later calls rebuild the same key. getSecretKey is
 * synchronized, so concurrent calls on the single instance cannot both generate and store new
 * values.
 */
package com.evvevan.messenger.xmpp.security;

import android.app.Application;
import android.os.Build;

import com.miriria.mms.MmsApp;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.common.security.CiphererException;
import com.evvevan.messenger.xmpp.security.base64.ABase64StringDecoder;
import com.evvevan.messenger.xmpp.security.base64.ABase64StringEncoder;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKey;

public final class DefaultSecurityService implements MessengerSecurityService {

    @Nonnull
    private final Application context = MmsApp.getApplication();

    @Nonnull
    private final SecurityService<byte[], byte[], byte[]> securityService = SecurityUtil.newAndroidAesByteSecurityService();

    @Nonnull
    private final SecurityService<String, String, String> stringSecurityService = SecurityUtil.newAndroidStringSecurityService(securityService);

    /**
     * The holder class is loaded on the first getInstance call, and the JVM then creates the
     * instance exactly once, with no explicit locking.
     */
    private static class DefaultSecurityServiceHolder {
        public static final DefaultSecurityService HOLDER_INSTANCE = new DefaultSecurityService();
    }

    private DefaultSecurityService() {
    }

    public static DefaultSecurityService getInstance() {
        return DefaultSecurityServiceHolder.HOLDER_INSTANCE;
    }

    @Override
    @Nonnull
    public SecurityService<byte[], byte[], byte[]> getSecurityService() {
        return this.securityService;
    }

    @Override
    @Nonnull
    public SecurityService<String, String, String> getStringSecurityService() {
        return this.stringSecurityService;
    }

    @Override
    @Nullable
    public synchronized SecretKey getSecretKey() {
        SecretKey result = null;

        try {
            String securityUuid = Prefs.getSecurityUuid();
            String securitySalt = Prefs.getSecuritySalt();

            // If either value is missing, both are regenerated, so a stored UUID is replaced even
            // when only the salt was absent, and the derived key changes.
            if (Utils.isEmpty(securityUuid) || Utils.isEmpty(securitySalt)) {
                securityUuid = UUID.randomUUID().toString();
                Prefs.setSecurityUuid(securityUuid);

                securitySalt = ABase64StringEncoder.getInstance().convert(this.securityService.getSaltGenerator().generateSalt());

                Prefs.setSecuritySalt(securitySalt);
            }

            // The key input is the UUID, then the device name, then a fixed suffix; the salt is
            // stored as Base64 and decoded back to bytes here.
            result = this.securityService.getSecretKeyProvider().getSecretKey(securityUuid + Build.DEVICE + "Messenger", ABase64StringDecoder.getInstance().convert(securitySalt));
        } catch (CiphererException e) {
            L.e(e);
        }

        return result;
    }
}
