/*
 * Checks what the agent records for requests made through its instrumented HttpURLConnection,
 * Apache HttpClient, OkUrlFactory and OkHttp3 entry points in three cases: over HTTPS, through an
 * app-supplied HTTPDNS resolver that fails over to its next address, and when a connection or host
 * lookup fails. The tests use the local server and the `records` and `get` helpers from
 * AgentTestBase. Each test may set a Dns on the shared agent config, and clearDns removes it after
 * every test. Within one test, stored "H" records are deleted between clients so that each
 * `records(n)` call sees only the latest request's records.
 */
package com.netease.mam.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;
import com.netease.mam.agent.android.instrumentation.OkHttp3Instrumentation;
import com.netease.mam.agent.android.instrumentation.OkUrlConnectionInstrument;
import com.netease.mam.agent.httpdns.Dns;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** HTTPS, HTTPDNS failover and failed requests. */
public class HttpDnsAndFailureTest extends AgentTestBase {

    /** The app's HTTPDNS: fixed answers, and every finished request it is told of. */
    static class AppDns implements Dns {
        /**
         * Fixed-size list from Arrays.asList, so set works but add or remove would throw;
         * httpDnsFailover rewrites its first entry in place.
         */
        final List<String> ips;
        /**
         * One "host success" string per notification, kept in call order so the test can compare
         * the whole sequence.
         */
        final List<String> finished = new ArrayList<String>();

        AppDns(String... ips) {
            this.ips = Arrays.asList(ips);
        }

        public List<String> lookup(String hostname) {
            // Returns the same list on every call, so a later set on ips changes the answer for
            // the next lookup.
            return ips;
        }

        public List<String> reverseLookup(String ip) {
            return Collections.emptyList();
        }

        /**
         * Synchronized so that notifications arriving on different threads append to the plain
         * ArrayList one at a time.
         */
        public synchronized void onRequestFinished(String requestInfo, String hostName, String ips, boolean isSuccessful, Exception e) {
            finished.add(hostName + " " + isSuccessful);
        }
    }

    @After
    public void clearDns() {
        // Runs after every test so a resolver set by one test does not redirect requests in the
        // next.
        MamAgent.get().getConfig().setDns(null);
    }

    /** An HTTPS server whose certificate names localhost and secure.example, trusted by the app. */
    private String startHttps() throws Exception {
        File keyStore = File.createTempFile("server", ".p12");
        // createTempFile only reserves a unique name; deleting the file lets keytool create the
        // keystore at that path itself.
        keyStore.delete();
        // Uses keytool from the running JVM to make a self-signed RSA key whose subject
        // alternative names are localhost and secure.example, so one certificate serves both
        // tests.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost,dns:secure.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "secret").inheritIO().start();
        // Requires exit status 0, so a keytool failure stops the test here rather than at the
        // keystore load.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keyStore), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers come from the same store as the key, so clients using this context
        // accept the self-signed certificate.
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which is read back in the returned string.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        // Every path is answered by AgentTestBase.serve, so HTTPS responses match the plain
        // server's, e.g. "hello /s".
        https.createContext("/", AgentTestBase::serve);
        https.start();
        // As on a device: the platform trusts the server and checks host names for real.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // OkHostnameVerifier matches the requested host against the certificate's names, so
        // localhost and secure.example pass but a bare IP address would not.
        HttpsURLConnection.setDefaultHostnameVerifier(okhttp3.internal.tls.OkHostnameVerifier.INSTANCE);
        return "https://%s:" + https.getAddress().getPort();
    }

    @Test
    public void https() throws Exception {
        String url = String.format(startHttps(), "localhost") + "/s";
        // Eight bytes received is the length of "hello /s".
        assertEquals("hello /s", HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(new URL(url))));

        JSONObject record = records(1).get(0);
        HttpTracingTest.assertRecord(record, url, 200, 0, 8);
        // No Dns is set in this test, so the record says HTTPDNS was not used.
        assertEquals(false, get(record, "useHttpDns"));
    }

    /** The failed address gives its own error record; the next one carries the request. */
    private void assertFailover(List<JSONObject> records, String url) {
        assertEquals(2, records.size());
        assertEquals(-1000, get(records.get(0), "errorCode"));
        JSONObject record = records.get(1);
        HttpTracingTest.assertRecord(record, url, 200, 0, 8);
        assertEquals(true, get(record, "useHttpDns"));
        assertEquals("127.0.0.1", get(record, "serverIP"));
        // ips holds the whole HTTPDNS answer in lookup order, not only the address that served the
        // request.
        assertEquals("[\"127.0.0.2\",\"127.0.0.1\"]", get(record, "ips").toString());
        assertTrue(get(record, "dnsTime") instanceof Number);
        // Without the vendor's HTTPDNS library its fields keep their defaults, and are uploaded.
        assertEquals(0, get(record, "httpdnsClientLine"));
    }

    @Test
    public void httpDnsFailover() throws Exception {
        AppDns dns = new AppDns("127.0.0.2", "127.0.0.1");
        MamAgent.get().getConfig().setDns(dns);
        // app.example is reached only through the AppDns answer, so each request here depends on
        // the agent using the configured resolver.
        String domainBase = "http://app.example:" + server.getAddress().getPort();

        assertEquals("hello /a", HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(new URL(domainBase + "/a"))));
        // The request went to an IP address, but the host the server saw still starts with the
        // domain; this client adds the port, hence startsWith, while the Apache client below sends
        // the bare name.
        assertTrue(lastHost.startsWith("app.example"));
        assertFailover(records(2), domainBase + "/a");

        // Deleting every stored "H" record lets records(2) return only the two records of the next
        // request.
        MamAgent.get().getConfig().getDbManager().deleteByIds(idsOfAll());
        // Cleared so the following assertion proves this request set it.
        lastHost = null;
        EntityUtils.consume(HttpInstrumentation.execute(new DefaultHttpClient(), new HttpGet(domainBase + "/b")).getEntity());
        assertEquals("app.example", lastHost);
        assertFailover(records(2), domainBase + "/b");

        MamAgent.get().getConfig().getDbManager().deleteByIds(idsOfAll());
        com.squareup.okhttp.OkUrlFactory factory = new com.squareup.okhttp.OkUrlFactory(new com.squareup.okhttp.OkHttpClient());
        assertEquals("hello /c", HttpTracingTest.read(OkUrlConnectionInstrument.open(factory, new URL(domainBase + "/c"))));
        assertTrue(lastHost.startsWith("app.example"));
        assertFailover(records(2), domainBase + "/c");

        // https: the certificate names the domain, not the address the request goes to.
        MamAgent.get().getConfig().getDbManager().deleteByIds(idsOfAll());
        dns.ips.set(0, "127.0.0.1");
        String url = String.format(startHttps(), "secure.example") + "/s";
        assertEquals("hello /s", HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(new URL(url))));
        JSONObject record = records(1).get(0);
        assertEquals(url, get(record, "url"));
        assertEquals(true, get(record, "useHttpDns"));

        // Each of the three failover requests reports the failed address and then the success, and
        // the HTTPS request reports one success, in the order they ran.
        assertEquals(Arrays.asList("app.example false", "app.example true", "app.example false", "app.example true",
                "app.example false", "app.example true", "secure.example true"), dns.finished);
    }

    @Test
    public void httpDnsWithoutAnswerUsesTheDomain() throws Exception {
        // An AppDns with no addresses gives an empty answer; the requests still succeed through
        // localhost and are recorded as not using HTTPDNS.
        MamAgent.get().getConfig().setDns(new AppDns());
        String url = "http://localhost:" + server.getAddress().getPort() + "/a";
        EntityUtils.consume(HttpInstrumentation.execute(new DefaultHttpClient(), new HttpGet(url)).getEntity());
        assertEquals("hello /a", HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(new URL(url))));

        for (JSONObject record : records(2)) {
            HttpTracingTest.assertRecord(record, url, 200, 0, 8);
            assertEquals(false, get(record, "useHttpDns"));
        }
    }

    private static String idsOfAll() {
        // Starting with "0" keeps the list non-empty and puts a comma before each real id: ids 4
        // and 5 give "0,4,5".
        StringBuilder ids = new StringBuilder("0");
        // Only records of type "H", at most 1000 of them.
        for (com.netease.mam.agent.db.StoredData data : MamAgent.get().getConfig().getDbManager().queryByType("H", 1000)) {
            ids.append(',').append(data.getId());
        }
        return ids.toString();
    }

    @Test
    public void failedRequests() throws Exception {
        // Binding port 0 and then closing the socket leaves a local port with no listener, so
        // connecting to it is refused.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/x";
        socket.close();
        try {
            HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(new URL(closed)));
            fail();
        } catch (ConnectException expected) {
        }
        try {
            HttpInstrumentation.execute(new DefaultHttpClient(), new HttpGet(closed));
            fail();
        } catch (Exception expected) {
            // The catch takes any Exception, so the type is checked here: the Apache path must
            // surface the ConnectException itself.
            assertTrue(expected instanceof ConnectException);
        }
        try {
            // A host with no resolution, so the OkHttp3 call fails with UnknownHostException
            // before connecting.
            OkHttp3Instrumentation.newCall(OkHttp3Instrumentation.init(), new Request.Builder().url("http://nowhere.example/y").build()).execute();
            fail();
        } catch (UnknownHostException expected) {
        }

        List<JSONObject> records = records(3);
        for (int i = 0; i < 3; i++) {
            JSONObject record = records.get(i);
            // The first two records are the refused connections and the third is the failed
            // lookup.
            assertEquals(i < 2 ? closed : "http://nowhere.example/y", get(record, "url"));
            // Refused connections record -1000 and the unresolved host -1001.
            assertEquals(i < 2 ? -1000 : -1001, get(record, "errorCode"));
            // errorMsg starts with the exception class name followed by "|".
            assertTrue(record.toString(), ((String) get(record, "errorMsg")).startsWith(i < 2 ? "java.net.ConnectException|" : "java.net.UnknownHostException|"));
        }
    }
}
