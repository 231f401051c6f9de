/*
 * Runs a test HTTP server on the loopback interface at fixed port 8000. serve maps a path to a
 * body and a content type. Every request waits delayMillis, is counted in requests, then gets 200
 * with the body or 404 with none. The maps are concurrent because the server thread reads them
 * while the test thread writes. Because the port is fixed, each instance must be closed before
 * another is created.
 */
package com.mivorio.dev27966.app197686;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves fixed bodies on localhost:8000, the address the shipped arrays name; others are 404. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Written by the test thread and read on the server thread; 0 means no wait.
     */
    volatile long delayMillis;
    /**
     * Request count per path, 404s included.
     */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // A backlog of 0 lets HttpServer pick the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/", exchange -> {
            try {
                // An interrupt cuts the delay short but still answers the request, and re-sets the
                // interrupt flag.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // Length -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing ends the exchange for the 404 path, which never opened a response stream.
            exchange.close();
        });
        server.start();
    }

    /**
     * A later call for the same path replaces the body, which is how the live status test switches
     * the page; returns this for chaining.
     */
    LocalServer serve(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return this;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
