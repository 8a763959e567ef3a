package com.evvevan.messenger.xmpp.http;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpTransactions {

    private static final String ENCODING = "UTF-8";

    private HttpTransactions() {
    }

    public static <R> R execute(@Nonnull HttpTransaction<R> transaction) throws IOException {
        final HttpUriRequest request;
        if (transaction.getHttpMethod() == HttpTransaction.Method.GET) {
            final String query = URLEncodedUtils.format(transaction.getRequestParameters(), ENCODING);
            final String uri = transaction.getUri();
            request = new HttpGet(query.isEmpty() ? uri : uri + (uri.contains("?") ? "&" : "?") + query);
        } else {
            final HttpPost post = new HttpPost(transaction.getUri());
            post.setEntity(new UrlEncodedFormEntity(transaction.getRequestParameters(), ENCODING));
            request = post;
        }

        final DefaultHttpClient client = new DefaultHttpClient();
        try {
            return transaction.getResponse(client.execute(request));
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
