/*
 * Pairs each TLS choice with the string resource of its label and with the matching Smack
 * SecurityMode, which toXmppConfiguration hands to the connection.
 */
package com.evvevan.messenger.xmpp;

import com.evvevan.messenger.R;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * TLS use of an XMPP connection, in the order the spinner shows them.
 */
public enum XmppSecurityMode {

    /**
     * The declaration order sets the ordinals that configurations write to parcels, so reordering
     * changes how stored parcels read back.
     */
    required(R.string.xmpp_security_mode_required, ConnectionConfiguration.SecurityMode.required),
    enabled(R.string.xmpp_security_mode_enabled, ConnectionConfiguration.SecurityMode.enabled),
    disabled(R.string.xmpp_security_mode_disabled, ConnectionConfiguration.SecurityMode.disabled);

    private final int nameResId;

    @Nonnull
    private final ConnectionConfiguration.SecurityMode smackSecurityMode;

    XmppSecurityMode(int nameResId, @Nonnull ConnectionConfiguration.SecurityMode smackSecurityMode) {
        this.nameResId = nameResId;
        this.smackSecurityMode = smackSecurityMode;
    }

    public int getNameResId() {
        return nameResId;
    }

    @Nonnull
    public ConnectionConfiguration.SecurityMode getSmackSecurityMode() {
        return smackSecurityMode;
    }
}
