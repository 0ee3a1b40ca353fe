/*
 * Keeps the connect flag in the "napm" shared preferences, together with the app version code it
 * was saved under. loadConnectState reads it synchronously and treats a version change as a fresh
 * start, while refreshConnectState fetches a new flag from the server on a background thread and
 * saves it. The saved value therefore applies only from the next load, and only while the app
 * version stays the same.
 */
package com.netease.mam.agent.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.util.ContextUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectStateManager {

    public static ConnectState loadConnectState(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("napm", Context.MODE_PRIVATE);
        // A missing entry reads as -1, while getAppVersionCode returns 0 or more, so a first run
        // also goes through the clear branch.
        int lastAppVersion = sharedPreferences.getInt("appversion", -1);
        int currentAppVersion = getAppVersionCode(context);

        ConnectState connectState = new ConnectState();
        if (lastAppVersion != currentAppVersion) {
            // Clears every key in the "napm" file, not just the two written here, and defaults to
            // connected.
            sharedPreferences.edit().clear().apply();
            connectState.setConnected(true);
        } else {
            // Defaults to true when the flag was never stored for this version.
            boolean connected = sharedPreferences.getBoolean("isconnect", true);
            connectState.setConnected(connected);
        }
        return connectState;
    }

    private static void saveConnectState(Context context, ConnectState connectState) {
        // A null state means the fetch failed, so the previously stored flag stays as it was.
        if (connectState == null) {
            return;
        }
        // Only the main process writes, so the stored flag comes from a single process.
        if (!ContextUtil.isMainProcess(context)) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("napm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int appVersion = getAppVersionCode(context);
        editor.putInt("appversion", appVersion);
        editor.putBoolean("isconnect", connectState.isConnected());
        editor.apply();
    }

    public static void refreshConnectState(final Context context, final AgentConfig config) {
        // Each call creates its own one-thread executor; shutdown lets the submitted task finish
        // and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                RemoteConfigFetcher remoteConfigFetcher = new RemoteConfigFetcher(config);
                ConnectState connectState = remoteConfigFetcher.fetchConnectState();
                saveConnectState(context, connectState);
            }
        });
        executor.shutdown();
    }

    private static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            // versionCode falls back to 0 when the package lookup fails.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return versionCode;
    }


}
