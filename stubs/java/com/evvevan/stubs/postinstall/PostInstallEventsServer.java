// Stand-in server for the post-install events collector (the app's url_post_install_events, http://127.0.0.1:8092/collect):
// keeps every hit's query parameters and answers with a 1x1 GIF, as a tracking pixel does.
package com.evvevan.stubs.postinstall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostInstallEventsServer implements HttpHandler {

    private static final byte[] PIXEL = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};

    private final HttpServer server;
    private final List<Map<String, String>> hits = new ArrayList<>();

    /** Listens on 127.0.0.1 at the given port, serving /collect. */
    public PostInstallEventsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/collect", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The parameters of each hit received so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
            params.put(pair.getName(), pair.getValue());
        }
        int status = params.containsKey("utmac") && params.containsKey("utme") ? 200 : 400;
        if (status == 200) {
            synchronized (this) {
                hits.add(params);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "image/gif");
        exchange.sendResponseHeaders(status, PIXEL.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(PIXEL);
        }
    }
}
