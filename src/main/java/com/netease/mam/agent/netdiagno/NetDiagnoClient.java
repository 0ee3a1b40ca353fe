/*
 * Entry point of the diagnosis pipeline. init creates a single client holding a bounded
 * LinkedBlockingQueue sized from the config. Every enqueue overload funnels into the
 * seven-argument one, which validates the request, starts the background worker on first use, and
 * adds a DiagnoRequest to the queue. A single-thread executor runs DiagnoWorker, which takes
 * requests from that queue. stop halts and interrupts the worker, and a later enqueue starts a
 * fresh worker on the same queue.
 */
package com.netease.mam.agent.netdiagno;

import android.text.TextUtils;

import com.netease.mam.agent.MamAgent;
import com.netease.mam.agent.netdiagno.impl.DiagnoWorker;
import com.netease.mam.agent.net.UploadRequest;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class NetDiagnoClient {
	/**
	 * Shared with DiagnoWorker; its capacity is config.getQueueSize(), so add fails once that many
	 * requests are waiting.
	 */
	private BlockingQueue<DiagnoRequest> requestQueue = null;
	private ExecutorService executor;
	private DiagnoWorker worker;
	private static NetDiagnoClient instance;
	private static volatile boolean started = false;
	private NetDiagnoseConfig config;

	/**
	 * The flag is passed to native code as the mode argument. NetDiagnoService turns AUTO into
	 * ICMP, and possibly then UDP, before tracing, so it never sends AUTO's flag.
	 */
	public static enum TraceMode {
		AUTO("a"), UDP("-U"), ICMP("-I");

		private TraceMode(String flag) {
			this.flag = flag;
		}

		private String flag;

		public String getFlag() {
			return flag;
		}
	}

	private static final TraceMode DEFAULT_MODE = TraceMode.AUTO;

	public static enum DiagnoType {
		NETDIAGNO, PING, TRACEROUTE, NSINFO
	}

	public NetDiagnoseConfig getConfig() {
		return config;
	}

	private NetDiagnoClient(NetDiagnoseConfig config) {

		this.requestQueue = new LinkedBlockingQueue<DiagnoRequest>(
				config.getQueueSize());
		this.config = config;
	}

	public void enqueue(String host, String sourceTag, DiagnoType type,
			NetworkDiagnoListener listener, int processId, TraceMode traceMode) {
		enqueue(host, sourceTag, type, listener, processId, traceMode, false);
	}

	public void enqueue(String host, String sourceTag, DiagnoType type,
			NetworkDiagnoListener listener, int processId) {
		enqueue(host, sourceTag, type, listener, processId, DEFAULT_MODE);
	}

	/**
	 * 自动触发的诊断入口
	 */
	public void enqueue(String host, String sourceTag, DiagnoType type,
			NetworkDiagnoListener listener, int processId, boolean autoTriggered) {
		enqueue(host, sourceTag, type, listener, processId, DEFAULT_MODE,
				autoTriggered);
	}

	/**
	 * A listener is required because the worker sends both the pre-check and the result through
	 * it. For NSINFO the host is passed through unchecked. For other types, a null or blank host
	 * returns silently after the worker has already been started, and surrounding whitespace is
	 * trimmed.
	 */
	public void enqueue(String host, String sourceTag, DiagnoType type,
			NetworkDiagnoListener listener, int processId, TraceMode traceMode,
			boolean autoTriggered) {
		if (listener == null) {
			throw new NullPointerException("listener is null");
		}
		start();
		if( ! type.equals(DiagnoType.NSINFO)){
			if (host == null)
				return;
			host = host.trim();
			if (host.equals(""))
				return;
		}
		// A full queue makes add throw; that failure, like any other, drops the request without
		// notifying the listener.
		try{
			requestQueue.add(new DiagnoRequest(host, sourceTag, type, listener,
					processId, traceMode, autoTriggered));
		}catch (Throwable e) {
			// 加入队列失败不用管
		}
	}

	/**
	 * The first enqueue creates the worker and its thread; later calls do nothing while started is
	 * true.
	 */
	private synchronized void start() {
		if (!started) {
			started = true;
			worker = new DiagnoWorker(requestQueue);
			executor = Executors.newSingleThreadExecutor();
			executor.submit(worker);
		}
	}

	/**
	 * The worker's stopped flag ends its loop, and shutdownNow interrupts a take that is blocked
	 * on an empty queue; requests still queued stay there for a later start.
	 */
	public synchronized void stop() {
		if (started) {
			worker.stop();
			executor.shutdownNow();
			started = false;
		}
	}

	public static NetDiagnoClient getInstance() {
		return instance;
	}

	/**
	 * Only the first config takes effect; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized NetDiagnoClient init(NetDiagnoseConfig config) {
		if (instance == null) {
			instance = new NetDiagnoClient(config);
		}
		return instance;
	}

	/**
	 * Succeeds only if the response contains "dns =". An empty or unexpected response comes back
	 * as an explanatory message rather than an exception, while an IOException from execute
	 * propagates to the caller.
	 */
	public static String getNsInfo() throws IOException {
        String res = new UploadRequest(UploadRequest.TYPE_INFO_SCRIPT, null, null).execute();
        if(TextUtils.isEmpty(res)){
            return "can't get nsInfo: response is null";
        }
        if( ! res.contains("dns =")){
            return "can't get nsInfo: response does not contains dns info.";
        }
        return res;
    }

	/**
	 * Diagnosis counts as enabled when the agent or its user HTTP client is not set.
	 */
	public static boolean isDiagnoseEnabled(){
		if(MamAgent.get() == null || MamAgent.get().getConfig().getUserHttpClient() == null){
			return true;
		}
		return MamAgent.get().getConfig().getUserHttpClient().isDiagnoseEnable();
	}

}
