/*
 * Classifies the active connection into a numeric type and keeps related details in static fields.
 * These are the Wi-Fi info with a BSSID-plus-SSID key, a description of unrecognized networks, and
 * the SIM operator. refreshNetworkType recomputes all of these. getNetworkTypeFor returns the
 * stored type and refreshes it first only when it is unset, when no agent exists, or when the
 * agent's monitor reports isRegisterFailed. DnsCache reads both the type and the key from here.
 */
package com.netease.mam.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.mam.agent.MamAgent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtil {
	/**
	 * -1 means not yet computed; after a refresh the value is 0 for no connection or an error, 1
	 * for unrecognized, 2 to 4 by mobile subtype, and 5 for Wi-Fi.
	 */
	private static int networkType = -1;
	private static WifiInfo wifiInfo;
	private static String ssid;
	private static String unknownNetwork;
	private static String operator;

	public static int getProcessId() {
		return android.os.Process.myPid();
	}

	public static int getNetworkType() {
		return getNetworkTypeFor(MamAgent.get()
				.getAgentContext());
	}

	public synchronized static void refreshNetworkType(Context c) {
		try {
			// Cleared first so that it only ever describes the network found by this refresh.
			unknownNetwork = null;
			ConnectivityManager cm = (ConnectivityManager) c
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

				if (activeNetwork != null) {
					if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
						switch (activeNetwork.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							networkType = 2;
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
							networkType = 3;
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
							networkType = 3;
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							networkType = 4;
							break;
						default:
							// An unlisted mobile subtype gets type 1, and its details are kept as
							// "type|subtype;typeName|subtypeName".
							unknownNetwork = activeNetwork.getType() + "|"
									+ activeNetwork.getSubtype() + ";"
									+ activeNetwork.getTypeName() + "|"
									+ activeNetwork.getSubtypeName();
							networkType = 1;
							break;
						}
					} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
						networkType = 5;
						loadWifiInfo(c);
					} else {
						unknownNetwork = activeNetwork.getType() + ";"
								+ activeNetwork.getTypeName();

						networkType = 1;
					}
				} else {
					networkType = 0;
				}
			} else {
				networkType = 0;
			}
		} catch (Exception e) {
			networkType = 0;
			AgentLogger.debug("getNetworkType error: " + e.getMessage());
		}
		// The operator is reloaded after every refresh, even when classification threw.
		loadOperator(c);
	}
	
	public static int getNetworkTypeFor(Context c) {
		if (networkType == -1 || MamAgent.get() == null || MamAgent.get().getMonitor().isRegisterFailed()) {
			refreshNetworkType(c);
		}

		// refreshNetworkType sets a value on every path, so this only guarantees that callers
		// never receive -1.
		if (networkType == -1)
			networkType = 0;
		return networkType;
	}

	private static void loadWifiInfo(Context context) {
		ssid = null;
		wifiInfo = null;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		try {
			wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				// This concatenation is the DNS cache key; ssid stays null when no info is
				// available, and getSsid then reports "null".
				ssid = wifiInfo.getBSSID() + wifiInfo.getSSID();
			}
		} catch (Exception e) {
			AgentLogger.debug(e.toString());
		}
	}

	static String getSsid() {
		if (ssid == null) {
			// Substituting the string "null" keeps the DnsCache map key non-null.
			ssid = "null";
		}
		return ssid;
	}

	public static String getWifiSsid() {
		String ret = "";
		if (wifiInfo != null) {
			ret = wifiInfo.getSSID();
		}
		return ret;
	}

	public static String getWifiBssid() {
		String ret = "";
		if (wifiInfo != null) {
			ret = wifiInfo.getBSSID();
		}
		return ret;
	}

	public static String getUnknownNetwork() {
		return unknownNetwork;
	}

	private static void loadOperator(Context context) {
		operator = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				operator = telephonyManager.getSimOperator();
				// An empty code is kept as-is, and otherwise the name is appended as "code|name".
				// A null code leaves operator null, so getOperator tries the load again.
				if (!TextUtils.isEmpty(operator)) {
					operator = telephonyManager.getSimOperator() + "|"
							+ telephonyManager.getSimOperatorName();
				}
			}
		} catch (Exception e) {
			operator = "";
		}
	}

	public static String getOperator() {
		if (operator == null) {
			loadOperator(MamAgent.get().getAgentContext());
		}
		return operator;
	}

	public static boolean isVpnConnected() {
		boolean ret = false;
		try {
			NetworkInterface networkInterface = null;
			// Only the first interface whose name contains "tun0" or "ppp0" is checked; it counts
			// as connected if it has at least one non-loopback address, and any exception yields
			// false.
			for (Enumeration<NetworkInterface> enumNetInterfaces = NetworkInterface
					.getNetworkInterfaces(); enumNetInterfaces != null
					&& enumNetInterfaces.hasMoreElements();) {
				NetworkInterface tmpNetworkInterface = enumNetInterfaces
						.nextElement();
				if (tmpNetworkInterface.getName().contains("tun0")
						|| tmpNetworkInterface.getName().contains("ppp0")) {
					networkInterface = tmpNetworkInterface;
					break;
				}
			}
			if (networkInterface != null) {
				for (Enumeration<InetAddress> enumInetAddresses = networkInterface.getInetAddresses(); enumInetAddresses != null
						&& enumInetAddresses.hasMoreElements();) {
					InetAddress inetAddress = enumInetAddresses.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ret = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
}
