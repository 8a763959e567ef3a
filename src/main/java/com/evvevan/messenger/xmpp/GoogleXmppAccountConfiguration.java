/*
 * A device Google account that logs in to Google's XMPP service with an OAuth2 token instead of a
 * stored password, so the base class gets a null password. getAuthToken turns Google sign-in
 * failures into an AuthenticationException with a status code. When the user must first give
 * consent, the exception's intent is started through startUserAuthenticationActivity under
 * REQUEST_USER_AUTHENTICATION, and getAccountName reads the chosen account name back from the
 * result extras. Server and service name come from string resources.
 */
package com.evvevan.messenger.xmpp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.account.AuthenticationException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A Google account of the device, logging in to Google's XMPP service with a token from Google's
 * sign-in; the host is the setting xmpp_google_host, the domain xmpp_google_domain.
 */
public class GoogleXmppAccountConfiguration extends XmppAccountConfiguration {

    /**
     * The scope passed to GoogleAuthUtil.getToken. The "oauth2:" prefix asks for an OAuth2 access
     * token for that API.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/googletalk";

    /**
     * The caller's onActivityResult must match this code to know that the consent screen has
     * returned.
     */
    public static final int REQUEST_USER_AUTHENTICATION = 1011;

    public GoogleXmppAccountConfiguration(String login) {
        // With a null password, PasswordCipherer leaves the password untouched when it encrypts or
        // decrypts.
        super(Res.getString(R.string.xmpp_google_host), login, null);
    }

    private GoogleXmppAccountConfiguration(@Nonnull Parcel in) {
        super(in);
    }

    @Nonnull
    @Override
    protected String getServiceName() {
        return Res.getString(R.string.xmpp_google_domain);
    }

    public static boolean isGoogleAccount(XmppAccountConfiguration configuration) {
        return configuration instanceof GoogleXmppAccountConfiguration;
    }

    /**
     * A token of Google's sign-in for the device's account with this name; when the user must first
     * allow it, the exception carries the sign-in screen's intent.
     */
    @Nonnull
    public static String getAuthToken(String login) throws AuthenticationException {
        try {
            // GoogleAuthUtil.getToken blocks on the network, so it must be called off the main
            // thread.
            return GoogleAuthUtil.getToken(Utils.getApp(), login, SCOPE);
        } catch (UserRecoverableAuthException e) {
            // Caught before GoogleAuthException because it is a subclass of it. Its intent opens
            // the consent screen.
            throw new AuthenticationException(AuthenticationException.STATUS_USER_RECOVERABLE, e.getMessage(), e.getIntent());
        } catch (GoogleAuthException e) {
            throw new AuthenticationException(AuthenticationException.STATUS_GOOGLE_AUTH_ERROR, e.getMessage(), null);
        } catch (IOException e) {
            throw new AuthenticationException(AuthenticationException.STATUS_NETWORK_ERROR, e.getMessage(), null);
        }
    }

    public static void startUserAuthenticationActivity(Activity activity, Intent intent) {
        activity.startActivityForResult(intent, REQUEST_USER_AUTHENTICATION);
    }

    public static Dialog getErrorDialog(Activity activity, int errorCode) {
        return new AlertDialog.Builder(activity).setMessage(R.string.xmpp_error_google_play_services).create();
    }

    public static String getAccountName(Bundle extras) {
        // Null extras give null instead of an exception.
        return extras != null ? extras.getString(AccountManager.KEY_ACCOUNT_NAME) : null;
    }

    public static final Parcelable.Creator<GoogleXmppAccountConfiguration> CREATOR = new Parcelable.Creator<GoogleXmppAccountConfiguration>() {
        @Override
        public GoogleXmppAccountConfiguration createFromParcel(Parcel source) {
            return new GoogleXmppAccountConfiguration(source);
        }

        @Override
        public GoogleXmppAccountConfiguration[] newArray(int size) {
            return new GoogleXmppAccountConfiguration[size];
        }
    };
}
