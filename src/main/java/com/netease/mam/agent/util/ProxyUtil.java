/*
 * Decides whether traffic counts as proxied: either the caller's flag is set, or a system proxy
 * exists with a non-empty host and a positive port.
 */
package com.netease.mam.agent.util;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;

import com.netease.mam.agent.MamAgent;

public class ProxyUtil {
	public ProxyUtil() {
	}

	private static boolean isSystemProxySet(Context context) {
		int PROXY_SDK = 14;
		// From SDK 14 on, the proxy is read from the http.proxyHost and http.proxyPort system
		// properties, and older versions use the Proxy getters; a missing port becomes -1 and
		// counts as unset.
		boolean PROXY_SDK_SUPPORTED = Build.VERSION.SDK_INT >= PROXY_SDK;
		String host = null;
		int port = -1;
		if (PROXY_SDK_SUPPORTED) {
			host = System.getProperty("http.proxyHost");
			String portStr = System.getProperty("http.proxyPort");
			port = Integer.parseInt(portStr != null ? portStr : "-1");
		} else {
			host = Proxy.getHost(context);
			port = Proxy.getPort(context);
		}

		return !TextUtils.isEmpty(host) && port > 0;
	}


	/**
	 * Always true when clientProxy is set. Without an agent, only the flag counts.
	 */
	public static boolean isProxyEnabled(boolean clientProxy) {
		if (MamAgent.get() != null) {
			return clientProxy
					|| isSystemProxySet(MamAgent.get()
							.getAgentContext());
		}
		return clientProxy;
	}
}
