/*
 * Runs a loopback HTTP server for tests: the constructor binds and starts it, serve and serveHeld
 * register one fixed response per path and return the host for chaining, url builds addresses from
 * the port the system chose, and close stops it. serveHeld's latches let a test pause a download
 * halfway through.
 */
package com.pritafen.animemusicoffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The tests' web host: an HTTP server on 127.0.0.1 at a free port.
 */
final class WebHost implements AutoCloseable {

    private final HttpServer server;

    WebHost() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    WebHost serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // An empty body passes length 0, which HttpServer takes as a chunked response.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /**
     * Serves half of the body, signals that it has, and sends the rest once released.
     */
    WebHost serveHeld(String path, byte[] body, CountDownLatch started, CountDownLatch release) {
        server.createContext(path, (HttpExchange exchange) -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The full length is already declared, so the client waits for more; a 7-byte body
                // sends 3 bytes now and 4 later.
                out.write(body, 0, body.length / 2);
                out.flush();
                started.countDown();
                // Waits at most 30 seconds, then sends the rest either way.
                release.await(30, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        return this;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
