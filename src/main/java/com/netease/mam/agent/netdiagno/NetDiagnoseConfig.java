package com.netease.mam.agent.netdiagno;

/**
 * Settings of the diagnosis client: debug logging and the size of its request queue.
 */
public class NetDiagnoseConfig {
	private boolean debug;
	private int queueSize;

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}
}
