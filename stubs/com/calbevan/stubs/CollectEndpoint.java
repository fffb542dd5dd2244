package com.calbevan.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics collect endpoint that NanoGATracker posts to, a server that can't
 * be had here: an HTTP server on 127.0.0.1 at the URL's port, 80. stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file, points the URL's host here. It answers 200 to each POST and keeps each
 * hit's query in arrival order.
 */
public final class CollectEndpoint {
    private static final List<String> HITS = new ArrayList<>();
    private static HttpServer server;

    private CollectEndpoint() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.createContext("/collect", exchange -> {
                synchronized (HITS) {
                    HITS.add(exchange.getRequestURI().getRawQuery());
                    HITS.notifyAll();
                }
                // Every request, of any method, gets 200 with an empty body; the Measurement
                // Protocol's collect endpoint also answers 200 to malformed hits, but sends a
                // small GIF as the body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }
    }

    /** The hits received so far whose query holds the given text, such as "cs=" + an appId. */
    public static List<String> hits(String part) {
        List<String> found = new ArrayList<>();
        synchronized (HITS) {
            for (String hit : HITS) {
                if (hit.contains(part)) {
                    found.add(hit);
                }
            }
        }
        return found;
    }

    /** Waits up to ten seconds for count hits that hold the text, and returns those there are. */
    public static List<String> await(String part, int count) throws InterruptedException {
        synchronized (HITS) {
            for (int waited = 0; waited < 100 && hits(part).size() < count; waited++) {
                HITS.wait(100);
            }
        }
        return hits(part);
    }
}
