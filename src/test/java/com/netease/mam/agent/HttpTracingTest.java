/*
 * Checks that each instrumented client entry point leaves records with the right URL, status, byte
 * counts, headers and ordered times. It covers every HttpURLConnection, Apache execute and OkHttp
 * entry point the test calls. read, post and assertRecord are static helpers that other tests in
 * the package reuse. Redirects are recorded differently by client: Apache leaves one record per
 * hop, while OkHttp3 leaves one record with the followed hop nested inside it.
 */
package com.netease.mam.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;
import com.netease.mam.agent.android.instrumentation.OkHttp3Instrumentation;
import com.netease.mam.agent.android.instrumentation.OkUrlConnectionInstrument;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;

public class HttpTracingTest extends AgentTestBase {

    static String read(HttpURLConnection connection) throws Exception {
        // Reads the whole body as UTF-8; try-with-resources closes the stream once the body is
        // read.
        try (InputStream in = connection.getInputStream()) {
            return new String(readAll(in), "UTF-8");
        }
    }

    static void post(HttpURLConnection connection, String body) throws Exception {
        // The method and setDoOutput must be set before getOutputStream; the caller then uses read
        // to get the response, e.g. a body of "12345" gives sendBytes 5.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
    }

    /** url, status, bytes, a request and a response header, and times that are set and in order. */
    static void assertRecord(JSONObject record, String url, int status, long sent, long received) {
        assertEquals(url, get(record, "url"));
        assertEquals(status, get(record, "statusCode"));
        assertEquals(sent, ((Number) get(record, "sendBytes")).longValue());
        assertEquals(received, ((Number) get(record, "receivedBytes")).longValue());
        // Looks up "X-served" and falls back to "X-Served", so the check passes with either
        // spelling of the header name in the record.
        assertEquals("yes", ((JSONObject) get(record, "responseHeaders")).optString("X-served",
                ((JSONObject) get(record, "responseHeaders")).optString("X-Served")));
        long start = ((Number) get(record, "requestStartTime")).longValue();
        long responseStart = ((Number) get(record, "responseStartTime")).longValue();
        long responseEnd = ((Number) get(record, "responseEndTime")).longValue();
        // Times must be set and non-decreasing: start, then response start, then response end; the
        // record text is the failure message.
        assertTrue(record.toString(), start > 0 && start <= responseStart && responseStart <= responseEnd);
        // errorCode 0 marks a request that succeeded.
        assertEquals(0, get(record, "errorCode"));
    }

    @Test
    public void urlConnection() throws Exception {
        HttpURLConnection get = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(base + "/a"));
        // A request header set by the app, expected back in the record's requestHeaders.
        get.setRequestProperty("X-App", "1");
        assertEquals("hello /a", read(get));
        // The overload that takes a Proxy; the server echoes the posted body.
        HttpURLConnection post = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(base + "/b"), Proxy.NO_PROXY);
        post(post, "12345");
        assertEquals("12345", read(post));

        List<JSONObject> records = records(2);
        // 8 bytes received is the length of "hello /a".
        assertRecord(records.get(0), base + "/a", 200, 0, 8);
        assertEquals("1", ((JSONObject) get(records.get(0), "requestHeaders")).get("X-App"));
        // "12345" is sent and echoed, so 5 bytes each way.
        assertRecord(records.get(1), base + "/b", 200, 5, 5);
    }

    @Test
    public void apacheHttpClient() throws Exception {
        DefaultHttpClient client = new DefaultHttpClient();
        // Requests sent with a separate HttpHost carry only a path, yet records still hold the
        // full base URL.
        HttpHost host = new HttpHost("127.0.0.1", server.getAddress().getPort());
        ResponseHandler<String> handler = new BasicResponseHandler();
        // The eight calls use the eight execute overloads: with or without host, with or without
        // handler, with or without context.
        EntityUtils.consume(HttpInstrumentation.execute(client, new HttpGet(base + "/1")).getEntity());
        EntityUtils.consume(HttpInstrumentation.execute(client, new HttpGet(base + "/2"), new BasicHttpContext()).getEntity());
        EntityUtils.consume(HttpInstrumentation.execute(client, host, new HttpGet("/3")).getEntity());
        EntityUtils.consume(HttpInstrumentation.execute(client, host, new HttpGet("/4"), new BasicHttpContext()).getEntity());
        assertEquals("hello /5", HttpInstrumentation.execute(client, new HttpGet(base + "/5"), handler));
        assertEquals("hello /6", HttpInstrumentation.execute(client, new HttpGet(base + "/6"), handler, new BasicHttpContext()));
        assertEquals("hello /7", HttpInstrumentation.execute(client, host, new HttpGet("/7"), handler));
        HttpPost post = new HttpPost("/8");
        post.setEntity(new StringEntity("body"));
        assertEquals("body", HttpInstrumentation.execute(client, host, post, handler, new BasicHttpContext()));

        // 14 bytes is the length of "hello /chunked", counted from a chunked body.
        assertEquals("hello /chunked", EntityUtils.toString(HttpInstrumentation.execute(client, new HttpGet(base + "/chunked")).getEntity()));

        List<JSONObject> records = records(9);
        // Records 0 to 6 are /1 to /7, each 8 bytes received.
        for (int i = 0; i < 7; i++) {
            assertRecord(records.get(i), base + "/" + (i + 1), 200, 0, 8);
        }
        // /8 posts "body", 4 bytes out and 4 echoed back.
        assertRecord(records.get(7), base + "/8", 200, 4, 4);
        assertRecord(records.get(8), base + "/chunked", 200, 0, 14);
    }

    @Test
    public void apacheRedirect() throws Exception {
        HttpResponse response = HttpInstrumentation.execute(new DefaultHttpClient(), new HttpGet(base + "/redirect"));
        assertEquals("hello /hello", EntityUtils.toString(response.getEntity()));

        // The Apache client follows the redirect and leaves one record per hop: the 302, then
        // /hello with 12 bytes.
        List<JSONObject> records = records(2);
        assertEquals(302, get(records.get(0), "statusCode"));
        assertRecord(records.get(1), base + "/hello", 200, 0, 12);
    }

    @Test
    public void okHttp3() throws Exception {
        // build turns a builder into an instrumented client, and init below returns one
        // ready-made; both paths are checked.
        OkHttpClient client = OkHttp3Instrumentation.build(new OkHttpClient.Builder());
        try (Response response = OkHttp3Instrumentation.newCall(client, new Request.Builder().url(base + "/a").build()).execute()) {
            assertEquals("hello /a", response.body().string());
        }
        Request post = new Request.Builder().url(base + "/b").post(RequestBody.create(MediaType.parse("text/plain"), "123")).build();
        try (Response response = OkHttp3Instrumentation.newCall(OkHttp3Instrumentation.init(), post).execute()) {
            assertEquals("123", response.body().string());
        }

        List<JSONObject> records = records(2);
        assertRecord(records.get(0), base + "/a", 200, 0, 8);
        assertRecord(records.get(1), base + "/b", 200, 3, 3);
        for (JSONObject record : records) {
            // The OkHttp3 records also carry protocol version, server IP, resolved addresses and
            // DNS time.
            assertEquals("1.1", get(record, "protocolVersion"));
            assertEquals("127.0.0.1", get(record, "serverIP"));
            assertEquals("127.0.0.1", ((org.json.JSONArray) get(record, "ips")).get(0));
            assertTrue(get(record, "dnsTime") instanceof Number);
        }
    }

    @Test
    public void okHttp3Redirect() throws Exception {
        OkHttpClient client = OkHttp3Instrumentation.init();
        try (Response response = OkHttp3Instrumentation.newCall(client, new Request.Builder().url(base + "/redirect").build()).execute()) {
            assertEquals("hello /hello", response.body().string());
        }

        // OkHttp3 leaves one record for the redirected call, keeping the first hop's URL and 302
        // with the followed hop nested under "redirection".
        JSONObject hop = records(1).get(0);
        assertEquals(base + "/redirect", get(hop, "url"));
        assertEquals(302, get(hop, "statusCode"));
        JSONObject last = (JSONObject) get(hop, "redirection");
        assertRecord(last, base + "/hello", 200, 0, 12);
    }

    @Test
    public void okUrlFactory() throws Exception {
        com.squareup.okhttp.OkUrlFactory factory = new com.squareup.okhttp.OkUrlFactory(new com.squareup.okhttp.OkHttpClient());
        // The OkUrlFactory path wraps the older OkHttp client and is checked like a plain
        // connection.
        assertEquals("hello /a", read(OkUrlConnectionInstrument.open(factory, new URL(base + "/a"))));
        HttpURLConnection post = OkUrlConnectionInstrument.open(factory, new URL(base + "/b"));
        post(post, "1234");
        assertEquals("1234", read(post));

        List<JSONObject> records = records(2);
        assertRecord(records.get(0), base + "/a", 200, 0, 8);
        assertRecord(records.get(1), base + "/b", 200, 4, 4);
    }
}
