/*
 * Base class for the Robolectric tests. Each test gets a set-up AppActivity whose startup work has
 * been drained from the main looper, and starts with an empty shared calls list. Shadows report
 * through call(), which formats each name and its arguments as text so that tests compare plain
 * strings. serve and respond give tests a local HTTP server, which stopGame shuts down. waitFor
 * pumps the main looper while work on other threads completes.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the game activity before each test and destroys it after; what reaches the game is kept in calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /** The native calls the shadows saw, as "name(arg, ...)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    private HttpServer server;

    /**
     * Arguments print as String.valueOf does: null becomes "null" and an empty string adds
     * nothing, so call("f", true, "p1", "", "") records "f(true, p1, , )".
     */
    public static void call(String name, Object... args) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            text.append(i > 0 ? ", " : "").append(args[i]);
        }
        calls.add(text.append(')').toString());
    }

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Idling before clearing means that calls the startup posted are dropped, so each test
        // sees only its own.
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();
    }

    @After
    public void stopGame() {
        controller.pause().stop().destroy();
        // server is set only when the test called serve.
        if (server != null) server.stop(0);
    }

    /** Serves the handler on 127.0.0.1 at a free port; returns the base URL. */
    protected String serve(HttpHandler handler) throws IOException {
        // Port 0 asks the system for a free port, which is then read back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void respond(HttpExchange exchange, int code, byte[] body, String... headers) throws IOException {
        // Extra headers are taken as name, value pairs.
        for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        // A length of -1 tells the server there is no body; the stream is closed in either case,
        // which ends the exchange.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the main looper until the condition holds, for work that other threads hand to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds with the calls so far in the message; the 10 ms sleep gives
        // other threads time between looper passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; calls: " + calls);
            Thread.sleep(10);
        }
    }
}
