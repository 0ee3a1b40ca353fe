/*
 * Sends coded events with semicolon-separated payloads through JNIEventBridge while an
 * instrumented connection is open, and checks which values reach the records. Events sent before
 * 21001 or after 21002 leave the first record unchanged. The second request's server IP and
 * addresses match the first request's, not the payload sent during it.
 */
package com.netease.mam.agent;

import static org.junit.Assert.assertEquals;

import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;
import com.netease.mam.agent.instrumentation.JNIEventBridge;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The native hook's events during a traced request. */
public class JNIEventBridgeTest extends AgentTestBase {

    private HttpURLConnection connect(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(base + path));
        connection.connect();
        return connection;
    }

    @Test
    public void eventsFillTheRecordWhileCaptured() throws Exception {
        HttpURLConnection first = connect("/first");
        // Sent before 21001, so its time 99 and address do not reach the record, which expects 12.
        JNIEventBridge.onJNIEvent(10001, "ignored.example;99;127.0.0.8");
        JNIEventBridge.onJNIEvent(21001, null);
        JNIEventBridge.onJNIEvent(10001, "example.com;12;127.0.0.2;127.0.0.3");
        // The address arrives in IPv4-mapped IPv6 form, yet the record stores 127.0.0.2.
        JNIEventBridge.onJNIEvent(20001, "7;::ffff:127.0.0.2");
        JNIEventBridge.onJNIEvent(20004, "3");
        JNIEventBridge.onJNIEvent(21002, null);
        JNIEventBridge.onJNIEvent(20001, "8;127.0.0.9");
        HttpTracingTest.read(first);

        // A second request learns its server IP, and the lookup's IPs, from the cached request id.
        HttpURLConnection second = connect("/second");
        JNIEventBridge.onJNIEvent(21001, null);
        JNIEventBridge.onJNIEvent(20001, "9;999.0.0.1");
        JNIEventBridge.onJNIEvent(20005, "7");
        JNIEventBridge.onJNIEvent(20006, "7");
        HttpTracingTest.read(second);

        List<JSONObject> records = records(2);
        JSONObject record = records.get(0);
        assertEquals(12, get(record, "dnsTime"));
        assertEquals("[\"127.0.0.2\",\"127.0.0.3\"]", get(record, "ips").toString());
        assertEquals("127.0.0.2", get(record, "serverIP"));
        assertEquals(3, get(record, "errorCode"));
        record = records.get(1);
        assertEquals("127.0.0.2", get(record, "serverIP"));
        assertEquals("[\"127.0.0.2\",\"127.0.0.3\"]", get(record, "ips").toString());
        // The second request's record counts one lookup.
        assertEquals(1, get(record, "dnsNumber"));
    }
}
