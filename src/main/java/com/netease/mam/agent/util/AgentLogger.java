/*
 * Writes messages to the Android log under one fixed tag and drops null messages. Debug output is
 * also dropped unless an agent exists and its config has debug enabled.
 */
package com.netease.mam.agent.util;

import android.util.Log;

import com.netease.mam.agent.MamAgent;

public class AgentLogger {
	private static final String LOG_TAG = "MAM_apm";

	static public void debug(String msg) {
		if (MamAgent.get() == null
				|| !MamAgent.get().getConfig().isDebug())
			return;
		if (msg == null) {
			return;
		}

		Log.d(LOG_TAG, msg);
	}

	static public void info(String msg) {
		if (msg == null) {
			return;
		}

		Log.i(LOG_TAG, msg);
	}

	static public void warn(String msg) {
		if (msg == null) {
			return;
		}

		Log.w(LOG_TAG, msg);
	}

	static public void error(String msg) {
		if (msg == null) {
			return;
		}

		Log.e(LOG_TAG, msg);
	}
}
