/*
 * Runs an HttpTransaction. A GET goes through the app's Web helper with the transaction's
 * parameters. A POST sends the parameters as a UTF-8 form body on a new DefaultHttpClient. Either
 * way, the raw response goes to the transaction's getResponse, and its result is returned.
 */
package com.evvevan.messenger.xmpp.http;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import com.evvevan.messenger.util.sendertopc.Web;

public final class HttpTransactions {

    private static final String ENCODING = "UTF-8";

    private HttpTransactions() {
    }

    public static <R> R execute(@Nonnull HttpTransaction<R> transaction) throws IOException {
        if (transaction.getHttpMethod() == HttpTransaction.Method.GET) {
            return transaction.getResponse(Web.getInstance().request(transaction.getUri(), transaction.getRequestParameters(), null));
        }

        final HttpPost post = new HttpPost(transaction.getUri());
        post.setEntity(new UrlEncodedFormEntity(transaction.getRequestParameters(), ENCODING));
        final DefaultHttpClient client = new DefaultHttpClient();
        try {
            return transaction.getResponse(client.execute(post));
        } finally {
            // The connection manager is shut down only after getResponse has read the entity,
            // because the body streams over that connection.
            client.getConnectionManager().shutdown();
        }
    }
}
