/*
 * Runs diagnoses through NetDiagnoClient and reads their JSON results from a blocking queue that
 * the listener fills. It also checks the upload of a diagnosis to the collector stub, the refusal
 * when the app's client denies network access, and that two failed requests to one host start
 * exactly one automatic diagnosis.
 */
package com.netease.mam.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;
import com.netease.mam.agent.netdiagno.CallbackDiagnoListener;
import com.netease.mam.agent.netdiagno.NetDiagnoClient;
import com.netease.mam.agent.netdiagno.NetDiagnoClient.DiagnoType;
import com.netease.mam.agent.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.CollectorStub;

/** Network diagnosis and the automatic diagnosis of failed requests. */
public class NetDiagnoTest extends AgentTestBase {
    /**
     * Holds up to ten results; add throws if the queue is full.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<String>(10);

    @Override
    protected void configure(MamAgent agent) {
        // A short upload interval lets the diagnosis upload reach the collector within the test's
        // wait.
        agent.getConfig().setUploadInterval(1);
    }

    private JSONObject diagnose(String host, DiagnoType type) throws Exception {
        NetDiagnoClient.getInstance().enqueue(host, "manual", type, new CallbackDiagnoListener(results::add), NetworkUtil.getProcessId());
        // Waits up to 60 seconds for one result string.
        String result = results.poll(60, TimeUnit.SECONDS);
        return new JSONObject(result);
    }

    @Test
    public void diagnosis() throws Exception {
        startCollector(true);
            JSONObject result = diagnose("127.0.0.1", DiagnoType.NETDIAGNO);
            assertEquals("127.0.0.1", result.get("domain"));
            // The ping step sends 10 packets to loopback and all come back.
            assertTrue(result.getString("pingResult"), result.getString("pingResult").contains("10 packets transmitted, 10 received"));
            assertEquals("Good", result.get("networkState"));
            String traceroute = result.getString("traceRouteResult");
            assertTrue(traceroute, traceroute.startsWith("traceroute to 127.0.0.1 (127.0.0.1)") && traceroute.endsWith("traceroute_end_success"));
            assertTrue(result.getString("nsinfo"), result.getString("nsinfo").contains("dns = \""));
            // The upload is asynchronous, so the test waits for the collector to see it.
            await(() -> !collector.received().isEmpty());
            CollectorStub.Received upload = collector.received().get(0);
            assertEquals("/diagnose", upload.path);
            assertEquals("manual", new JSONArray(upload.body).getJSONObject(0).get("diagnoseReason"));

            // Each single type runs its own step only.
            JSONObject trace = diagnose("127.0.0.1", DiagnoType.TRACEROUTE);
            assertTrue(trace.getString("traceRouteResult").endsWith("traceroute_end_success"));
            // Steps that a single type does not run are left as empty strings.
            assertEquals("", trace.get("pingResult"));
            assertEquals("", trace.get("nsinfo"));
            // NSINFO needs no host, so null is passed.
            JSONObject nsInfo = diagnose(null, DiagnoType.NSINFO);
            assertTrue(nsInfo.getString("nsinfo").contains("dns = \""));
            assertEquals("", nsInfo.get("traceRouteResult"));
    }

    @Test
    public void blankHostNullListenerAndRefusal() throws Exception {
        // A blank host produces no result, as the empty queue checked below shows.
        NetDiagnoClient.getInstance().enqueue("  ", "manual", DiagnoType.PING, new CallbackDiagnoListener(results::add), 0);
        try {
            // A null listener is rejected at once with NullPointerException.
            NetDiagnoClient.getInstance().enqueue("127.0.0.1", "manual", DiagnoType.PING, null, 0);
            fail();
        } catch (NullPointerException expected) {
        }
        // A UserHttpClient built with false denies network access, so ping and traceroute report
        // the refusal instead of running.
        MamAgent.get().withUserHttpClient(new UserHttpClient(new OkHttpClient(), false));
        try {
            JSONObject result = diagnose("127.0.0.1", DiagnoType.NETDIAGNO);
            assertTrue(result.getString("pingResult").startsWith("network access is not allow by client"));
            assertTrue(result.getString("traceRouteResult").startsWith("network access is not allow by client"));
            // The blank-host request from above still left nothing, and diagnose took its own
            // result.
            assertTrue(results.isEmpty());
        } finally {
            // Restored in finally so a failed assertion does not leave later tests refused.
            MamAgent.get().withUserHttpClient(null);
        }
    }

    @Test
    public void failedRequestsStartOneAutomaticDiagnosis() throws Exception {
        // Binding port 0 and then closing the socket gives a refused port for both requests.
        ServerSocket socket = new ServerSocket(0);
        URL closed = new URL("http://127.0.0.1:" + socket.getLocalPort() + "/x");
        socket.close();
        for (int i = 0; i < 2; i++) {
            try {
                HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(closed));
                fail();
            } catch (IOException expected) {
            }
        }
        await(() -> !stored("D").isEmpty());
        // Waits 12 more seconds so a second diagnosis would have time to appear; the count of one
        // then shows the two failures started only one.
        Thread.sleep(12000);
        List<JSONObject> diagnoses = stored("D");
        assertEquals(1, diagnoses.size());
        assertEquals("AutoDiagno", diagnoses.get(0).get("diagnoseReason"));
        assertEquals("127.0.0.1", diagnoses.get(0).get("domain"));
    }
}
