/*
 * Holds the agent's runtime settings and a few process-wide static values (start flag, launch
 * time, main thread id). MamAgent fills it through the package-private setters in its builder
 * methods and start(), and other components read it back through the public getters. Besides plain
 * values, it keeps the host and header filter tables that withHeaders builds and passFilter
 * consults. It also keeps a remote clock offset whose meaning depends on setRemoteTime having been
 * called. The withHeader flag must be set before withHeaders is called, because it decides which
 * table each call writes.
 */
package com.netease.mam.agent;

import android.text.TextUtils;

import com.netease.mam.agent.android.tracing.TraceMachine;
import com.netease.mam.agent.db.DataStore;
import com.netease.mam.agent.handler.DataHandler;
import com.netease.mam.agent.httpdns.Dns;
import com.netease.mam.agent.util.DnsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentConfig {

    private static final int DEFAULT_UPLOAD_INTERVAL = 60;
    private static final int DEFAULT_QUEUE_SIZE = 1000;
    private static final int DEFAULT_UPLOAD_BATCH_SIZE = 500;
    private static final int DEFAULT_UPLOAD_TRACE_SIZE = 10;
    /**
     * 30 * 60 * 1000 = 1,800,000. getLocationMinTime returns it directly, and no field or setter
     * overrides it.
     */
    private static final long DEFAULT_LOCATION_MIN_TIME = 30 * 60 * 1000;
    private static final long DEFAULT_LOCATION_MIN_DISTANCE = 1000;
    private static final String sdkVersion = "a.0.0.1-20000";
    /**
     * These statics are shared by every instance, and each constructor call overwrites launchTime
     * and mainThreadId.
     */
    private static long launchTime;
    private static long mainThreadId;
    private static boolean isStarted = false;
    public static final boolean DEFAULT_APM_SWITCH = true;

    private String productKey;
    private String productDeviceId;
    private String productUserId;
    private String deviceId;
    private boolean isDebug;
    private int uploadInterval;
    private int queueSize;
    private boolean isCompressed;
    private boolean withHeader;
    private int uploadBatchSize;
    private int uploadTraceSize;
    private DataHandler dataHandler;
    private int uploadNetwork;
    private Dns dns;
    /**
     * Maps a host to whether it was allowed. Values come from a primitive boolean, so get() on a
     * present key never yields null.
     */
    private Map<String, Boolean> hostFilter;
    private List<String> headerFilterForAllHost;
    private Map<String, List<String>> headerFilterForHost;
    private DataStore dbManager;
    private boolean tracingEnable;
    /**
     * mRemoteTime and syncTime are set together by setRemoteTime. While either is 0,
     * getCurrentTime falls back to the device wall clock.
     */
    private long mRemoteTime = 0;
    private long syncTime = 0;
    private Map<String, Integer> percentMap;
    private int defaultPercent;
    private boolean locationEnable=false;
    private UserHttpClient mUserHttpClient;
    private String secret;

    /**
     * Records the constructing thread as the main thread. MamAgent constructs this inside
     * setProductKey, so the thread that first calls setProductKey is the one recorded.
     */
    public AgentConfig() {
        isDebug = false;
        uploadInterval = DEFAULT_UPLOAD_INTERVAL;
        queueSize = DEFAULT_QUEUE_SIZE;
        isCompressed = true;
        withHeader = false;
        uploadBatchSize = DEFAULT_UPLOAD_BATCH_SIZE;
        uploadTraceSize = DEFAULT_UPLOAD_TRACE_SIZE;
        uploadNetwork = 1;
        tracingEnable = false;
        launchTime = System.currentTimeMillis();
        hostFilter = new HashMap<>();
        headerFilterForAllHost = new ArrayList<>();
        headerFilterForHost = new HashMap<>();
        mainThreadId = Thread.currentThread().getId();
        defaultPercent = 100;
    }


    public static long getMainThreadId() {
        return mainThreadId;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static boolean isStarted() {
        return isStarted;
    }

    static void setStarted(boolean isStarted) {
        AgentConfig.isStarted = isStarted;
    }

    public int getUploadInterval() {
        return uploadInterval;
    }
    void setUploadInterval(int uploadInterval) {
        this.uploadInterval = uploadInterval;
    }

    public int getQueueSize() {
        return queueSize;
    }
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getProductKey() {
        return productKey;
    }
    void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getDeviceId() {
        return deviceId;
    }
    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getProductDeviceId() {
        return productDeviceId;
    }
    void setProductDeviceId(String productDeviceId) {
        this.productDeviceId = productDeviceId;
    }

    /**
     * Falls back from the user id to the product device id and then to the device id. For example,
     * with productUserId "" and productDeviceId "d1", this returns "d1". With both empty, it
     * returns deviceId, which may be null.
     */
    public String getProductUserId() {
        if (TextUtils.isEmpty(productUserId)) {
            if (TextUtils.isEmpty(productDeviceId)) {
                return deviceId;
            }
            return productDeviceId;
        }
        return productUserId;
    }

    void setProductUserId(String productUserId) {
        this.productUserId = productUserId;
    }

    public boolean isDebug() {
        return isDebug;
    }
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public boolean isCompressed() {
        return isCompressed;
    }
    void setCompressed(boolean isCompressed) {
        this.isCompressed = isCompressed;
    }

    private boolean isWithHeader() {
        return withHeader;
    }
    void setWithHeader(boolean withHeader) {
        this.withHeader = withHeader;
    }

    public int getUploadBatchSize() {
        return uploadBatchSize;
    }
    void setUploadBatchSize(int uploadBatchSize) {
        this.uploadBatchSize = uploadBatchSize;
    }

    public int getUploadNetwork() {
        return uploadNetwork;
    }
    void setUploadNetwork(int uploadNetwork) {
        this.uploadNetwork = uploadNetwork;
    }

    public DataHandler getDataHandler() {
        return dataHandler;
    }
    void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public Dns getDns() {
        return dns;
    }
    public void setDns(Dns dns) {
        this.dns = dns;
    }


    public int getUploadTraceSize() {
        return uploadTraceSize;
    }
    public void setUploadTraceSize(int uploadTraceSize) {
        this.uploadTraceSize = uploadTraceSize;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    /**
     * Writes the inverse of the flag into TraceMachine.disabled before storing it, so tracing
     * state is pushed out at set time rather than read later from this field.
     */
    void setTracingEnable(boolean tracingEnable) {
        TraceMachine.disabled.set(!tracingEnable);
        this.tracingEnable = tracingEnable;
    }
    boolean isTracingEnable() {
        return tracingEnable;
    }

    public DataStore getDbManager() {
        return dbManager;
    }
    void setDbManager(DataStore dbManager) {
        this.dbManager = dbManager;
    }


    /**
     * With withHeader on, a null hosts array sets the all-host header list; otherwise each given
     * host gets the list. With withHeader off, header lists are stored only for allowed hosts.
     * Null or blank host strings are skipped only when recording the allowed flag.
     */
    void withHeaders(String[] hosts, boolean allowed, String[] headers) {
        if (hosts != null) {
            for (String host : hosts) {
                if (host == null || host.trim().equals("")) {
                    continue;
                }
                hostFilter.put(host, allowed);
            }
        }
        // A null list stored for a host means any header passes for it in passFilter.
        List<String> headerFilter = null;
        if (headers != null) {
            headerFilter = new ArrayList<>();
            Collections.addAll(headerFilter, headers);
        }
        if (isWithHeader()) {
            if (hosts == null) {
                headerFilterForAllHost = headerFilter;
            }
            else {
                for (String host : hosts) {
                    headerFilterForHost.put(host, headerFilter);
                }
            }
        } else {
            if (allowed && hosts != null) {
                for (String host : hosts) {
                    headerFilterForHost.put(host, headerFilter);
                }
            }
        }
    }

    private boolean passHostFilter(String host) {
        // A host that was never registered fails, as does one registered with allowed set to
        // false.
        return hostFilter.containsKey(host) && hostFilter.get(host);
    }

    /**
     * Rejects a null header or a URL with no parsable host.
     */
    public boolean passFilter(String url, String header) {
        if (header == null) {
            return false;
        }
        String host = DnsUtils.getHost(url);
        if (host == null) {
            return false;
        }
        // In this mode hostFilter is not consulted at all; only the header tables decide.
        if (isWithHeader()) {
            boolean pass = false;
            // A per-host entry takes precedence over the all-host list. An empty per-host list
            // rejects every header, while a null or empty all-host list accepts every header.
            if (headerFilterForHost.containsKey(host)) {
                if (headerFilterForHost.get(host) == null || headerFilterForHost.get(host).contains(header)) {
                    pass = true;
                }
            } else if (headerFilterForAllHost == null || headerFilterForAllHost.size() == 0 || headerFilterForAllHost.contains(header)) {
                pass = true;
            }
            return pass;
        }
        else {
            // The host must be explicitly allowed, and if it has a header list, the header must be
            // in it.
            return passHostFilter(host) && (headerFilterForHost.get(host) == null || headerFilterForHost.get(host).contains(header));
        }
    }

    public long getLocationMinTime() {
        return DEFAULT_LOCATION_MIN_TIME;
    }

    public long getLocationMinDistance() {
        return DEFAULT_LOCATION_MIN_DISTANCE;
    }

    /**
     * Pairs the remote timestamp with a monotonic nanoTime reading, so later reads can add elapsed
     * time that is unaffected by wall-clock changes.
     */
    public void setRemoteTime(long remoteTime) {
        mRemoteTime = remoteTime;
        syncTime = System.nanoTime();
    }

    // Remote time advanced by the monotonic time elapsed since it was set
    public long getCurrentTime() {
        // For example, if setRemoteTime(1,000,000) was called 2,500,000,000 ns ago, this returns
        // 1,000,000 + 2,500 = 1,002,500. A remote time of 0 or less is treated as unset.
        if (syncTime > 0 && mRemoteTime > 0) {
            return mRemoteTime + (System.nanoTime() - syncTime) / 1000000;
        } else {
            return System.currentTimeMillis();
        }
    }

    void setSamplingRates(Map<String, Integer> percentMap, int defaultPercent) {
        // The map is stored by reference, so later changes by the caller affect getSamplingRate.
        this.percentMap = percentMap;
        this.defaultPercent = defaultPercent;
    }

    public int getSamplingRate(String product) {
        // With percentMap {"a": 10} and defaultPercent 100, "a" gives 10 and "b" gives 100. A null
        // map always gives the default, which is 100 unless setSamplingRates changed it.
        return percentMap != null && percentMap.containsKey(product) ? percentMap.get(product) : defaultPercent;
    }
    void setUserHttpClient(UserHttpClient mUserHttpClient) {
        this.mUserHttpClient = mUserHttpClient;
    }

    public UserHttpClient getUserHttpClient() {
        return mUserHttpClient;
    }

    public void setLocationEnable(boolean locationEnable) {
        this.locationEnable = locationEnable;
    }

    public boolean isLocationEnable() {
        return locationEnable;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
