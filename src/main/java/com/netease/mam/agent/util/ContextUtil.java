/*
 * Supplies device and app identity for the agent: a device ID hashed from hardware and settings
 * values, the app version with a change check persisted in preferences, OS details, and whether
 * this process is the app's main process. The device ID, app version and model are kept in static
 * fields after the first lookup, so later calls skip the system queries.
 */
package com.netease.mam.agent.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.mam.agent.MamAgent;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ContextUtil {
	private static final String APP_VERSION_KEY = "appVersion";
	private static String cachedAppVersion = null;
	private static String deviceId = null;

	private static String cachedModel = null;

	private static final String INVALID_ANDROID_ID = "9774d56d682e549c";

	// get deviceId
	public static String getDeviceId(Context context) {
		if (context == null) {
			return null;
		}
		// The ID is derived once per process: serial, Android ID, Wi-Fi MAC and model are
		// concatenated and MD5-hashed, and parts that cannot be read mostly contribute an empty
		// string.
		if (deviceId == null) {
			String strSerialNumber = getSerialNumber();
			String strAndroidId = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// An Android ID matching INVALID_ANDROID_ID, compared case-insensitively, is dropped
			// like a missing one so it does not feed the hash.
			if (strAndroidId == null
					|| strAndroidId.toLowerCase().equals(INVALID_ANDROID_ID)) {
				strAndroidId = "";
			}
			String strMac = getMacAddress(context);

			deviceId = strSerialNumber + strAndroidId + strMac
					+ getDeviceModel();
			deviceId = CompressUtil.md5Hex(deviceId);
		}
		// Only an empty or null hash reaches this fallback, e.g. when md5Hex returns null; a
		// random UUID is then created once and persisted under "UUID" so later runs reuse it.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = PrefsUtil.getDefaultString("UUID",
					null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				PrefsUtil.putDefaultString("UUID",
						deviceId);
			}
		}
		return deviceId;
	}

	public static String getDeviceModel() {
		if (cachedModel == null) {
			cachedModel = Build.MODEL;
		}
		return cachedModel;
	}

	private static String getSerialNumber() {
		String serial = "";
		try {
			Class<?> c = Build.class;
			// SERIAL is read reflectively; any failure, including a null value whose toString
			// throws, leaves the serial as "".
			Field field = c.getField("SERIAL");
			Object object = field.get(null);
			serial = object.toString();
		} catch (Exception e) {
		}
		return serial;
	}

	private static String getMacAddress(Context c) {
		String macAddress = "";

		PackageManager pm = c.getPackageManager();
		// Without ACCESS_WIFI_STATE the MAC part stays "" and WifiManager is never queried.
		boolean hasPerm = pm.checkPermission(Manifest.permission.ACCESS_WIFI_STATE,
				c.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		if (hasPerm) {
			try {
				WifiManager wifiMan = (WifiManager) c
						.getSystemService(Context.WIFI_SERVICE);
				if (wifiMan != null) {
					WifiInfo wifiInfo = wifiMan.getConnectionInfo();
					if (null != wifiInfo) {
						macAddress = wifiInfo.getMacAddress();
					}
				}

			} catch (Exception e) {
				AgentLogger.debug(e.getMessage());
			}

		}
		return macAddress;
	}

	public static String getAppVersion(Context context) {
		if (cachedAppVersion == null) {
			try {
				// Any failure here, including a null context, caches "unknown" for the rest of the
				// process unless setAppVersion replaces it.
				cachedAppVersion = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;
			} catch (Exception e) {
				cachedAppVersion = "unknown";
			}
		}
		return cachedAppVersion;
	}

	public static void setAppVersion(String appVersion) {
		cachedAppVersion = appVersion;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getPlatform() {
		return "Android";
	}

	public static boolean isAppVersionChanged() {
		try {
			String currAppVersion = getAppVersion(MamAgent.get()
					.getAgentContext());
			String prevAppVersion = PrefsUtil.getDefaultString(
					APP_VERSION_KEY, null);
			// The current version is stored on every call, so only the first call after a version
			// change returns true and a repeat call returns false; any exception also yields true.
			PrefsUtil.putDefaultString(APP_VERSION_KEY,
					currAppVersion);

			if (prevAppVersion == null || currAppVersion == null
					|| !prevAppVersion.equals(currAppVersion)) {
				return true;
			}
		} catch (Exception e) {
			return true;
		}

		return false;
	}

	/**
	 * Only the main process uploads.
	 */
	public static boolean canUpload(Context context) {
		return context != null && isMainProcess(context);
	}

	public static boolean isMainProcess(Context context) {
		int myPid = android.os.Process.myPid();
		String processName = "";
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningAppList = manager.getRunningAppProcesses();

		for (Iterator<RunningAppProcessInfo> it = runningAppList.iterator(); it.hasNext();) {
			RunningAppProcessInfo processInfo = it.next();
			if (processInfo.pid == myPid) {
				processName = processInfo.processName;
				break;
			}
		}

		// If no running process has this pid, processName stays "" and the result is false.
		return processName.equals(context.getPackageName());
	}
}
