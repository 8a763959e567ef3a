package com.evvevan.messenger.xmpp;

import javax.annotation.Nonnull;

public final class GoogleXmppRealm extends XmppRealm {

    private static final GoogleXmppRealm INSTANCE = new GoogleXmppRealm();

    private GoogleXmppRealm() {
        // Accounts of this realm use the Google configuration and log in with a token.
        super("xmpp-google", GoogleXmppAccountConfiguration.class);
    }

    @Nonnull
    public static GoogleXmppRealm getInstance() {
        return INSTANCE;
    }
}
