package com.netease.mam.agent.http;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Wrapper for the HostnameVerifier of an HttpsURLConnection that was opened on an IP: the
 * requested host is verified first, then each added host.
 */
public class HttpsHostnameVerifier implements HostnameVerifier {
    private HostnameVerifier impl;
    private Set<String> mHosts;

    public HttpsHostnameVerifier(HostnameVerifier verifier) {
        impl = verifier;
        mHosts = new HashSet<String>();
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        if (impl.verify(host, session)) {
            return true;
        }
        for (String domainName : mHosts) {
            if (impl.verify(domainName, session)) {
                return true;
            }
        }
        return false;
    }

    public void addHost(String host) {
        mHosts.add(host);
    }
}
