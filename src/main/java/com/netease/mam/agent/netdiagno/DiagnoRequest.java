/*
 * Immutable description of one queued diagnosis: the target host, type, trace mode, originating
 * process, and the listener that both approves the request and receives its result. The shorter
 * constructor marks the request as not auto-triggered, so AutoDiagnoListener's pre-check accepts
 * it without further checks.
 */
package com.netease.mam.agent.netdiagno;

import com.netease.mam.agent.netdiagno.NetDiagnoClient.DiagnoType;
import com.netease.mam.agent.netdiagno.NetDiagnoClient.TraceMode;

public class DiagnoRequest {
	public final String host;
	public final String sourceTag;
	public final DiagnoType type;
	public final NetworkDiagnoListener listener;
	/**
	 * Compared with the current process id by AutoDiagnoListener; NetDiagnoService also copies it
	 * into the result's requestId.
	 */
	public final int processId;
	public final boolean autoTriggered;
	public final TraceMode traceMode;

	public DiagnoRequest(String host, String sourceTag, DiagnoType type,
			NetworkDiagnoListener listener, int processId, TraceMode traceMode) {
		this(host, sourceTag, type, listener, processId, traceMode, false);
	}

	public DiagnoRequest(String host, String sourceTag, DiagnoType type,
			NetworkDiagnoListener listener, int processId, TraceMode traceMode,
			boolean autoTriggered) {
		super();
		this.host = host;
		this.sourceTag = sourceTag;
		this.type = type;
		this.listener = listener;
		this.processId = processId;
		this.autoTriggered = autoTriggered;
		this.traceMode = traceMode;
	}
}
