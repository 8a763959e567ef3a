/*
 * A Smack SASL mechanism named X-GOOGLE-TOKEN. It sends the whole credential in its first auth
 * message, with no challenge step.
 */
package com.evvevan.messenger.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

/**
 * Google's token login: the first message is the user and the token, NUL-separated, in Base64.
 */
public class GoogleOAuth2 extends SASLMechanism {

    public GoogleOAuth2(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    @Override
    protected String getName() {
        return "X-GOOGLE-TOKEN";
    }

    @Override
    public void authenticate(String username, String host, String token) throws IOException, XMPPException {
        this.authenticationId = username;
        this.hostname = host;
        this.password = token;
        // The bytes are NUL, username, NUL, token in UTF-8. For user "a" and token "t" they are 00
        // 61 00 74.
        final byte[] response = ("\0" + username + "\0" + token).getBytes("UTF-8");
        // DONT_BREAK_LINES keeps a long token on one Base64 line.
        getSASLAuthentication().send(new AuthMechanism(getName(), Base64.encodeBytes(response, Base64.DONT_BREAK_LINES)));
    }
}
