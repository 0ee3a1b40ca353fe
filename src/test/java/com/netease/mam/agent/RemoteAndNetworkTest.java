/*
 * Exercises behavior driven by the collector stub's config answer and by Android network
 * broadcasts. The remote switch and server clock offset come from GET /api/v1/getconfig: the
 * switch is stored in the "napm" preferences and takes effect at the next start. Network changes
 * are simulated with Robolectric shadows and a CONNECTIVITY_ACTION broadcast, and their effects
 * are read back from the next request's record.
 */
package com.netease.mam.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;
import com.netease.mam.agent.util.ClientIpFetcher;
import com.netease.mam.agent.util.DnsCache;
import com.netease.mam.agent.util.NetworkUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Remote switch and server time; network change, client IP and DNS server. */
public class RemoteAndNetworkTest extends AgentTestBase {
    @Override
    protected void configure(MamAgent agent) throws Exception {
        // The collector starts with its switch off, which the first test relies on.
        startCollector(false);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("napm", 0);
    }

    /**
     * Counts config fetches seen by the collector, then sleeps 200 ms so the agent can apply the
     * response after the request arrives.
     */
    private void awaitConfigFetch(final int count) throws Exception {
        await(() -> {
            int fetched = 0;
            for (String request : collector.requests()) {
                fetched += request.equals("GET /api/v1/getconfig") ? 1 : 0;
            }
            return fetched >= count;
        });
        Thread.sleep(200);
    }

    @Test
    public void remoteSwitchAndServerTime() throws Exception {
        // First start: the stored switch is on; the collector answers off, which holds from the next start.
        assertTrue(AgentConfig.isStarted());
        awaitConfigFetch(1);
        // The off answer is stored at once, but the running agent stays started.
        assertFalse(prefs().getBoolean("isconnect", true));
        collector.setIsconnect(true);
        MamAgent.get().stop();
        MamAgent.get().start(app);
        // The stored off switch keeps this start stopped.
        assertFalse(AgentConfig.isStarted());

        // A stopped start still refreshes the switch, now on; the server is an hour ahead.
        awaitConfigFetch(2);
        collector.setClockOffset(60 * 60 * 1000);
        // Starting again with the switch now on runs the agent, and fetch three brings the hour
        // offset.
        MamAgent.get().start(app);
        assertTrue(AgentConfig.isStarted());
        awaitConfigFetch(3);
        assertTrue(prefs().getBoolean("isconnect", false));
        long ahead = MamAgent.get().getConfig().getCurrentTime() - System.currentTimeMillis();
        // The agent's clock must be within a minute of one hour ahead.
        assertTrue(String.valueOf(ahead), Math.abs(ahead - 60 * 60 * 1000) < 60 * 1000);
        HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(new URL(base + "/a")));
        long start = ((Number) get(records(1).get(0), "requestStartTime")).longValue();
        // Record times use the adjusted clock, so the start is more than 59 minutes ahead of local
        // time.
        assertTrue(start - System.currentTimeMillis() > 59 * 60 * 1000);

        // Five minutes off is not adopted; a new app version clears a stored off switch.
        collector.setClockOffset(5 * 60 * 1000);
        collector.setIsconnect(false);
        MamAgent.get().stop();
        MamAgent.get().start(app);
        awaitConfigFetch(4);
        // A five-minute offset is not adopted, so the agent's time stays within a minute of local
        // time.
        assertTrue(Math.abs(MamAgent.get().getConfig().getCurrentTime() - System.currentTimeMillis()) < 60 * 1000);
        // Raising the stored app version makes the stored off switch belong to another version, so
        // this start runs.
        prefs().edit().putInt("appversion", prefs().getInt("appversion", 0) + 1).commit();
        MamAgent.get().stop();
        MamAgent.get().start(app);
        assertTrue(AgentConfig.isStarted());
    }

    private void changeNetwork(int type, int subtype) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network, then broadcasts CONNECTIVITY_ACTION and idles the main
        // looper so the agent's receiver runs before returning.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChange() throws Exception {
        collector.setIsconnect(true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setSSID("office");
        Shadows.shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The record joins operator code and name with "|": "46001|Unicom".
        Shadows.shadowOf(telephony).setSimOperator("46001");
        Shadows.shadowOf(telephony).setSimOperatorName("Unicom");
        String nameServer = "undefined";
        // The expected DNS server is the first nameserver line of the host's resolv.conf, and
        // stays "undefined" if none is found.
        for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
            if (line.startsWith("nameserver") && nameServer.equals("undefined")) {
                nameServer = line.split("\\s+")[1];
            }
        }
        final String expectedDns = nameServer;

        changeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // Client IP and DNS server are filled in asynchronously after the change, so the test
        // waits for both.
        await(() -> "127.0.0.1".equals(ClientIpFetcher.getClientIp()) && expectedDns.equals(DnsCache.getDnsServer()));
        HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(new URL(base + "/wifi")));
        JSONObject record = records(1).get(0);
        // Wifi is recorded as network 5, and LTE below as 4.
        assertEquals(5, get(record, "network"));
        assertEquals("46001|Unicom", get(record, "operator"));
        // contains allows for the SSID being stored with quotes.
        assertTrue(((String) get(record, "ssid")).contains("office"));
        assertEquals("00:11:22:33:44:55", get(record, "bssid"));
        assertEquals(false, get(record, "useVPN"));
        assertEquals(expectedDns, get(record, "dnsServer"));
        assertEquals("127.0.0.1", get(record, "clientIp"));

        changeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // Waits for the broadcast to update the network type before the next request.
        await(() -> NetworkUtil.getNetworkType() == 4);
        HttpTracingTest.read((HttpURLConnection) HttpInstrumentation.openConnection(new URL(base + "/lte")));
        List<JSONObject> records = records(2);
        assertEquals(4, get(records.get(1), "network"));
    }
}
