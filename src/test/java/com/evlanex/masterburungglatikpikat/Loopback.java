/*
 * Serves fixed bodies over HTTP on localhost port 18765 for tests that fetch playlists and pages.
 * The constructor binds and starts the server. Its one handler counts the request, may wait on a
 * one-shot latch while holdRequests is set, then looks the request path up in files. It answers
 * 200 with the stored type and body, or 404 with an empty body.
 */
package com.evlanex.masterburungglatikpikat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on this machine's loopback, at the port that src/test/res's arrays name; a held
 * server answers once released.
 */
final class Loopback {
    static final String ROOT = "http://localhost:18765";

    final HttpServer server;
    /**
     * Counted before any hold, so a test sees a held request arrive; 404s count too.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * One-shot: after release(), held and later requests all pass without waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    volatile boolean holdRequests;

    /** Each path's content type and body; other paths are not found. */
    final Map<String, Object[]> files = new ConcurrentHashMap<String, Object[]>();

    Loopback() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                if (holdRequests) {
                    // The timed wait's result is ignored, so after 10 s the request is answered
                    // anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Only the path is matched; a query string is dropped.
            Object[] file = files.get(exchange.getRequestURI().getPath());
            byte[] body = (file != null) ? (byte[]) file[1] : new byte[0];
            if (file != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
            }
            exchange.sendResponseHeaders((file != null) ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // With no executor set, requests run one at a time, so a held request also delays those
        // behind it.
        server.start();
    }

    void serve(String path, String contentType, byte[] body) {
        files.put(path, new Object[] {contentType, body});
    }

    void serve(String path, String text) {
        serve(path, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    void release() {
        release.countDown();
    }

    void stop() {
        // Delay 0 stops at once and frees the port for the next test's server.
        server.stop(0);
    }
}
