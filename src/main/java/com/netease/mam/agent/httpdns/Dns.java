package com.netease.mam.agent.httpdns;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface Dns {

    /**
     * Interface fields are implicitly public static final, so this one cached pool is shared by
     * every implementation.
     */
    ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Returns the IP addresses of {@code hostname}.
     */
    List<String> lookup(String hostname);

    /**
     * Returns the domains related of {@code ip}.
     */
    List<String> reverseLookup(String ip);

    /**
     * Called when a request is finished
     */
    void onRequestFinished(String requestInfo, String hostName, String ips, boolean isSuccessful, Exception e);
}
