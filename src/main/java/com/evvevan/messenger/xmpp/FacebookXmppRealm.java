/*
 * The single realm with id "xmpp-facebook", whose accounts use FacebookXmppAccountConfiguration.
 */
package com.evvevan.messenger.xmpp;

import javax.annotation.Nonnull;

public final class FacebookXmppRealm extends XmppRealm {

    private static final FacebookXmppRealm INSTANCE = new FacebookXmppRealm();

    private FacebookXmppRealm() {
        super("xmpp-facebook", FacebookXmppAccountConfiguration.class);
    }

    @Nonnull
    public static FacebookXmppRealm getInstance() {
        return INSTANCE;
    }
}
