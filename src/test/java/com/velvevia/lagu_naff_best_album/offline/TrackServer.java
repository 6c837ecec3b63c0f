package com.velvevia.lagu_naff_best_album.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves test tracks on 127.0.0.1: /track.mp3, /missing.mp3 (404), /page.mp3 (text/html) and
 * /slow.mp3, which sends its first half and waits for release before the rest.
 */
final class TrackServer {
    /** The bytes of every track. */
    static final byte[] BYTES = new byte[40000];

    /** Released to let /slow.mp3 finish. */
    final CountDownLatch release = new CountDownLatch(1);

    /** Requests served. */
    final AtomicInteger hits = new AtomicInteger();

    /** The server. */
    private final HttpServer server;

    /** Starts the server. */
    TrackServer() throws IOException {
        // Each byte equals its index mod 256 (index 300 holds 44), so a client can check where a
        // partial body stopped.
        for (int i = 0; i < BYTES.length; i++) BYTES[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every path, the 404 included, declares a 40000-byte body and sends it.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 20000 bytes are flushed so the client has them while /slow.mp3 waits.
                out.write(BYTES, 0, BYTES.length / 2);
                out.flush();
                if (path.equals("/slow.mp3")) release.await();
                out.write(BYTES, BYTES.length / 2, BYTES.length - BYTES.length / 2);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    /** Returns the URL of a path. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Stops the server. */
    void stop() {
        // Counting down first lets a /slow.mp3 handler that is still waiting finish its body.
        release.countDown();
        server.stop(0);
    }
}
