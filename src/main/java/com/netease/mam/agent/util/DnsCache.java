/*
 * Reports the DNS server in use. On Wi-Fi it prefers a server parsed from
 * NetDiagnoClient.getNsInfo, cached per network key from NetworkUtil.getSsid and refreshed on a
 * single background thread. Otherwise, or while no fresh per-network entry exists, it returns the
 * net.dns1 system property, which is cached for three hours. onNetworkChanged reloads the system
 * value and, on Wi-Fi, starts a refresh.
 */
package com.netease.mam.agent.util;

import com.netease.mam.agent.debug.DebugData;
import com.netease.mam.agent.netdiagno.NetDiagnoClient;
import com.netease.mam.agent.report.DebugReporter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DnsCache {
	/**
	 * Keyed by NetworkUtil.getSsid(), which is BSSID plus SSID on Wi-Fi or the string "null";
	 * entries go stale after DnsEntry.CACHE_TTL_MS.
	 */
	private static final Map<String, DnsEntry> dnsByNetwork = Collections.synchronizedMap(new HashMap<String, DnsEntry>());
	private static DnsEntry sysDns;
	private static final long REFRESH_INTERVAL_MS = 30 * 60 * 1000;
	private volatile static boolean refreshing = false;
	private static ExecutorService executor = Executors
			.newSingleThreadExecutor();
	private static long lastRefreshTime = 0;

	static class DnsEntry {
		static final long CACHE_TTL_MS = 3 * 60 * 60 * 1000;
		long timestamp;
		String dnsServer;

		public DnsEntry() {
			// Backdating by the full TTL makes a default entry expired at once, since its age
			// equals CACHE_TTL_MS and isExpired tests with >=.
			timestamp = System.currentTimeMillis() - CACHE_TTL_MS;
			dnsServer = "undefined";
		}

		public DnsEntry(long timestamp, String dnsServer) {
			this.timestamp = timestamp;
			this.dnsServer = dnsServer;
		}

		boolean isExpired() {
			long age = System.currentTimeMillis() - timestamp;
			return age >= CACHE_TTL_MS;
		}
	}

	static class DnsRefreshTask implements Runnable {
		@Override
		public void run() {
			try {
				// Only Wi-Fi, type 5, is looked up; refreshing is still cleared in finally on this
				// early return.
				if (NetworkUtil.getNetworkType() != 5) {
					return;
				}
				String result = NetDiagnoClient.getNsInfo();
				if (result != null && result.contains("dns = ")) {
					int pos = result.indexOf("dns = ");
					// Takes the text from 7 characters past the start of "dns = " up to one
					// character before the next ";" that follows it.
					String dns = result.substring(pos + 7,
							result.indexOf(";", pos) - 1);
					String network = NetworkUtil.getSsid();
					DnsEntry e = new DnsEntry(System.currentTimeMillis(), dns);
					dnsByNetwork.put(network, e);
				} else {
					// Only the failure paths stamp lastRefreshTime, so getDnsServer waits
					// REFRESH_INTERVAL_MS before it retries after a failed lookup.
					markRefreshed();
					if (result != null
							&& !result.contains("Unable to resolve host")) {
						reportError("nstool result did not contains dns : "
								+ result);
					}
				}
			} catch (Exception e) {
				markRefreshed();
			} finally {
				refreshing = false;
			}

		}

	}

	private static String getDnsForNetwork() {
		String network = NetworkUtil.getSsid();
		if (dnsByNetwork.containsKey(network)
				&& !dnsByNetwork.get(network).isExpired()) {
			return dnsByNetwork.get(network).dnsServer;
		}
		return null;
	}

	private static synchronized String getSysDnsServer() {
		if (sysDns != null && !sysDns.isExpired()) {
			return sysDns.dnsServer;
		}
		loadSysDnsProp();
		if (sysDns == null) {
			return "undefined";
		}
		return sysDns.dnsServer;
	}

	private static void startRefresh() {
		// Holding the map's lock makes the refreshing check-and-set atomic, so at most one refresh
		// task is queued at a time.
		synchronized (dnsByNetwork) {
			if (getDnsForNetwork() != null)
				return;
			if (refreshing)
				return;
			refreshing = true;
			executor.submit(new DnsRefreshTask());
		}
	}

	private static synchronized void loadSysDnsProp() {
		sysDns = new DnsEntry();
		try {
			Class SystemProperties = Class
					.forName("android.os.SystemProperties");
			Method method = SystemProperties.getMethod("get", new Class[] { String.class });
			Object dns = method.invoke(null, "net.dns1");
			sysDns = new DnsEntry(System.currentTimeMillis(), (String) dns);
		} catch (Exception e) {
			sysDns = new DnsEntry(System.currentTimeMillis(), "undefined");
			AgentLogger.debug("getDnsFromSysProp error: " + e.getMessage());
		}
	}

	static void onNetworkChanged() {
		if (NetworkUtil.getNetworkType() > 0) {
			loadSysDnsProp();
			if (NetworkUtil.getNetworkType() == 5) {
				startRefresh();
				// Resetting to zero after submitting lets a later getDnsServer start another
				// refresh as soon as this one ends, without waiting for the interval.
				lastRefreshTime = 0;
			}
		}
	}

	private static void reportError(String message) {
		try {
			JSONObject error = new JSONObject();
			error.put("message", message);
			DebugData data = new DebugData(ReportKeys.GET_DNS_SERVER_ERROR,
					error.toString());
			DebugReporter.getInstance().report(data);
		} catch (JSONException e) {
		}
	}

	public static String getDnsServer() {
		if (NetworkUtil.getNetworkType() == 0) {
			return null;
		}
		if (NetworkUtil.getNetworkType() == 5) {
			String dns = getDnsForNetwork();
			if (dns != null) {
				return dns;
			}
			if (System.currentTimeMillis() - lastRefreshTime > REFRESH_INTERVAL_MS) {
				startRefresh();
			}
			return getSysDnsServer();
		}
		return getSysDnsServer();
	}

	private static void markRefreshed() {
		lastRefreshTime = System.currentTimeMillis();
	}
}
