/*
 * Replaces OkUrlFactory.open calls so that, once the agent is started, connections come back
 * wrapped for monitoring. It opens the requested URL and resolves its host through the agent's
 * configured DNS when one exists, timing that lookup. For http, and for https that opens as
 * HttpsURLConnection, it also opens one extra connection per resolved IP through
 * HttpInstrumentation.httpDns, each sending the original Host header. These alternates and the
 * lookup time go to HttpURLConnectionExtension or HttpsURLConnectionExtension; any other case
 * returns the plain connection.
 */
package com.netease.mam.agent.android.instrumentation;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.MamAgent;
import com.netease.mam.agent.http.HttpURLConnectionExtension;
import com.netease.mam.agent.http.HttpsHostnameVerifier;
import com.netease.mam.agent.http.HttpsURLConnectionExtension;
import com.netease.mam.agent.util.TimeUtil;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class OkUrlConnectionInstrument
{
    /**
     * Per-thread lookup duration in milliseconds; open sets it and reads it back on the same
     * thread, so other threads cannot overwrite it in between.
     */
    private static ThreadLocal<Long> dnsTime = new ThreadLocal<Long>();

    @ReplaceCallSite(scope = "com/squareup/okhttp/OkUrlFactory")
    public static HttpURLConnection open(OkUrlFactory factory, URL url)
    {
        if (!AgentConfig.isStarted())
            return factory.open(url);

        HttpURLConnection urlConnection = factory.open(url);
        String protocol = url.getProtocol();
        String host = url.getHost();
        List<String> ipAddr = null;
        long startTime = TimeUtil.currentMillis();

        // Without an agent instance or a configured DNS, ipAddr stays null and no alternate
        // connections are opened.
        if(MamAgent.get() != null && MamAgent.get().getConfig().getDns() != null)
            ipAddr = MamAgent.get().getConfig().getDns().lookup(host);

        // Elapsed time is recorded even when no lookup ran; for example, a start of 1000 and an
        // end of 1000 records 0.
        dnsTime.set(TimeUtil.currentMillis() - startTime);

        if(protocol.equals("http"))
        {
            List<HttpURLConnection> connections = new ArrayList<HttpURLConnection>();
            if(ipAddr != null)
            {
                for (String ip : ipAddr)
                {
                    HttpURLConnection con;
                    URL httpTempUrl = HttpInstrumentation.httpDns(url, ip);
                    // An IP for which httpDns yields null is skipped, so the list can hold fewer
                    // connections than there are addresses.
                    if (httpTempUrl != null)
                    {
                        con = factory.open(httpTempUrl);
                        // Sends the original host name as Host, whatever host the rewritten URL
                        // carries.
                        con.setRequestProperty("Host", url.getHost());
                        connections.add(con);
                    }
                }
            }
            return new HttpURLConnectionExtension(urlConnection, connections, dnsTime.get());
        }
        else if (protocol.equals("https") && urlConnection instanceof HttpsURLConnection)
        {
            // This branch also requires the opened connection to be an HttpsURLConnection;
            // otherwise control falls through to the plain return.
            List<HttpsURLConnection> connections = new ArrayList<HttpsURLConnection>();
            if(ipAddr != null)
            {
                for (String ip : ipAddr)
                {
                    URL httpTempUrl = HttpInstrumentation.httpDns(url, ip);
                    if (httpTempUrl != null)
                    {
                        HttpsURLConnection con = (HttpsURLConnection) factory.open(httpTempUrl);
                        con.setRequestProperty("Host", url.getHost());
                        // Each alternate connection's verifier is wrapped in HttpsHostnameVerifier
                        // around its previous verifier, and the original host name is then
                        // registered with it through addHost.
                        con.setHostnameVerifier(new HttpsHostnameVerifier(con.getHostnameVerifier()));
                        ((HttpsHostnameVerifier) con.getHostnameVerifier()).addHost(url.getHost());
                        connections.add(con);
                    }
                }
            }
            return new HttpsURLConnectionExtension((HttpsURLConnection) urlConnection, connections, dnsTime.get());
        }
        // Reached for protocols other than http and https, or for https that did not open as
        // HttpsURLConnection; the DNS result then goes unused.
        return urlConnection;
    }
}
