/*
 * An XMPP account's server, login, password and connection options, which it turns into a Smack
 * AndroidConnectionConfiguration. Subclasses fix the server and service name and can connect with
 * the bare login. The configuration goes into and out of a Parcel field by field in one fixed
 * order. copy() duplicates it through Gson, so the cipherer can change the password without
 * touching the original.
 */
package com.evvevan.messenger.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.AndroidConnectionConfiguration;

/**
 * An XMPP account's settings: the server it connects to, the login (user@domain, the domain naming
 * the XMPP service) and password, and the connection options of the form.
 */
public class XmppAccountConfiguration implements AccountConfiguration {

    /**
     * The standard XMPP client port, used unless setPort changes it.
     */
    private static final int DEFAULT_PORT = 5222;
    private static final String DEFAULT_RESOURCE = "Messenger";

    private String server;
    private String login;
    private String password;
    private String resource = DEFAULT_RESOURCE;
    private int port = DEFAULT_PORT;
    private XmppSecurityMode securityMode = XmppSecurityMode.enabled;
    private boolean useLoginWithDomain = true;

    public XmppAccountConfiguration(String server, String login, String password) {
        this.server = server;
        this.login = login;
        this.password = password;
    }

    /**
     * Reads in exactly the order writeToParcel writes: server, login, password, resource, port,
     * mode ordinal, domain flag. Changing one order without the other shifts every field that
     * follows.
     */
    protected XmppAccountConfiguration(@Nonnull Parcel in) {
        this(in.readString(), in.readString(), in.readString());
        resource = in.readString();
        port = in.readInt();
        // The stored ordinal indexes values(), so reordering XmppSecurityMode's constants changes
        // how parcels already written read back.
        securityMode = XmppSecurityMode.values()[in.readInt()];
        useLoginWithDomain = in.readByte() != 0;
    }

    public String getServer() {
        return server;
    }

    @Override
    public String getLogin() {
        return login;
    }

    /**
     * The login without its domain when the user asked for that.
     */
    public String getLoginForConnection() {
        // A null login throws NullPointerException here.
        final int at = login.indexOf('@');
        return useLoginWithDomain || at < 0 ? login : login.substring(0, at);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public XmppSecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(XmppSecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    public void setUseLoginWithDomain(boolean useLoginWithDomain) {
        this.useLoginWithDomain = useLoginWithDomain;
    }

    /**
     * The XMPP domain: the login's, else the server's name.
     */
    @Nonnull
    protected String getServiceName() {
        final int at = login.indexOf('@');
        return at < 0 ? server : login.substring(at + 1);
    }

    @Nonnull
    public AndroidConnectionConfiguration toXmppConfiguration() {
        // Server and port say where to connect, and the service name is the XMPP domain.
        final AndroidConnectionConfiguration result = new AndroidConnectionConfiguration(server, port, getServiceName());
        result.setSecurityMode(securityMode.getSmackSecurityMode());
        return result;
    }

    /**
     * A copy of the same class, for the cipherer to change.
     */
    @Nonnull
    public XmppAccountConfiguration copy() {
        final Gson gson = new Gson();
        // Passing getClass() makes a subclass's copy keep its own type. Gson writes and reads back
        // every non-transient field, the password included.
        return gson.fromJson(gson.toJson(this), getClass());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(server);
        dest.writeString(login);
        dest.writeString(password);
        dest.writeString(resource);
        dest.writeInt(port);
        dest.writeInt(securityMode.ordinal());
        dest.writeByte(useLoginWithDomain ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<XmppAccountConfiguration> CREATOR = new Parcelable.Creator<XmppAccountConfiguration>() {
        @Override
        public XmppAccountConfiguration createFromParcel(Parcel source) {
            return new XmppAccountConfiguration(source);
        }

        @Override
        public XmppAccountConfiguration[] newArray(int size) {
            return new XmppAccountConfiguration[size];
        }
    };
}
