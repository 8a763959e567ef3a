/*
 * Builds the byte and string SecurityService objects. The byte service pairs AesCipherer with
 * Sha512HashProvider. The string service wraps a given byte service, turning strings into UTF-8
 * bytes on the way in and into Base64 text on the way out. Each Service is its own SaltGenerator
 * and SecretKeyProvider, so one object gives salts, keys, encryption and hashing. A key can be
 * rebuilt only from the same data and the same salt, so a salt must be kept with whatever was
 * encrypted under its key.
 */
package com.evvevan.messenger.xmpp.security;

import com.evvevan.messenger.xmpp.common.security.Cipherer;
import com.evvevan.messenger.xmpp.common.security.CiphererException;
import com.evvevan.messenger.xmpp.security.base64.ABase64StringDecoder;
import com.evvevan.messenger.xmpp.security.base64.ABase64StringEncoder;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, a random IV before each cipher text) with a key derived by PBKDF2 from a secret and a
 * salt; the string service is the byte one over UTF-8 and Base64.
 */
final class SecurityUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * 16 bytes is the AES block size that CBC needs for its IV. encrypt writes the IV at offset 0,
     * and decrypt reads it back from there.
     */
    private static final int IV_LENGTH = 16;
    private static final int SALT_LENGTH = 16;
    /**
     * Key length in bits: PBKDF2 yields 16 bytes, so the key is AES-128.
     */
    private static final int KEY_LENGTH = 128;
    /**
     * Changing the iteration count, the salt length or the key length derives different keys, and
     * data encrypted with the old settings would no longer decrypt.
     */
    private static final int ITERATIONS = 1000;

    private SecurityUtil() {
    }

    @Nonnull
    static SecurityService<byte[], byte[], byte[]> newAndroidAesByteSecurityService() {
        return new Service<byte[], byte[], byte[]>(new AesCipherer(), new Sha512HashProvider());
    }

    @Nonnull
    static SecurityService<String, String, String> newAndroidStringSecurityService(@Nonnull final SecurityService<byte[], byte[], byte[]> byteService) {
        final Cipherer<String, String> cipherer = new Cipherer<String, String>() {
            @Nonnull
            @Override
            public String encrypt(@Nonnull SecretKey secret, @Nonnull String decrypted) throws CiphererException {
                // UTF-8 bytes are encrypted by the byte cipherer (IV plus cipher text), then
                // Base64-encoded with NO_WRAP into one line of text.
                return ABase64StringEncoder.getInstance().convert(byteService.getCipherer().encrypt(secret, decrypted.getBytes(UTF_8)));
            }

            @Nonnull
            @Override
            public String decrypt(@Nonnull SecretKey secret, @Nonnull String encrypted) throws CiphererException {
                // Text that is not Base64 makes the decoder throw IllegalArgumentException; it is
                // rethrown here so callers handle one checked type, as byte-level failures already
                // arrive as CiphererException.
                try {
                    return new String(byteService.getCipherer().decrypt(secret, ABase64StringDecoder.getInstance().convert(encrypted)), UTF_8);
                } catch (IllegalArgumentException e) {
                    throw new CiphererException(e);
                }
            }
        };
        final HashProvider<String, String> hashProvider = new HashProvider<String, String>() {
            @Nonnull
            @Override
            public String getHash(@Nonnull String data, @Nonnull byte[] salt) throws CiphererException {
                // The same data and salt always give the same Base64 string, so hashes made this
                // way can be compared as text.
                return ABase64StringEncoder.getInstance().convert(byteService.getHashProvider().getHash(data.getBytes(UTF_8), salt));
            }
        };
        return new Service<String, String, String>(cipherer, hashProvider);
    }

    /**
     * Ties one cipherer to one hash provider; the salt and key getters return this, so they share
     * the object's SecureRandom.
     */
    private static final class Service<E, D, H> implements SecurityService<E, D, H>, SaltGenerator, SecretKeyProvider {

        private final SecureRandom random = new SecureRandom();
        private final Cipherer<E, D> cipherer;
        private final HashProvider<D, H> hashProvider;

        private Service(Cipherer<E, D> cipherer, HashProvider<D, H> hashProvider) {
            this.cipherer = cipherer;
            this.hashProvider = hashProvider;
        }

        @Nonnull
        @Override
        public SaltGenerator getSaltGenerator() {
            return this;
        }

        @Nonnull
        @Override
        public SecretKeyProvider getSecretKeyProvider() {
            return this;
        }

        @Nonnull
        @Override
        public Cipherer<E, D> getCipherer() {
            return cipherer;
        }

        @Nonnull
        @Override
        public HashProvider<D, H> getHashProvider() {
            return hashProvider;
        }

        @Nonnull
        @Override
        public byte[] generateSalt() {
            // Every call gives 16 new random bytes; the caller must keep them, since getSecretKey
            // needs the identical salt to rebuild a key.
            final byte[] salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
            return salt;
        }

        @Nonnull
        @Override
        public SecretKey getSecretKey(@Nonnull String data, @Nonnull byte[] salt) throws CiphererException {
            try {
                final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                // PBKDF2 stretches the secret text with the salt over 1000 rounds into 128 bits.
                // These are wrapped as an AES key, and the same data and salt always give the same
                // key.
                final byte[] key = factory.generateSecret(new PBEKeySpec(data.toCharArray(), salt, ITERATIONS, KEY_LENGTH)).getEncoded();
                return new SecretKeySpec(key, "AES");
            } catch (GeneralSecurityException e) {
                // A missing algorithm or an invalid key spec surfaces as CiphererException.
                throw new CiphererException(e);
            }
        }
    }

    /**
     * Stateless apart from its SecureRandom, so one instance can serve every key.
     */
    private static final class AesCipherer implements Cipherer<byte[], byte[]> {

        private final SecureRandom random = new SecureRandom();

        @Nonnull
        @Override
        public byte[] encrypt(@Nonnull SecretKey secret, @Nonnull byte[] decrypted) throws CiphererException {
            try {
                final byte[] iv = new byte[IV_LENGTH];
                // A fresh IV on each call means encrypting the same plaintext twice gives
                // different output.
                random.nextBytes(iv);
                final Cipher cipher = Cipher.getInstance(CIPHER);
                cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
                final byte[] encrypted = cipher.doFinal(decrypted);
                // copyOf gives an array of the final length with the IV in its first 16 bytes, and
                // arraycopy fills the rest. For example, 5 plaintext bytes pad to one 16-byte
                // block and give 32 bytes, and 16 plaintext bytes pad to 32 and give 48.
                final byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
                System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
                return result;
            } catch (GeneralSecurityException e) {
                throw new CiphererException(e);
            }
        }

        @Nonnull
        @Override
        public byte[] decrypt(@Nonnull SecretKey secret, @Nonnull byte[] encrypted) throws CiphererException {
            try {
                final Cipher cipher = Cipher.getInstance(CIPHER);
                // Reads the layout encrypt made: the first 16 bytes are the IV and the rest is
                // cipher text.
                cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(encrypted, 0, IV_LENGTH));
                return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
            } catch (GeneralSecurityException e) {
                throw new CiphererException(e);
            } catch (IllegalArgumentException e) {
                throw new CiphererException(e);
            }
        }
    }

    private static final class Sha512HashProvider implements HashProvider<byte[], byte[]> {

        @Nonnull
        @Override
        public byte[] getHash(@Nonnull byte[] data, @Nonnull byte[] salt) throws CiphererException {
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-512");
                // The salt is fed before the data, so the result is SHA-512 over salt followed by
                // data, 64 bytes long.
                digest.update(salt);
                return digest.digest(data);
            } catch (GeneralSecurityException e) {
                throw new CiphererException(e);
            }
        }
    }
}
