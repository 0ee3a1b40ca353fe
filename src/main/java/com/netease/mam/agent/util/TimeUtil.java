package com.netease.mam.agent.util;

import com.netease.mam.agent.MamAgent;

public class TimeUtil {

	/**
	 * Monotonic milliseconds, for measuring spans.
	 */
	public static long getClockTime() {
		return System.nanoTime() / 1000000;
	}

	/**
	 * Wall time, adjusted to the server's clock once the agent has fetched it.
	 */
	public static long getCurrentTime() {
		if (MamAgent.get() != null) {
			return MamAgent.get().getConfig().getCurrentTime();
		}
		return currentMillis();
	}

	public static long currentMillis() {
		return System.currentTimeMillis();
	}
}
