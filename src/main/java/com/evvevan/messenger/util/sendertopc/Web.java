package com.evvevan.messenger.util.sendertopc;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.util.List;

/**
 * Each request has a client of its own, so requests from several threads don't share a connection; it
 * sends its parameters in the query string.
 */
public class Web {

    private static Web instance;

    /**
     * Synchronized so that threads calling at the same time get one shared instance.
     */
    public static synchronized Web getInstance() {
        if (instance == null) {
            instance = new Web();
        }
        return instance;
    }

    /**
     * The caller consumes the response's entity, which frees the connection. Headers may be null.
     */
    public HttpResponse request(String url, List<NameValuePair> params, Header[] headers) throws IOException {
        // Parameters are URL-encoded as UTF-8 after "?"; for example a=1 and b=x y give
        // url?a=1&b=x+y. A null or empty list sends the url as given.
        HttpGet get = new HttpGet(params == null || params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8"));
        if (headers != null) {
            get.setHeaders(headers);
        }
        return new DefaultHttpClient().execute(get);
    }
}
