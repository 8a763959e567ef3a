package com.evvevan.messenger.xmpp.http;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

/**
 * One HTTP request and the reading of its response, run by {@link HttpTransactions}.
 */
public interface HttpTransaction<R> {

    /**
     * Decides how HttpTransactions sends the parameters: in the query for GET, or as a URL-encoded
     * UTF-8 form for POST.
     */
    enum Method {
        GET, POST
    }

    @Nonnull
    String getUri();

    @Nonnull
    Method getHttpMethod();

    /**
     * Sent as the query of a GET or the form body of a POST.
     */
    @Nonnull
    List<NameValuePair> getRequestParameters();

    /**
     * Called for every response, error statuses included.
     */
    R getResponse(@Nonnull HttpResponse response) throws IOException;
}
