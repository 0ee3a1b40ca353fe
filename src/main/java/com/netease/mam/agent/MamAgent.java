/*
 * Provides the single entry point that configures and starts or stops the agent. setProductKey
 * creates the process-wide instance once, and the chained with* methods write settings into its
 * AgentConfig. start then requires a product key and a secret, fills in the device id and a
 * default upload handler, and asks SwitchManager whether to run. Only when the started flag ends
 * up true does it bring up location, network monitoring, debug reporting, network diagnosis,
 * optional activity tracing and the database. stop tears those down and clears the flag.
 */
package com.netease.mam.agent;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mam.agent.android.background.ApplicationStateMonitor;
import com.netease.mam.agent.android.tracing.ActivityStateListener;
import com.netease.mam.agent.db.DataStore;
import com.netease.mam.agent.report.DebugReporter;
import com.netease.mam.agent.switcher.SwitchManager;
import com.netease.mam.agent.handler.UploadDataHandler;
import com.netease.mam.agent.instrumentation.NetworkLibInit;
import com.netease.mam.agent.netdiagno.NetDiagnoClient;
import com.netease.mam.agent.netdiagno.NetDiagnoseConfig;
import com.netease.mam.agent.util.AgentLogger;
import com.netease.mam.agent.util.ContextUtil;
import com.netease.mam.agent.util.LocationUtils;
import com.netease.mam.agent.util.NetworkMonitor;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MamAgent {

    private static MamAgent agent;
    /**
     * Static so that stop can unregister the listener that start registered, and it is only set
     * when tracing was enabled.
     */
    private static ActivityStateListener listener;
    private AgentConfig config;
    private NetworkMonitor monitor;
    private Context context;

    private MamAgent(String productKey) {
        config = new AgentConfig();
        monitor = new NetworkMonitor();
        config.setProductKey(productKey);
    }

    /**
     * Synchronized so concurrent first calls create one instance. Later calls return the existing
     * instance and ignore their productKey argument.
     */
    public synchronized static MamAgent setProductKey(String productKey) {
        if (agent == null) {
            agent = new MamAgent(productKey);
        }
        return agent;
    }

    public MamAgent withSecret(String secret) {
        // Null and "" both throw here, unlike start, which only checks for null.
        if (TextUtils.isEmpty(secret)) {
            throw new RuntimeException("secret should not be null or empty!");
        }
        config.setSecret(secret);
        return agent;
    }

    /**
     * Returns null until setProductKey has been called.
     */
    public static MamAgent get() {
        return agent;
    }

    public MamAgent withDeviceId(String deviceId) {
        config.setProductDeviceId(deviceId);
        return this;
    }

    public MamAgent withUserId(String userId) {
        config.setProductUserId(userId);
        return this;
    }


    public MamAgent withUploadingNetwork(int network) {
        config.setUploadNetwork(network);
        return this;
    }

    public MamAgent withDebugMode(boolean mode) {
        config.setDebug(mode);
        return this;
    }

    public MamAgent withSamplingRate(Map<String, Integer> percentMap, int defaultPercent) {
        config.setSamplingRates(percentMap, defaultPercent);
        return this;
    }

    public MamAgent withAppVersion(String version) {
        ContextUtil.setAppVersion(version);
        return this;
    }

    public MamAgent withTracingEnable(boolean enabled) {
        config.setTracingEnable(enabled);
        return this;
    }

    public MamAgent withUserHttpClient(UserHttpClient client) {
        config.setUserHttpClient(client);
        return this;
    }

    public MamAgent withLocationEnable(boolean enabled) {
        config.setLocationEnable(enabled);
        return this;
    }

    public Context getAgentContext() {
        return context;
    }

    public AgentConfig getConfig() {
        return config;
    }

    private boolean getIsArtInUse() {
        boolean isArt = false;
        // A java.vm.version starting with "2" is taken to mean ART; a missing property yields
        // false.
        String vmVersion = System.getProperty("java.vm.version");
        if (!TextUtils.isEmpty(vmVersion) && vmVersion.startsWith("2"))
            isArt = true;
        return isArt;
    }

    private void enableConnect(Context context, AgentConfig config) {
        // When the switch is on, the started flag is set to true even if the network hook fails to
        // load, so the rest of start still runs. SwitchManager.init runs in both cases, after the
        // flag is set.
        if (SwitchManager.getInstance(context).isEnabled()) {
            int api = ContextUtil.getSdkVersion();
            // Only API levels 16 through 23 inclusive get the native network hook.
            if (api > 15 && api < 24) {
                try {
                    NetworkLibInit networkLibInit = new NetworkLibInit();
                    int result = networkLibInit.setHook(api);
                    // A setHook result below 1 is treated as failure and is only logged.
                    if (result < 1) {
                        AgentLogger.error("network lib init failed");
                    } else {
                        AgentLogger.info("network lib init success");
                    }
                } catch (Exception e) {
                    AgentLogger.error("load so failed;\t" + e.getMessage());
                }
            }
            AgentConfig.setStarted(true);
        } else {
            AgentConfig.setStarted(false);
        }
        SwitchManager.init(context, config);
    }

    public void start(Context context) {
        // Everything runs inside one catch of Throwable, so a missing key or secret, or any
        // failing step, is logged rather than thrown to the caller.
        try {
            if (this.config.getProductKey() == null) {
                throw new IllegalStateException("product key required");
            }
            if (this.config.getSecret() == null) {
                throw new IllegalStateException("secret key required");
            }
            this.context = context;
            String deviceId = ContextUtil.getDeviceId(context);
            // A null device id leaves any earlier value in place.
            if (deviceId != null) {
                this.config.setDeviceId(deviceId);
            }


            // A handler already set is kept; only a missing one is replaced by the uploading
            // default.
            if (this.config.getDataHandler() == null) {
                this.config.setDataHandler(new UploadDataHandler(this.config));
            }

            enableConnect(context, config);

            if (AgentConfig.isStarted()) {
                LocationUtils.init(context, config);
                monitor.start(context);

                DebugReporter.getInstance(config).start();

                NetDiagnoseConfig netDiagnoseConfig = new NetDiagnoseConfig();
                netDiagnoseConfig.setDebug(config.isDebug());
                netDiagnoseConfig.setQueueSize(config.getQueueSize());
                NetDiagnoClient.init(netDiagnoseConfig);

                // Tracing must be enabled through withTracingEnable before start, or no activity
                // listener is registered.
                if (config.isTracingEnable()) {
                    listener = new ActivityStateListener();
                    ApplicationStateMonitor.getInstance().addApplicationStateListener(listener);
                }

                // The database is created on a background thread, so getDbManager can return null
                // for a while after start returns.
                initDB();
                AgentLogger.info("MAM agent started");
            } else {
                AgentLogger.info("MAM agent switch is off");
            }
        } catch (Throwable e) {
            AgentLogger.error("MAM agent init failed: " + e.getMessage());
        }
    }

    private void initDB() {
        // Uses a new single-thread executor on each call. shutdown() still lets the submitted task
        // run, and the thread ends once it finishes.
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                config.setDbManager(new DataStore(context));
            }
        });
        singleThreadExecutor.shutdown();
    }

    private void closeDB() {
        // If the background creation has not finished yet, there is nothing to close and this does
        // nothing.
        if (config.getDbManager() != null) {
            config.getDbManager().closeDB();
        }
    }

    public void stop() {
        // Steps run in order inside one try; an exception in any step skips the rest, including
        // clearing the started flag, and is logged.
        try {
            if (listener != null) {
                ApplicationStateMonitor.getInstance().removeApplicationStateListener(listener);
            }
            monitor.stop();

            // These instances may not exist if start returned early or the switch was off, so each
            // is checked before it is stopped.
            if (NetDiagnoClient.getInstance() != null) {
                NetDiagnoClient.getInstance().stop();
            }
            if (DebugReporter.getInstance() != null) {
                DebugReporter.getInstance().stop();
            }
            closeDB();
            LocationUtils.removeLocationListener();
            AgentConfig.setStarted(false);
        } catch (Exception e) {
            AgentLogger.error("MAM agent stop failed: " + e.getMessage());
            return;
        }
        AgentLogger.info("MAM agent stopped");
    }

    public NetworkMonitor getMonitor() {
        return monitor;
    }
}
