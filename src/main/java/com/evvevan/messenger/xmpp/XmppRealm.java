/*
 * Base for the XMPP realms, each subclass passing an id and its configuration class.
 * newAccountBuilder wraps a configuration in a builder. The builder's connect() makes a model
 * account, fetches a token first for Google configurations, and opens a connection through
 * Connections; build() returns an account that holds the realm and the configuration. getCipherer
 * returns a cipherer that copies the configuration and encrypts or decrypts only its password.
 */
package com.evvevan.messenger.xmpp;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ServiceApp;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.xmpp.account.Account;
import com.evvevan.messenger.xmpp.account.AccountBuilder;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.account.AuthenticationException;
import com.evvevan.messenger.xmpp.common.security.Cipherer;
import com.evvevan.messenger.xmpp.common.security.CiphererException;
import com.evvevan.messenger.xmpp.realm.AbstractRealm;
import com.evvevan.messenger.xmpp.realm.Realm;
import com.evvevan.messenger.xmpp.util.Connections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKey;

import org.jivesoftware.smack.Connection;

/**
 * The realms whose accounts are XMPP accounts: their builder logs in through {@link Connections},
 * their cipherer encrypts the password.
 */
public abstract class XmppRealm extends AbstractRealm {

    protected XmppRealm(@Nonnull String id, @Nonnull Class<? extends XmppAccountConfiguration> configurationClass) {
        super(id, configurationClass);
    }

    @Nonnull
    @Override
    public AccountBuilder newAccountBuilder(@Nonnull AccountConfiguration configuration, @Nullable Account editedAccount) {
        // The cast expects an XmppAccountConfiguration, and any other kind throws
        // ClassCastException.
        return new XmppAccountBuilder(this, (XmppAccountConfiguration) configuration);
    }

    @Nonnull
    @Override
    public Cipherer<AccountConfiguration, AccountConfiguration> getCipherer() {
        return new PasswordCipherer();
    }

    private static final class XmppAccountBuilder implements AccountBuilder {

        @Nonnull
        private final XmppRealm realm;

        @Nonnull
        private final XmppAccountConfiguration configuration;

        /**
         * Set by connect and cleared by disconnect. It is null before connect and after a failed
         * one.
         */
        @Nullable
        private Connection connection;

        private XmppAccountBuilder(@Nonnull XmppRealm realm, @Nonnull XmppAccountConfiguration configuration) {
            this.realm = realm;
            this.configuration = configuration;
        }

        @Override
        public void connect() throws AuthenticationException {
            // The model account's type comes from this realm, and it gets the builder's
            // configuration.
            final com.evvevan.messenger.model.Account account = new com.evvevan.messenger.model.Account(
                    Accounts.getTypeByRealm(realm), configuration.getLogin(), true);
            account.configuration = configuration;
            // The token itself is discarded. A sign-in failure throws out of connect before any
            // connection is tried.
            if (GoogleXmppAccountConfiguration.isGoogleAccount(configuration)) {
                // asks for the token first, so that a sign-in the user must confirm reaches the screen
                GoogleXmppAccountConfiguration.getAuthToken(configuration.getLogin());
            }
            try {
                connection = Connections.getXmpp(account);
            } catch (AccountConnectionException e) {
                // Every connection failure becomes STATUS_ERROR with a localized message and no
                // intent, and the cause is not kept.
                throw new AuthenticationException(AuthenticationException.STATUS_ERROR, Res.getString(R.string.xmpp_error_authentication), null);
            }
        }

        @Override
        public void disconnect() {
            // Works before connect and when called twice: only a live connection is closed.
            if (connection != null && connection.isConnected()) {
                connection.disconnect();
            }
            connection = null;
        }

        @Nonnull
        @Override
        public Account build(@Nonnull Data data) {
            // Only pairs the realm with the configuration and does not check that connect
            // succeeded.
            return new XmppAccount(realm, configuration);
        }
    }

    private static final class XmppAccount implements Account {

        @Nonnull
        private final Realm realm;

        @Nonnull
        private final XmppAccountConfiguration configuration;

        private XmppAccount(@Nonnull Realm realm, @Nonnull XmppAccountConfiguration configuration) {
            this.realm = realm;
            this.configuration = configuration;
        }

        @Nonnull
        @Override
        public Realm getRealm() {
            return realm;
        }

        @Nonnull
        @Override
        public XmppAccountConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    /**
     * Encrypts the password (Google accounts have none); everything else stays readable.
     */
    private static final class PasswordCipherer implements Cipherer<AccountConfiguration, AccountConfiguration> {

        @Nonnull
        @Override
        public AccountConfiguration encrypt(@Nonnull SecretKey secret, @Nonnull AccountConfiguration decrypted) throws CiphererException {
            // Both directions go through convert. The cast expects an XMPP configuration.
            return convert(secret, (XmppAccountConfiguration) decrypted, true);
        }

        @Nonnull
        @Override
        public AccountConfiguration decrypt(@Nonnull SecretKey secret, @Nonnull AccountConfiguration encrypted) throws CiphererException {
            return convert(secret, (XmppAccountConfiguration) encrypted, false);
        }

        @Nonnull
        private static XmppAccountConfiguration convert(@Nonnull SecretKey secret, @Nonnull XmppAccountConfiguration from, boolean encrypt) throws CiphererException {
            // Works on a copy, so the caller's object keeps its password in its original form.
            final XmppAccountConfiguration result = from.copy();
            final String password = from.getPassword();
            // A null password, as Google accounts have, is copied unchanged.
            if (password != null) {
                // Looked up from the app-wide security service on every call.
                final Cipherer<String, String> cipherer = ServiceApp.getSecurityService().getStringSecurityService().getCipherer();
                result.setPassword(encrypt ? cipherer.encrypt(secret, password) : cipherer.decrypt(secret, password));
            }
            return result;
        }
    }
}
