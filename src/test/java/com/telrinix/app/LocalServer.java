/*
 * Test helper: an HTTP server on 127.0.0.1 that answers each path with the code and body set for
 * it (404 otherwise) and keeps the last request to each path, plus a poll that runs the main
 * looper until the app's worker threads have done what a test waits for, and a lookup of the view
 * that shows a text.
 */
package com.telrinix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

class LocalServer implements AutoCloseable {
    /** What the server got on a path: the query, the X-TelriNix-Token header and the body. */
    static class Request {
        String query, token, body;
    }

    private final HttpServer server;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    final Map<String, Request> requests = new ConcurrentHashMap<>();

    LocalServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request r = new Request();
            r.query = exchange.getRequestURI().getRawQuery();
            r.token = exchange.getRequestHeaders().getFirst("X-TelriNix-Token");
            r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            requests.put(path, r);
            Object[] answer = answers.getOrDefault(path, new Object[]{404, "{}"});
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void answer(String path, int code, String body) {
        answers.put(path, new Object[]{code, body});
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, for at most 8 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The first view of the type under root whose text, when one is given, contains it; or null. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().contains(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
