/*
 * Automatically diagnoses the network for hosts that appear in failed transactions, at most once
 * per host per ten minutes. checkTransaction decides whether a TransactionState is a failure and
 * extracts its host. triggerDiagnoIfDue then queues a NETDIAGNO request on the NetDiagnoClient
 * singleton, unless that host was recorded within HOST_CACHE_TIMEOUT. When the worker runs the
 * request, AutoDiagnoListener's pre-check rejects it if it came from another process, if the
 * listener is older than LISTENER_TIMEOUT, or if the host was recently recorded. Its finish
 * callback records the host and reports the result. The host map is shared state, guarded by
 * synchronizing on the map itself.
 */
package com.netease.mam.agent.netdiagno;

import com.netease.mam.agent.netdiagno.NetDiagnoClient.DiagnoType;
import com.netease.mam.agent.report.DebugReporter;
import com.netease.mam.agent.tracer.TransactionState;
import com.netease.mam.agent.util.AgentLogger;
import com.netease.mam.agent.util.NetworkUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AutoDiagno {
	/**
	 * 600,000 ms: a host recorded less than this long ago is not diagnosed again.
	 */
	private static final long HOST_CACHE_TIMEOUT = 10 * 60 * 1000;
	/**
	 * An AutoDiagnoListener older than 600,000 ms refuses to start its request.
	 */
	private static final long LISTENER_TIMEOUT = 10 * 60 * 1000;

	/**
	 * Results whose start time is earlier than this are dropped as stale when they finish.
	 */
	private static long lastResetTime = 0;
	/**
	 * Maps each host to the time its last finished, non-stale result was recorded; only recordHost
	 * adds entries.
	 */
	private static final Map<String, Long> hostTimestamps = new HashMap<String, Long>();

	private static boolean firstReset = true; // 首次不重置hostCache的标志

	/**
	 * The first call only clears the flag, so existing entries survive it. Later calls empty the
	 * map and move lastResetTime forward, so diagnoses that started before the reset are discarded
	 * when they complete.
	 */
	public static void resetHostCache() {
		synchronized(hostTimestamps) {
			if (firstReset) {
				firstReset = false;
				return ;
			}
			hostTimestamps.clear();
			lastResetTime = System.currentTimeMillis();
		}
	}

	private static void recordHost(String host) {
		synchronized(hostTimestamps) {
			hostTimestamps.put(host, System.currentTimeMillis());
		}
	}

	private static boolean isStale(DiagnoResult result) {
		return result.getStartTime() < lastResetTime;
	}

	/**
	 * Example: a host recorded at t and checked at t+9 min returns here without queuing anything.
	 * At t+10 min its entry is removed and a new diagnosis is queued while the lock is still held.
	 */
	private static void triggerDiagnoIfDue(String host) {
		synchronized(hostTimestamps) {
			if (hostTimestamps.containsKey(host)) {
				if ((System.currentTimeMillis() - hostTimestamps.get(host)) >= HOST_CACHE_TIMEOUT) {
					hostTimestamps.remove(host);// 超时了
				} else {
					return ; // 在诊断之后的10分钟内，不再诊断
				}
			}
			startAutoDiagno(host);
		}
	}

	/**
	 * Does nothing until NetDiagnoClient.init has been called. The current process id is stored in
	 * the request so the listener can compare it later.
	 */
	private static void startAutoDiagno(String host) {
		if (NetDiagnoClient.getInstance() != null) {
			int pid = NetworkUtil.getProcessId();
			NetDiagnoClient.getInstance().enqueue(
					host, "AutoDiagno", DiagnoType.NETDIAGNO, new AutoDiagnoListener(), pid, true);
		}
	}

	public static void checkTransaction(TransactionState state) {
		try {
			// A transaction counts as failed when it has an error code on a nonzero network, or
			// when its HTTP status is 404 whatever the error code.
			boolean isError = (state.getErrorCode() != 0 && state.getNetwork() != 0) || state.getStatusCode() == 404;
			if (!isError) return ;
			URL url = new URL(state.getUrl());
			String host = url.getHost();
			triggerDiagnoIfDue(host);
		} catch (MalformedURLException e) {
			AgentLogger.debug("auto diagno failed : " + e.getMessage());
		}
	}
	
	/**
	 * Unlike triggerDiagnoIfDue, this only reads the map and never removes an expired entry.
	 */
	private static boolean isRecentlyDiagnosed(String host) {
		boolean recent = false;
		synchronized(hostTimestamps) {
			if (hostTimestamps.containsKey(host)) {
				if ((System.currentTimeMillis() - hostTimestamps.get(host)) < HOST_CACHE_TIMEOUT) {
					recent = true;
				}
			}
		}
		return recent;
	}

	public static class AutoDiagnoListener implements NetworkDiagnoListener {
		/**
		 * Set when the listener is built, which is when the request is queued, so LISTENER_TIMEOUT
		 * limits how long the request may wait in the queue.
		 */
		private long createdAt = System.currentTimeMillis();

		@Override
		public boolean onPreDiagnoseStartCheck(DiagnoRequest req) {
			// Requests that were not auto-triggered always pass.
			if (!req.autoTriggered)
				return true;
			// 自动触发的时候才做检测
			boolean shouldTrigger = false;
			
			if (req.processId != NetworkUtil.getProcessId()) {
				return shouldTrigger;
			}
			
			if ((System.currentTimeMillis() - createdAt) > LISTENER_TIMEOUT) {
				return shouldTrigger;
			}

			if (!isRecentlyDiagnosed(req.host)) {
				shouldTrigger = true;
			}
			return shouldTrigger;
		}

		@Override
		public void onDiagnoFinished(DiagnoResult result) {
			if (result == null)
				return;
			if (isStale(result)) {
				return ;
			}
			// The suppression window starts here, on completion, not when the request is queued.
			recordHost(result.getHost());
			DebugReporter.getInstance().report(result);
		}
	}
}
