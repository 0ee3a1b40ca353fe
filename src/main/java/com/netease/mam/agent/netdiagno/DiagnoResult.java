/*
 * Mutable record filled in by NetDiagnoService.diagno. It holds timestamps taken around the
 * probes, the host and source tag copied from the request, the raw ping, traceroute and
 * name-server text, and a Good/Bad verdict on the ping. Listeners receive it when the diagnosis
 * finishes, and AutoDiagno compares its start time with the last cache reset.
 */
package com.netease.mam.agent.netdiagno;

import android.text.TextUtils;

public class DiagnoResult {
	/**
	 * Epoch milliseconds taken before any probe runs; AutoDiagno discards results whose start time
	 * is earlier than its last reset.
	 */
	private long startTime;
	private long endTime;

	/**
	 * NetDiagnoService fills this from the request's processId, not from a separate counter.
	 */
	private int requestId;

	private String host;
	private String pingResult;
	private String tracerouteResult;
	private String nsInfo;

	/**
	 * Stays null when ping output is empty or was replaced by the access-denied message, because
	 * extractPingResult is skipped in those cases.
	 */
	private String pingAnalysis;

	private int processId;
	private String sourceTag;
	private String unknownNetwork;

	private int resultCode;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getNsInfo() {
		return nsInfo;
	}

	public void setNsInfo(String nsInfo) {
		this.nsInfo = nsInfo;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getPingResult() {
		return pingResult;
	}

	public void setPingResult(String pingResult) {
		this.pingResult = pingResult;
	}

	public String getTracerouteResult() {
		return tracerouteResult;
	}

	public void setTracerouteResult(String tracerouteResult) {
		this.tracerouteResult = tracerouteResult;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSourceTag() {
		return sourceTag;
	}

	public void setSourceTag(String sourceTag) {
		this.sourceTag = sourceTag;
	}

	/**
	 * True only when ping, traceroute and name-server text are all null or empty; pingAnalysis and
	 * the other fields are not checked.
	 */
	public boolean isEmptyResult() {
		return TextUtils.isEmpty(pingResult)
				&& TextUtils.isEmpty(tracerouteResult)
				&& TextUtils.isEmpty(nsInfo);
	}

	public String getUnknownNetwork() {
		return unknownNetwork;
	}

	public void setUnknownNetwork(String unknownNetwork) {
		this.unknownNetwork = unknownNetwork;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public int getProcessId() {
		return processId;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public void setPingAnalysis(String pingAnalysis) {
		this.pingAnalysis = pingAnalysis;
	}

	public String getPingAnalysis() {
		return pingAnalysis;
	}
}
