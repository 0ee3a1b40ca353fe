/*
 * Wraps an OkHttp Dns resolver so that each lookup is timed and every address it resolves is added
 * to the current HttpTracer transaction. Results and exceptions from the wrapped resolver pass
 * through unchanged.
 */
package com.netease.mam.agent.http.okhttp3;

import com.netease.mam.agent.tracer.HttpTracer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public class OkhttpDnsWraper implements Dns {
    private Dns impl;

    public OkhttpDnsWraper(Dns impl) {
        this.impl = impl;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        // nanoTime is monotonic; the difference is divided by 1,000,000 to get milliseconds, so
        // 25,000,000 ns is recorded as 25.
        long startTime = System.nanoTime();
        try {
            List<InetAddress> inetAddresses = impl.lookup(host);
            long endTime = System.nanoTime();
            HttpTracer.setDnsTime((endTime - startTime) / 1000000);
            // A null or empty result records no IPs but still records the DNS time.
            if (inetAddresses != null && inetAddresses.size() > 0){
                for (InetAddress inetAddress : inetAddresses) {
                    HttpTracer.addIp(inetAddress.getHostAddress());
                }
            }

            return inetAddresses;
        }catch (UnknownHostException e){
            long endTime = System.nanoTime();
            // A failed lookup still records how long it took before the exception is rethrown.
            HttpTracer.setDnsTime((endTime - startTime) / 1000000);
            throw e;
        }
    }

}
