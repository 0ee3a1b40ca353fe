/*
 * Listens for connectivity broadcasts and, on each one, refreshes network-dependent caches on a
 * background thread. start registers the receiver and stop unregisters it. If registration throws,
 * registerFailed records it and no updates arrive.
 */
package com.netease.mam.agent.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.netease.mam.agent.netdiagno.AutoDiagno;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkMonitor {

    private Context context;
    private ConnectionChangeReceiver connectionReceiver;
    private boolean registerFailed = false;
    /**
     * A single thread runs the refreshes one at a time in arrival order, off the thread that
     * delivers broadcasts.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The network type is refreshed first because ClientIpFetcher.refreshClientIp checks
            // it before fetching. The host and DNS caches are reset before the new client IP is
            // requested.
            NetworkUtil.refreshNetworkType(context);

            AutoDiagno.resetHostCache();

            DnsCache.onNetworkChanged();

            ClientIpFetcher.refreshClientIp();
        }
    };

    public void start(Context context) {
        this.context = context;

        connectionReceiver = new ConnectionChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            context.registerReceiver(connectionReceiver, intentFilter);
        } catch (Exception e) {
            registerFailed = true;
            connectionReceiver = null;
            AgentLogger.debug(e.getMessage());
        }
    }

    public void stop() {
        if (context != null && connectionReceiver != null) {
            context.unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }

        context = null;
    }

    boolean isRegisterFailed() {
        return registerFailed;
    }

    /**
     * 关于网络状态变化的广播消息处理类
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity changes queue a refresh; the receiver just submits work, so
            // onReceive returns quickly.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                singleThreadExecutor.submit(mRunnable);
            }
        }
    }

}
