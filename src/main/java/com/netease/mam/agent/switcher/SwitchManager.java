package com.netease.mam.agent.switcher;

import android.content.Context;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.remote.ConnectStateManager;

/**
 * The remote on/off switch: read from what the last fetch stored, refreshed from the collector.
 */
public class SwitchManager {
	private Context context;

	private SwitchManager(Context context) {
		this.context = context;
	}

	public static SwitchManager getInstance(Context context) {
		return new SwitchManager(context);
	}

	public boolean isEnabled() {
		try {
			return ConnectStateManager.loadConnectState(context).isConnected();
		} catch (Exception e) {
			return AgentConfig.DEFAULT_APM_SWITCH;
		}
	}

	public static void init(Context context, AgentConfig config) {
		ConnectStateManager.refreshConnectState(context, config);
	}
}
