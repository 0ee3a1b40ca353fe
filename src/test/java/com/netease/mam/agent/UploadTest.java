/*
 * Checks how the agent uploads to the collector. Each record type must reach its own path with the
 * expected headers, and rows must stay in the local store while the collector is down or the
 * network type is not allowed. Uploads must also go through an app-supplied OkHttpClient, and
 * options set on MamAgent must show up in the uploaded headers and records. request produces an
 * HTTP record by opening an instrumented connection to base + path. uploads waits until the
 * collector has accepted enough uploads on one path, and received filters the collector's copy of
 * its uploads by path. Options live on the shared MamAgent.get() instance, so @After resets them.
 */
package com.netease.mam.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;
import com.netease.mam.agent.debug.DebugData;
import com.netease.mam.agent.netdiagno.DiagnoResult;
import com.netease.mam.agent.report.DebugReporter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.CollectorStub;

/** Upload, upload through the app's OkHttpClient and the options that reach it. */
public class UploadTest extends AgentTestBase {

    @Override
    protected void configure(MamAgent agent) throws Exception {
        startCollector(true);
        // A 1 s upload interval keeps the awaits short. The Thread.sleep(4500) calls below span
        // several intervals, so a missing upload there means it was held back and was not merely
        // late.
        agent.getConfig().setUploadInterval(1);
    }

    @After
    public void resetOptions() {
        // These are the values the tests below change, put back to 1, a null map with rate 100, no
        // user client and debug off.
        MamAgent.get().withUploadingNetwork(1).withSamplingRate(null, 100).withUserHttpClient(null).withDebugMode(false);
    }

    private void request(String path) throws Exception {
        // HttpInstrumentation.openConnection gives an instrumented connection, and the tests then
        // expect its URL, base + path, in the next /data upload.
        HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(new URL(base + path)));
    }

    private List<CollectorStub.Received> uploads(final String path, final int n) throws Exception {
        // The list is filtered again after the wait, so it can hold more than n uploads if more
        // arrived meanwhile.
        await(() -> received(path).size() >= n);
        return received(path);
    }

    private List<CollectorStub.Received> received(String path) {
        List<CollectorStub.Received> list = new ArrayList<CollectorStub.Received>();
        for (CollectorStub.Received received : collector.received()) {
            if (received.path.equals(path)) {
                list.add(received);
            }
        }
        return list;
    }

    @Test
    public void uploadsEachTypeSignedAndCompressed() throws Exception {
        // One HTTP record, one DiagnoResult and one DebugData are expected on /data, /diagnose and
        // /api/v1/log respectively.
        request("/a");
        DebugReporter.getInstance().report(new DiagnoResult());
        DebugReporter.getInstance().report(new DebugData("note", "text"));

        CollectorStub.Received data = uploads("/data", 1).get(0);
        assertEquals(base + "/a", get(new JSONArray(data.body).getJSONObject(0), "url"));
        // The collector keeps header names in lower case, which is why they are looked up in lower
        // case here.
        assertEquals("true", data.headers.get("x-mam-compressed"));
        assertEquals("k", data.headers.get("x-mam-productkey"));
        assertEquals(AgentConfig.getSdkVersion(), data.headers.get("x-napm-sdkversion"));
        assertTrue(data.headers.containsKey("x-mam-deviceid"));
        assertEquals(1, new JSONArray(uploads("/diagnose", 1).get(0).body).length());
        assertEquals("note", new JSONObject(uploads("/api/v1/log", 1).get(0).body).get("name"));
        // The test ends only when the H, D and L stores are all empty, so accepted uploads must
        // leave no rows behind.
        await(() -> stored("H").isEmpty() && stored("D").isEmpty() && stored("L").isEmpty());
    }

    @Test
    public void rowsStayUntilTheCollectorIsBack() throws Exception {
        // With the collector stopped, the row from /a must still be stored after several
        // intervals. Once the collector is back, the next upload must carry both the /a and /b
        // rows, giving 2, and the store must empty.
        collector.stop();
        request("/a");
        Thread.sleep(4500);
        assertEquals(1, stored("H").size());

        startCollector(true);
        request("/b");
        JSONArray body = new JSONArray(uploads("/data", 1).get(0).body);
        assertEquals(2, body.length());
        await(() -> stored("H").isEmpty());
    }

    @Test
    public void uploadingNetworkHoldsUploadsUntilWifi() throws Exception {
        // With the uploading network set to 5, the /a row is held and nothing reaches /data until
        // the network type becomes 5.
        MamAgent.get().withUploadingNetwork(5);
        request("/a");
        Thread.sleep(4500);
        assertEquals(1, stored("H").size());
        assertTrue(received("/data").isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed ConnectivityManager reports a connected Wi-Fi network. The broadcast and
        // idling the main looper let registered receivers run, and the await then waits until
        // NetworkUtil.getNetworkType() reports 5.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        await(() -> com.netease.mam.agent.util.NetworkUtil.getNetworkType() == 5);
        request("/b");
        // Both the held /a row and the new /b row arrive in one upload.
        assertEquals(2, new JSONArray(uploads("/data", 1).get(0).body).length());
    }

    @Test
    public void uploadsThroughTheAppsOkHttpClient() throws Exception {
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        // The interceptor records the encoded path of every request this client sends. Finding
        // "/data" among them shows the upload went through the app's client.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            sent.add(chain.request().url().encodedPath());
            return chain.proceed(chain.request());
        }).build();
        MamAgent.get().withUserHttpClient(new UserHttpClient(client, true));
        request("/a");

        assertEquals(base + "/a", get(new JSONArray(uploads("/data", 1).get(0).body).getJSONObject(0), "url"));
        assertTrue(sent.contains("/data"));
    }

    @Test
    public void optionsReachTheUpload() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(30.25);
        location.setLongitude(120.5);
        // The network provider is enabled with a last known location of 30.25, 120.5, which with
        // location on must appear as the x-napm-geo header "30.25,120.5".
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // With the sampling rate for product key "k" set to 0 before restart(), the /dropped
        // record is not uploaded. Moving the 0 to "other" lets /kept through, uploaded with
        // samplingRate 100.
        MamAgent.get().withDeviceId("device-1").withUserId("user-1").withAppVersion("9.9").withLocationEnable(true)
                .withDebugMode(true).withSamplingRate(Collections.singletonMap("k", 0), 100);
        restart();

        request("/dropped");
        MamAgent.get().withSamplingRate(Collections.singletonMap("other", 0), 100);
        request("/kept");

        CollectorStub.Received data = uploads("/data", 1).get(0);
        JSONArray records = new JSONArray(data.body);
        assertEquals(1, records.length());
        assertEquals(base + "/kept", get(records.getJSONObject(0), "url"));
        assertEquals(100, get(records.getJSONObject(0), "samplingRate"));
        assertEquals("device-1", data.headers.get("x-mam-productdeviceid"));
        assertEquals("user-1", data.headers.get("x-mam-productuserid"));
        assertEquals("9.9", data.headers.get("x-napm-appversion"));
        assertEquals("30.25,120.5", data.headers.get("x-napm-geo"));
        boolean logged = false;
        // With debug mode on, the agent is expected to log the reported H rows under tag MAM_apm
        // with a "report H: " prefix that includes the /kept URL.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MAM_apm")) {
            logged |= item.msg.startsWith("report H: ") && item.msg.contains("kept");
        }
        assertTrue(logged);
        // These options are not reset by resetOptions, so the test clears them itself to keep them
        // from reaching later tests.
        MamAgent.get().withLocationEnable(false).withDeviceId(null).withUserId(null).withAppVersion(null);
    }
}
