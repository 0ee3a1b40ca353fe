/*
 * Keeps one reporter, created from the AgentConfig by the first getInstance(config) call, that
 * turns each transaction, trace, diagnosis result and debug record into JSON text and stores it as
 * a row under a report code. Each stored row triggers UploadScheduler.execute, as does start; stop
 * stops the scheduler. Transactions are sampled by the product's rate, and traces are held in
 * memory until a batch fills.
 */
package com.netease.mam.agent.report;

import android.text.TextUtils;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.android.tracing.Trace;
import com.netease.mam.agent.db.DataStore;
import com.netease.mam.agent.db.StoredData;
import com.netease.mam.agent.debug.DebugData;
import com.netease.mam.agent.handler.UploadScheduler;
import com.netease.mam.agent.httpdns.Dns;
import com.netease.mam.agent.netdiagno.AutoDiagno;
import com.netease.mam.agent.netdiagno.DiagnoResult;
import com.netease.mam.agent.tracer.TransactionState;
import com.netease.mam.agent.util.AgentLogger;
import com.netease.mam.agent.util.ClientIpFetcher;
import com.netease.mam.agent.util.CompressUtil;
import com.netease.mam.agent.util.DnsCache;
import com.netease.mam.agent.util.DnsUtils;
import com.netease.mam.agent.util.NetworkUtil;
import com.netease.mam.agent.util.ReportCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

/**
 * Takes what the tracers and the diagnosis produce, stores it for upload and wakes the upload
 * scheduler. getInstance() is null until the agent starts.
 */
public class DebugReporter {
	private static DebugReporter instance;

	private final AgentConfig config;
	private final List<Trace> traces = new ArrayList<Trace>();
	private final Random random = new Random();

	private DebugReporter(AgentConfig config) {
		this.config = config;
	}

	public static synchronized DebugReporter getInstance(AgentConfig config) {
		// Later calls ignore their config and return the first instance.
		if (instance == null) {
			instance = new DebugReporter(config);
		}
		return instance;
	}

	public static DebugReporter getInstance() {
		return instance;
	}

	public void start() {
		UploadScheduler.getInstance().execute();
	}

	public void stop() {
		UploadScheduler.getInstance().stop();
	}

	/**
	 * Adds what only the device knows, hands the transaction to the automatic diagnosis and to
	 * the app's Dns, then keeps it at the product's sampling rate.
	 */
	public void report(TransactionState state) {
		// The host is taken once and reused for the CNAME, vendor and Dns callback.
		String host = DnsUtils.getHost(state.getUrl());
		state.setProcessId(NetworkUtil.getProcessId());
		state.setNetwork(NetworkUtil.getNetworkType());
		state.setUnknownNetwork(NetworkUtil.getUnknownNetwork());
		state.setOperator(NetworkUtil.getOperator());
		state.setSsid(NetworkUtil.getWifiSsid());
		state.setBssid(NetworkUtil.getWifiBssid());
		state.setUseVPN(NetworkUtil.isVpnConnected());
		state.setDnsServer(DnsCache.getDnsServer());
		state.setClientIp(ClientIpFetcher.getClientIp());
		state.setCname(DnsUtils.getCnameByHost(host));
		state.setVendor(DnsUtils.getVendorByHost(host));
		state.setHttpdnsClientIp(DnsUtils.getClientIp());
		state.setHttpdnsClientLine(DnsUtils.getClientLine());
		int samplingRate = config.getSamplingRate(config.getProductKey());
		state.setSamplingRate(samplingRate);

		AutoDiagno.checkTransaction(state);
		String json = CompressUtil.transactionToJson(state);
		Dns dns = config.getDns();
		if (dns != null) {
			// The Dns callback sees every transaction, before sampling; success means no exception
			// was recorded.
			dns.onRequestFinished(json, host, TextUtils.join(",", state.getIps()),
					state.getException() == null, state.getException());
		}
		// nextInt(100) gives 0 to 99, so a rate of 30 keeps a transaction when the draw is below
		// 30, about 30 in 100; 0 keeps none and 100 or more keeps all.
		if (random.nextInt(100) < samplingRate) {
			store(ReportCodes.CODE_H, json);
		}
	}

	/**
	 * Traces are stored in batches of the upload trace size; an activity start brings its
	 * onCreate trace along.
	 */
	public void report(Trace trace) {
		List<Trace> batch = null;
		synchronized (traces) {
			// The previous trace goes in before the trace itself, keeping their order in the
			// batch.
			if (trace.previousTrace != null) {
				traces.add(trace.previousTrace);
			}
			traces.add(trace);
			// With a trace size of 5, the fifth trace copies all five into a batch and empties the
			// list; with 4 held, a trace bringing its previous trace makes 6, and all 6 go.
			if (traces.size() >= config.getUploadTraceSize()) {
				batch = new ArrayList<Trace>(traces);
				traces.clear();
			}
		}
		// The batch is serialized and stored outside the lock, so other threads can add traces
		// meanwhile.
		if (batch != null) {
			store(ReportCodes.CODE_H, CompressUtil.tracesToJson(batch, config.getLaunchTime()));
		}
	}

	@SneakyThrows
	public void report(DiagnoResult result) {
		result.setProcessId(NetworkUtil.getProcessId());
		store(ReportCodes.CODE_D, CompressUtil.diagnoResultToJson(result));
	}

	public void report(DebugData data) {
		store(ReportCodes.CODE_L, data.toJSONObject().toString());
	}

	private void store(String type, String content) {
		AgentLogger.debug("report " + type + ": " + content);
		DataStore dataStore = config.getDbManager();
		// With no DataStore the record is only logged, and no upload is triggered.
		if (dataStore == null) {
			return;
		}
		dataStore.insert(new StoredData(type, content));
		UploadScheduler.getInstance().execute();
	}
}
