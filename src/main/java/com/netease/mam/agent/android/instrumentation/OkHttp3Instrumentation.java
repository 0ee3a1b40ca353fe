/*
 * Replacement entry points for OkHttp3 call sites, marked with ReplaceCallSite, that pass straight
 * through to OkHttp until AgentConfig reports the agent as started. Once started, build and init
 * return a client whose DNS is wrapped by OkhttpDnsWraper, whose non-default proxy selector is
 * wrapped, and which carries the shared redirect network interceptor. newCall makes sure the
 * shared application interceptor is present before it creates the call. Both interceptors are
 * static singletons, so the contains checks find the same instances.
 */
package com.netease.mam.agent.android.instrumentation;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.http.OkhttpProxySelectorWraper;
import com.netease.mam.agent.http.okhttp3.Okhttp3Interceptor;
import com.netease.mam.agent.http.okhttp3.Okhttp3RedirectNetworkInterceptor;
import com.netease.mam.agent.http.okhttp3.OkhttpDnsWraper;

import java.net.Proxy;
import java.net.ProxySelector;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient.Builder;
import okhttp3.Request;

public class OkHttp3Instrumentation
{
    private static Okhttp3Interceptor sOkhttp3Interceptor = new Okhttp3Interceptor();
    private static Okhttp3RedirectNetworkInterceptor sOkhttp3RedirectInterceptor = new Okhttp3RedirectNetworkInterceptor();

    @ReplaceCallSite()
    public static Call newCall(OkHttpClient client, Request request)
    {
        if (!AgentConfig.isStarted())
            return client.newCall(request);

        // A client that lacks the interceptor is rebuilt for this call only; the caller's client
        // reference stays unchanged, so such a client goes through this rebuild on every call.
        if(!client.interceptors().contains(sOkhttp3Interceptor))
        {
            Builder builder = client.newBuilder();
            builder.addInterceptor(sOkhttp3Interceptor);

            Proxy proxy = client.proxy();
            // Only an explicit proxy other than NO_PROXY adds the napm-useproxy header; a null
            // proxy leaves the request as it is.
            if(proxy != null && !proxy.equals(Proxy.NO_PROXY))
            {
                request = request.newBuilder().addHeader("napm-useproxy", "true").build();
            }

            client = builder.build();
        }
        return client.newCall(request);
    }

    @ReplaceCallSite()
    public static OkHttpClient build(Builder builder)
    {
        if (!AgentConfig.isStarted())
            return builder.build();

        // The client is built once only to read its current DNS, proxy selector and interceptors;
        // the builder is then adjusted and built a second time for the returned client.
        OkHttpClient client = builder.build();

        // The instanceof check stops an already wrapped DNS from being wrapped again when the same
        // builder passes through here twice.
        if (!(client.dns() instanceof OkhttpDnsWraper))
            builder.dns(new OkhttpDnsWraper(client.dns()));

        ProxySelector proxySelector = client.proxySelector();
        // A null selector, the JVM default selector and an already wrapped selector are all left
        // as they are.
        if(proxySelector != null && !proxySelector.equals(ProxySelector.getDefault()) && !(proxySelector instanceof OkhttpProxySelectorWraper))
        {
            builder.proxySelector(new OkhttpProxySelectorWraper(proxySelector));
        }

        if(!client.networkInterceptors().contains(sOkhttp3RedirectInterceptor))
        {
            builder.addNetworkInterceptor(sOkhttp3RedirectInterceptor);
        }
        return builder.build();
    }

    @ReplaceCallSite()
    public static OkHttpClient init()
    {
        // No-argument client construction goes through build with a fresh builder, so it gets the
        // same wrapping.
        return build(new Builder());
    }
}
