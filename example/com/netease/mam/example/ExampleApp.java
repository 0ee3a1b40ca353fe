/*
 * Starts a local HTTP server on a free port, starts the agent on the Robolectric application in
 * debug mode, and sends one request each through the replacement methods for HttpURLConnection,
 * OkHttp3 and Apache HttpClient, reading every body to its end. After waiting for the first upload
 * it prints what the agent keeps in shared preferences, then stops the agent and the server.
 */
package com.netease.mam.example;

import android.app.Application;

import com.netease.mam.agent.MamAgent;
import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;
import com.netease.mam.agent.android.instrumentation.OkHttp3Instrumentation;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, run under Robolectric: it starts the agent, makes requests through the methods
 * its build puts at the HTTP call sites, and waits for the upload to the collector.
 * Run with the stand-in up: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build base; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("hello from " + exchange.getRequestURI()).getBytes("UTF-8");
            exchange.getRequestBody().close();
            // Only the path /missing answers 404, so the Apache request below gets an error
            // status; every other path answers 200 with "hello from" and the request URI.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        Application app = RuntimeEnvironment.getApplication();
        MamAgent.setProductKey("example-product").withSecret("example-secret").withDebugMode(true).start(app);

        // HttpURLConnection: url.openConnection()
        HttpURLConnection connection = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(base + "/hello"));
        // The body is read until read returns -1, so the whole response passes through the
        // connection before disconnect.
        try (InputStream in = connection.getInputStream()) {
            while (in.read() != -1) {
            }
        }
        connection.disconnect();

        // OkHttp3: new OkHttpClient() and client.newCall(request)
        OkHttpClient client = OkHttp3Instrumentation.init();
        Request post = new Request.Builder().url(base + "/items")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"name\":\"item\"}")).build();
        try (Response response = OkHttp3Instrumentation.newCall(client, post).execute()) {
            response.body().string();
        }

        // Apache HttpClient: client.execute(request)
        DefaultHttpClient apache = new DefaultHttpClient();
        // consume reads the entity to its end and closes its content stream.
        EntityUtils.consume(HttpInstrumentation.execute(apache, new HttpGet(base + "/missing")).getEntity());

        // The first upload runs 3 s after start.
        Thread.sleep(6000);
        // The 6000 ms sleep is twice that 3 s delay; mode 0 opens the preferences file privately
        // and getAll prints every stored key.
        System.out.println("remote switch stored by the agent: " + app.getSharedPreferences("napm", 0).getAll());
        MamAgent.get().stop();
        server.stop(0);
    }
}
