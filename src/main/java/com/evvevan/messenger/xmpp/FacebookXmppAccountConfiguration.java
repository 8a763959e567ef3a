/*
 * An XMPP configuration whose server and service name come from string resources instead of the
 * login, and which connects with the bare login, with no domain. The Parcel constructor and
 * CREATOR restore a configuration from the fields the base class's writeToParcel wrote.
 */
package com.evvevan.messenger.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.Res;

import javax.annotation.Nonnull;

/**
 * Facebook's XMPP chat: its host is the setting xmpp_facebook_host, its domain xmpp_facebook_domain.
 */
public class FacebookXmppAccountConfiguration extends XmppAccountConfiguration {

    public FacebookXmppAccountConfiguration(String login, String password) {
        // A Facebook configuration passes the resource host as the server.
        super(Res.getString(R.string.xmpp_facebook_host), login, password);
        // getLoginForConnection then strips "@domain", so "name@host" connects as "name".
        setUseLoginWithDomain(false);
    }

    private FacebookXmppAccountConfiguration(@Nonnull Parcel in) {
        super(in);
    }

    @Nonnull
    @Override
    protected String getServiceName() {
        // Overrides the base rule, so a domain in the login never decides the XMPP domain.
        return Res.getString(R.string.xmpp_facebook_domain);
    }

    public static final Parcelable.Creator<FacebookXmppAccountConfiguration> CREATOR = new Parcelable.Creator<FacebookXmppAccountConfiguration>() {
        @Override
        public FacebookXmppAccountConfiguration createFromParcel(Parcel source) {
            return new FacebookXmppAccountConfiguration(source);
        }

        @Override
        public FacebookXmppAccountConfiguration[] newArray(int size) {
            return new FacebookXmppAccountConfiguration[size];
        }
    };
}
