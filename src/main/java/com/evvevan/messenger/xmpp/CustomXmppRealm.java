/*
 * The single realm with id "xmpp-custom", whose accounts use the plain XmppAccountConfiguration.
 */
package com.evvevan.messenger.xmpp;

import javax.annotation.Nonnull;

public final class CustomXmppRealm extends XmppRealm {

    private static final CustomXmppRealm INSTANCE = new CustomXmppRealm();

    private CustomXmppRealm() {
        super("xmpp-custom", XmppAccountConfiguration.class);
    }

    @Nonnull
    public static CustomXmppRealm getInstance() {
        return INSTANCE;
    }
}
