/*
 * Shared base for VK API calls: every request is a POST to the url_vk resource followed by
 * /method/ and the method name, with the account's access token already in the parameter list.
 * Subclasses call super.getRequestParameters() and append their own parameters, then implement
 * getResponseFromJson. getResponse reads the whole body as text and passes it to
 * getResponseFromJson.
 */
package com.evvevan.messenger.xmpp.vk.http;

import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.xmpp.http.HttpTransaction;
import com.evvevan.messenger.xmpp.http.IllegalJsonException;
import com.evvevan.messenger.xmpp.vk.VkAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A call of one VK API method with the account's access token; the reply's JSON, an error reply
 * included, is read by the subclass.
 */
public abstract class AbstractVkHttpTransaction<R> implements HttpTransaction<R> {

    @Nonnull
    private final VkAccount account;

    @Nonnull
    private final String method;

    protected AbstractVkHttpTransaction(@Nonnull VkAccount account, @Nonnull String method) {
        this.account = account;
        this.method = method;
    }

    @Nonnull
    @Override
    public String getUri() {
        // For the method "friends.get" this yields the url_vk string followed by
        // /method/friends.get.
        return Res.getString(com.evvevan.messenger.R.string.url_vk) + "/method/" + method;
    }

    @Nonnull
    @Override
    public Method getHttpMethod() {
        return Method.POST;
    }

    @Nonnull
    @Override
    public List<NameValuePair> getRequestParameters() {
        // Each call returns a fresh mutable list, so a subclass can append to it without touching
        // any other request's parameters.
        final List<NameValuePair> result = new ArrayList<NameValuePair>();
        result.add(new BasicNameValuePair("access_token", account.getConfiguration().getAccessToken()));
        return result;
    }

    @Override
    public R getResponse(@Nonnull HttpResponse response) throws IOException {
        // UTF-8 is the charset used when the response declares none; an I/O error while reading
        // the body propagates as IOException.
        return getResponseFromJson(EntityUtils.toString(response.getEntity(), "UTF-8"));
    }

    protected abstract R getResponseFromJson(@Nonnull String json) throws IllegalJsonException;
}
