/*
 * Starts the agent for each Robolectric test: a local HTTP server on a free port, the agent built
 * with product key "k" and secret "s", the subclass's configure, then start on the application and
 * a wait until the config holds a new DataStore. After each test it stops the agent, the server
 * and any collector. Tests read stored rows by type through stored and records, and get maps field
 * names to JSON keys.
 */
package com.netease.mam.agent;

import android.app.Application;

import com.netease.mam.agent.db.DataStore;
import com.netease.mam.agent.db.StoredData;
import com.netease.mam.agent.tracer.TransactionState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CollectorStub;

/**
 * Starts the agent as an app does, with a local HTTP server for the app's requests, and reads
 * what the agent stored.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected HttpServer server;
    protected String base;
    protected CollectorStub collector;
    /** The Host header of the last request the local server answered. */
    static volatile String lastHost;

    /**
     * Paths: /redirect answers 302 to /hello, /missing 404, /chunked sends no length, anything
     * else 200 with the request body echoed.
     */
    static void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        lastHost = exchange.getRequestHeaders().getFirst("Host");
        byte[] request = readAll(exchange.getRequestBody());
        // A request body is echoed as is; without one, GET /hello answers "hello /hello", 12
        // bytes.
        byte[] body = request.length > 0 ? request : ("hello " + path).getBytes("UTF-8");
        exchange.getResponseHeaders().add("X-Served", "yes");
        int status = 200;
        if (path.equals("/chunked")) {
            // A length of 0 makes the server send the body chunked with no Content-Length, so
            // /chunked returns here before the status choice below.
            exchange.sendResponseHeaders(status, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return;
        } else if (path.equals("/redirect")) {
            // The Location reuses the request's Host header, so the redirect lands on this same
            // server.
            exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/hello");
            status = 302;
        } else if (path.equals("/missing")) {
            status = 404;
        }
        // Content-Length is the body size, e.g. 14 for "hello /missing".
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // readAll closes the stream it drains.
        in.close();
        return out.toByteArray();
    }

    /** Settings made before each start; the collector stand-in is started here when a test needs it. */
    protected void configure(MamAgent agent) throws Exception {
    }

    protected void startCollector(boolean isconnect) throws java.io.IOException {
        // CollectorStub's first argument matches the secret "s" the agent is built with.
        collector = new CollectorStub("s", isconnect).start(80);
    }

    @Before
    public void startAgent() throws Exception {
        // Port 0 picks a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", AgentTestBase::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        MamAgent agent = MamAgent.setProductKey("k").withSecret("s");
        configure(agent);
        // The DataStore is read before start so the wait below can tell when start has put a
        // different one in the config.
        final DataStore old = agent.getConfig().getDbManager();
        agent.start(app);
        await(() -> MamAgent.get().getConfig().getDbManager() != old);
    }

    protected void restart() throws Exception {
        MamAgent.get().stop();
        // Read after stop and before start, for the same wait as in startAgent.
        final DataStore old = MamAgent.get().getConfig().getDbManager();
        MamAgent.get().start(app);
        await(() -> MamAgent.get().getConfig().getDbManager() != old);
    }

    @After
    public void stopAgent() {
        MamAgent.get().stop();
        server.stop(0);
        // collector stays null unless the test called startCollector.
        if (collector != null) {
            collector.stop();
        }
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20000 ms, about 1000 checks, then fails with an
        // AssertionError.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The stored rows of a type, each row's JSON objects flattened. */
    protected static List<JSONObject> stored(String type) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (StoredData data : MamAgent.get().getConfig().getDbManager().queryByType(type, 1000)) {
            String content = data.getContent();
            // A row whose content is a JSON array is flattened, so each element counts as one
            // record.
            if (content.startsWith("[")) {
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    rows.add(array.getJSONObject(i));
                }
            } else {
                rows.add(new JSONObject(content));
            }
        }
        return rows;
    }

    /** Waits until exactly n transaction records are stored. */
    protected static List<JSONObject> records(final int n) throws Exception {
        await(() -> stored("H").size() >= n);
        // The extra 100 ms lets late rows arrive, so a count above n is caught: with n of 2 and 3
        // rows stored, the test fails.
        Thread.sleep(100);
        List<JSONObject> records = stored("H");
        if (records.size() != n) {
            throw new AssertionError("expected " + n + " records, got " + records);
        }
        return records;
    }

    protected static Object get(JSONObject record, String field) {
        // opt returns null when the key is absent, so a missing field reads as null instead of
        // throwing.
        return record.opt(TransactionState.getJsonKey(field));
    }
}
