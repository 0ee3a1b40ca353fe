/*
 * Routes HTTP calls made through URL.openConnection and Apache HttpClient execute through the
 * agent so each call is traced with HttpTracer. When the agent's configured DNS returns addresses
 * for the host, the request is also aimed at those addresses directly, with the original name sent
 * in the Host header. For HttpClient, each execute variant first installs the agent's redirect
 * handler and interceptors. It then builds one rewritten request per address and tries them in
 * list order, dropping an address on SocketException or ConnectTimeoutException. It falls back to
 * the unchanged request when no rewrite was built or every address failed. Lookup time is kept per
 * thread in dnsTime, so the lookup must run on the same thread before the tracing step that reads
 * it; when the agent is not started, every entry point calls the library directly.
 */
package com.netease.mam.agent.android.instrumentation;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.MamAgent;
import com.netease.mam.agent.http.HttpURLConnectionExtension;
import com.netease.mam.agent.http.HttpsHostnameVerifier;
import com.netease.mam.agent.http.HttpsURLConnectionExtension;
import com.netease.mam.agent.http.apache.ApmRedirectHandlerWrapper;
import com.netease.mam.agent.http.apache.ApmRequestInterceptor;
import com.netease.mam.agent.http.apache.ApmResponseInterceptor;
import com.netease.mam.agent.http.apache.HttpClientHostnameVerifier;
import com.netease.mam.agent.http.apache.HttpRequestEntityImpl;
import com.netease.mam.agent.http.apache.HttpResponseEntityImpl;
import com.netease.mam.agent.http.apache.ResponseHandlerImpl;
import com.netease.mam.agent.tracer.HttpTracer;
import com.netease.mam.agent.util.DnsUtils;
import com.netease.mam.agent.util.ReportKeys;
import com.netease.mam.agent.util.TimeUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.RequestLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * Static holder of replacement call sites; its only state of its own is the dnsTime thread-local,
 * plus the hostname verifier it installs on the shared default SSLSocketFactory.
 */
public final class HttpInstrumentation {

    /**
     * Milliseconds spent in the last DNS lookup on the current thread. It is written by
     * openConnection and httpDnsAndWrapRequest and read by the getRequestInfo variants that take
     * an address list. Being thread-local, concurrent requests on other threads cannot overwrite
     * it between the lookup and the read.
     */
    private static ThreadLocal<Long> dnsTime = new ThreadLocal<>();

    /**
     * Opens the normal connection, then for each looked-up address opens a further connection to
     * the same URL with the host replaced by that address. It returns an extension object holding
     * the normal connection, the alternates and the lookup time. With no DNS configured or a null
     * lookup result, the alternate list is empty but the extension is still returned.
     */
    @ReplaceCallSite
    public static URLConnection openConnection(URL url) throws IOException {
        // With the agent stopped no lookup happens and the plain connection is returned unwrapped.
        if (!AgentConfig.isStarted()) {
            return url.openConnection();
        }
        // The connection to the original URL is opened before any lookup, so the extension always
        // holds it even when no rewritten URL can be built.
        URLConnection connection = url.openConnection();
        String domain = url.getHost();
        List<String> ips = null;
        long dnsStartTime = TimeUtil.currentMillis();
        // A lookup runs only when an agent instance exists and has a DNS set; otherwise ips stays
        // null and the loops below add nothing.
        if (MamAgent.get() != null && MamAgent.get().getConfig().getDns() != null) {
            ips = MamAgent.get().getConfig().getDns().lookup(domain);
        }
        // Stored even when no lookup ran, in which case it is just the gap between two clock
        // reads.
        dnsTime.set(TimeUtil.currentMillis() - dnsStartTime);
        // HttpsURLConnection extends HttpURLConnection, so the https test has to come first or
        // secure connections would take the plain branch.
        if (connection instanceof HttpsURLConnection) {
            List<HttpsURLConnection> extensions = new ArrayList<>();
            if (ips != null) {
                for (String ip : ips) {
                    // httpDns gives null when the URL host is already an IP literal or the
                    // rewritten URL is malformed; such addresses are skipped.
                    URL httpDnsUrl = httpDns(url, ip);
                    if (httpDnsUrl != null) {
                        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpDnsUrl.openConnection();
                        // The URL now names an IP, so the original host name travels in the Host
                        // header for the server to route on.
                        httpsURLConnection.setRequestProperty("Host", url.getHost());
                        // Wraps the connection's current verifier in HttpsHostnameVerifier and
                        // registers the original host with it, since the certificate is presented
                        // for the name, not for the IP in the URL.
                        httpsURLConnection.setHostnameVerifier(new HttpsHostnameVerifier(httpsURLConnection.getHostnameVerifier()));
                        ((HttpsHostnameVerifier) httpsURLConnection.getHostnameVerifier()).addHost(url.getHost());
                        extensions.add(httpsURLConnection);
                    }
                }
            }
            // dnsTime is read straight back on the same thread, so it holds the value set a few
            // lines above.
            return new HttpsURLConnectionExtension((HttpsURLConnection) connection, extensions, dnsTime.get());
        } else if (connection instanceof HttpURLConnection) {
            List<HttpURLConnection> extensions = new ArrayList<>();
            if (ips != null) {
                for (String ip : ips) {
                    URL httpDnsUrl = httpDns(url, ip);
                    if (httpDnsUrl != null) {
                        HttpURLConnection httpURLConnection = (HttpURLConnection) httpDnsUrl.openConnection();
                        httpURLConnection.setRequestProperty("Host", url.getHost());
                        extensions.add(httpURLConnection);
                    }
                }
            }
            // Same result shape as the https branch; plain connections get no verifier handling.
            return new HttpURLConnectionExtension((HttpURLConnection) connection, extensions, dnsTime.get());
        }
        // Connections that are not HTTP, such as file or jar URLs, come back exactly as opened.
        return connection;
    }

    /**
     * Same flow as the single-argument version. The proxy is applied to the original-URL
     * connection, while the alternate connections are opened with the no-argument openConnection.
     */
    @ReplaceCallSite
    public static URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        if (!AgentConfig.isStarted()) {
            return url.openConnection(proxy);
        }
        URLConnection connection = url.openConnection(proxy);
        String domain = url.getHost();
        List<String> ips = null;
        long dnsStartTime = TimeUtil.currentMillis();
        if (MamAgent.get() != null && MamAgent.get().getConfig().getDns() != null) {
            ips = MamAgent.get().getConfig().getDns().lookup(domain);
        }
        dnsTime.set(TimeUtil.currentMillis() - dnsStartTime);
        if (connection instanceof HttpsURLConnection) {
            List<HttpsURLConnection> extensions = new ArrayList<>();
            if (ips != null) {
                for (String ip : ips) {
                    URL httpDnsUrl = httpDns(url, ip);
                    if (httpDnsUrl != null) {
                        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpDnsUrl.openConnection();
                        httpsURLConnection.setRequestProperty("Host", url.getHost());
                        httpsURLConnection.setHostnameVerifier(new HttpsHostnameVerifier(httpsURLConnection.getHostnameVerifier()));
                        ((HttpsHostnameVerifier) httpsURLConnection.getHostnameVerifier()).addHost(url.getHost());
                        extensions.add(httpsURLConnection);
                    }
                }
            }
            return new HttpsURLConnectionExtension((HttpsURLConnection) connection, extensions, dnsTime.get());
        } else if (connection instanceof HttpURLConnection) {
            List<HttpURLConnection> extensions = new ArrayList<>();
            if (ips != null) {
                for (String ip : ips) {
                    URL httpDnsUrl = httpDns(url, ip);
                    if (httpDnsUrl != null) {
                        HttpURLConnection httpURLConnection = (HttpURLConnection) httpDnsUrl.openConnection();
                        httpURLConnection.setRequestProperty("Host", url.getHost());
                        extensions.add(httpURLConnection);
                    }
                }
            }
            return new HttpURLConnectionExtension((HttpURLConnection) connection, extensions, dnsTime.get());
        }
        return connection;
    }

    @SneakyThrows
    @ReplaceCallSite
    public static HttpResponse execute(HttpClient client, HttpUriRequest request) {
        if (!AgentConfig.isStarted()) {
            return client.execute(request);
        }
        // Runs on every call; the instanceof checks inside keep the handler and interceptors from
        // being added twice to the same client.
        setApmRedirectHandlerWrapper (client);
        // Filled by httpDnsAndWrapRequest with every looked-up address, including any whose
        // request could not be built, and later reported to the tracer as the full address list.
        List<String> ips = new ArrayList<>();
        List<RequestWrapper> requestWrappers = httpDnsAndWrapRequest(client, request, ips);
        // A null list means no rewrite applies; an empty one means every address failed to build.
        // Either way control goes straight to the fallback below.
        while (requestWrappers != null && requestWrappers.size() > 0) {
            try {
                // Always takes the head of the list, because a failed address is removed before
                // the next pass.
                HttpUriRequest httpDnsRequest = getRequestInfo(requestWrappers.get(0), request, ips);
                HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, httpDnsRequest));
                return getResponseInfo(client.execute(httpDnsRequest));
            } catch (SocketException e) {
                requestWrappers.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (ConnectTimeoutException e) {
                requestWrappers.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (IOException e) {
                HttpTracer.recordException(e);
                throw e;
            }
        }
        // Reached with no usable rewritten request; the caller's request object is sent as given.
        try {
            HttpUriRequest unwrappedRequest = getRequestInfo(request);
            HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, unwrappedRequest));
            return getResponseInfo(client.execute(unwrappedRequest));
        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }

    /**
     * Same retry-then-fallback flow as the two-argument execute, passing the caller's context to
     * every attempt.
     */
    @SneakyThrows
    @ReplaceCallSite
    public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context) {
        if (!AgentConfig.isStarted()) {
            return client.execute(request, context);
        }
        setApmRedirectHandlerWrapper (client);
        List<String> ips = new ArrayList<>();
        List<RequestWrapper> requestWrappers = httpDnsAndWrapRequest(client, request, ips);
        while (requestWrappers != null && requestWrappers.size() > 0) {
            try {
                HttpUriRequest httpDnsRequest = getRequestInfo(requestWrappers.get(0), request, ips);
                HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, httpDnsRequest));
                return getResponseInfo(client.execute(httpDnsRequest, context));
            } catch (SocketException e) {
                requestWrappers.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (ConnectTimeoutException e) {
                requestWrappers.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (IOException e) {
                HttpTracer.recordException(e);
                throw e;
            }
        }
        try {
            HttpUriRequest unwrappedRequest = getRequestInfo(request);
            HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, unwrappedRequest));
            return getResponseInfo(client.execute(unwrappedRequest, context));
        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }

    /**
     * Variant with an explicit target host. Each attempt uses an HttpModel whose HttpHost names
     * the address, keeping the original port and scheme. The URL used for the lookup is assembled
     * by getUrl from the host and the request line.
     */
    @SneakyThrows
    @ReplaceCallSite
    public static HttpResponse execute(HttpClient client, HttpHost httpHost, HttpRequest request) {
        if (!AgentConfig.isStarted()) {
            return client.execute(httpHost, request);
        }
        setApmRedirectHandlerWrapper (client);
        List<String> ips = new ArrayList<>();
        List<HttpModel> httpRequestList = httpDnsAndWrapRequest(client, httpHost, request, ips);
        while (httpRequestList != null && httpRequestList.size() > 0) {
            try {
                HttpRequest httpDnsRequest = getRequestInfo(httpRequestList.get(0), ips);
                HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, httpDnsRequest));
                // The target comes from the model, not from httpHost, so the connection goes to
                // the address while the wrapper's Host header keeps the name.
                return getResponseInfo(client.execute(httpRequestList.get(0).getHttpHost(), httpDnsRequest));
            } catch (SocketException e) {
                httpRequestList.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (ConnectTimeoutException e) {
                httpRequestList.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (IOException e) {
                HttpTracer.recordException(e);
                throw e;
            }
        }
        try {
            // Fallback uses the caller's host and request unchanged.
            HttpRequest unwrappedRequest = getRequestInfo(httpHost, request);
            HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, unwrappedRequest));
            return getResponseInfo(client.execute(httpHost, unwrappedRequest));
        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }

    /**
     * Same as the three-argument host variant, passing the caller's context to every attempt.
     */
    @SneakyThrows
    @ReplaceCallSite
    public static HttpResponse execute(HttpClient client, HttpHost httpHost, HttpRequest request, HttpContext context) {
        if (!AgentConfig.isStarted()) {
            return client.execute(httpHost, request, context);
        }
        setApmRedirectHandlerWrapper (client);
        List<String> ips = new ArrayList<>();
        List<HttpModel> httpRequestList = httpDnsAndWrapRequest(client, httpHost, request, ips);
        while (httpRequestList != null && httpRequestList.size() > 0) {
            try {
                HttpRequest httpDnsRequest = getRequestInfo(httpRequestList.get(0), ips);
                HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, httpDnsRequest));
                return getResponseInfo(client.execute(httpRequestList.get(0).getHttpHost(), httpDnsRequest, context));
            } catch (SocketException e) {
                httpRequestList.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (ConnectTimeoutException e) {
                httpRequestList.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (IOException e) {
                HttpTracer.recordException(e);
                throw e;
            }
        }
        try {
            HttpRequest unwrappedRequest = getRequestInfo(httpHost, request);
            HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, unwrappedRequest));
            return getResponseInfo(client.execute(httpHost, unwrappedRequest, context));
        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }

    /**
     * Response-handler variant. The handler is wrapped by ResponseHandlerImpl instead of passing
     * the response through getResponseInfo, because the library consumes the response inside
     * execute and only the handler's result comes back.
     */
    @SneakyThrows
    @ReplaceCallSite
    public static <T> T execute(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> responseHandler) {
        if (!AgentConfig.isStarted()) {
            return client.execute(request, responseHandler);
        }
        setApmRedirectHandlerWrapper (client);
        List<String> ips = new ArrayList<>();
        List<RequestWrapper> requestWrappers = httpDnsAndWrapRequest(client, request, ips);
        while (requestWrappers != null && requestWrappers.size() > 0) {
            try {
                HttpUriRequest httpDnsRequest = getRequestInfo(requestWrappers.get(0), request, ips);
                HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, httpDnsRequest));
                // A SocketException or ConnectTimeoutException thrown while the handler runs is
                // caught below like a connect failure, so the next address is tried.
                return client.execute(httpDnsRequest, wrapHandler(responseHandler));
            } catch (SocketException e) {
                requestWrappers.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (ConnectTimeoutException e) {
                requestWrappers.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (IOException e) {
                HttpTracer.recordException(e);
                throw e;
            }
        }
        try {
            HttpUriRequest unwrappedRequest = getRequestInfo(request);
            HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, unwrappedRequest));
            return client.execute(unwrappedRequest, wrapHandler(responseHandler));
        } catch (ClientProtocolException e) {
            HttpTracer.recordException(e);
            throw e;
        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }

    /**
     * Same as the handler variant without context, passing the caller's context to every attempt.
     */
    @SneakyThrows
    @ReplaceCallSite
    public static <T> T execute(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) {
        if (!AgentConfig.isStarted()) {
            return client.execute(request, responseHandler, context);
        }
        setApmRedirectHandlerWrapper (client);
        List<String> ips = new ArrayList<>();
        List<RequestWrapper> requestWrappers = httpDnsAndWrapRequest(client, request, ips);
        while (requestWrappers != null && requestWrappers.size() > 0) {
            try {
                HttpUriRequest httpDnsRequest = getRequestInfo(requestWrappers.get(0), request, ips);
                HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, httpDnsRequest));
                return client.execute(httpDnsRequest, wrapHandler(responseHandler), context);
            } catch (SocketException e) {
                requestWrappers.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (ConnectTimeoutException e) {
                requestWrappers.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (IOException e) {
                HttpTracer.recordException(e);
                throw e;
            }
        }
        try {
            HttpUriRequest unwrappedRequest = getRequestInfo(request);
            HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, unwrappedRequest));
            return client.execute(unwrappedRequest, wrapHandler(responseHandler), context);
        } catch (ClientProtocolException e) {
            HttpTracer.recordException(e);
            throw e;
        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }

    /**
     * Handler variant with an explicit target host, combining the HttpModel attempts with the
     * wrapped handler.
     */
    @SneakyThrows
    @ReplaceCallSite
    public static <T> T execute(HttpClient client, HttpHost httpHost, HttpRequest request, ResponseHandler<? extends T> responseHandler) {
        if (!AgentConfig.isStarted()) {
            return client.execute(httpHost, request, responseHandler);
        }
        setApmRedirectHandlerWrapper (client);
        List<String> ips = new ArrayList<>();
        List<HttpModel> httpRequestList = httpDnsAndWrapRequest(client, httpHost, request, ips);
        while (httpRequestList != null && httpRequestList.size() > 0) {
            try {
                HttpRequest httpDnsRequest = getRequestInfo(httpRequestList.get(0), ips);
                HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, httpDnsRequest));
                return client.execute(httpRequestList.get(0).getHttpHost(), httpDnsRequest, wrapHandler(responseHandler));
            } catch (SocketException e) {
                httpRequestList.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (ConnectTimeoutException e) {
                httpRequestList.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (IOException e) {
                HttpTracer.recordException(e);
                throw e;
            }
        }
        try {
            HttpRequest unwrappedRequest = getRequestInfo(httpHost, request);
            HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, unwrappedRequest));
            return client.execute(httpHost, unwrappedRequest, wrapHandler(responseHandler));
        } catch (ClientProtocolException e) {
            HttpTracer.recordException(e);
            throw e;
        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }

    /**
     * Same as the host-and-handler variant, passing the caller's context to every attempt.
     */
    @SneakyThrows
    @ReplaceCallSite
    public static <T> T execute(HttpClient client, HttpHost httpHost, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) {
        if (!AgentConfig.isStarted()) {
            return client.execute(httpHost, request, responseHandler, context);
        }
        setApmRedirectHandlerWrapper (client);
        List<String> ips = new ArrayList<>();
        List<HttpModel> httpRequestList = httpDnsAndWrapRequest(client, httpHost, request, ips);
        while (httpRequestList != null && httpRequestList.size() > 0) {
            try {
                HttpRequest httpDnsRequest = getRequestInfo(httpRequestList.get(0), ips);
                HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, httpDnsRequest));
                return client.execute(httpRequestList.get(0).getHttpHost(), httpDnsRequest, wrapHandler(responseHandler), context);
            } catch (SocketException e) {
                httpRequestList.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (ConnectTimeoutException e) {
                httpRequestList.remove(0);
                HttpTracer.recordException(e);
                continue;
            } catch (IOException e) {
                HttpTracer.recordException(e);
                throw e;
            }
        }
        try {
            HttpRequest unwrappedRequest = getRequestInfo(httpHost, request);
            HttpTracer.setUseClientOrSystemProxy(checkUseProxy(client, unwrappedRequest));
            return client.execute(httpHost, unwrappedRequest, wrapHandler(responseHandler), context);
        } catch (ClientProtocolException e) {
            HttpTracer.recordException(e);
            throw e;
        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }

    /**
     * Acts only on AbstractHttpClient; other HttpClient implementations are left untouched and are
     * traced only by the code in this class. A null redirect handler is not wrapped. An already
     * wrapped one is left as is, so repeated calls do not nest wrappers.
     */
    private static void setApmRedirectHandlerWrapper (HttpClient client) {
        if (client instanceof AbstractHttpClient) {
            AbstractHttpClient abstractHttpClient = (AbstractHttpClient) client;
            RedirectHandler redirectHandler = abstractHttpClient.getRedirectHandler();
            if (redirectHandler != null && !(redirectHandler instanceof ApmRedirectHandlerWrapper)) {
                abstractHttpClient.setRedirectHandler(new ApmRedirectHandlerWrapper (redirectHandler));
            }
            boolean isExtendRequestInterceptor = false;
            int requestInterceptorCount = abstractHttpClient.getRequestInterceptorCount();
            // Linear scan of the client's request interceptors, so only one ApmRequestInterceptor
            // is ever added to a given client.
            for (int i = 0; i < requestInterceptorCount; i ++) {
                if (abstractHttpClient.getRequestInterceptor(i) instanceof ApmRequestInterceptor) {
                    isExtendRequestInterceptor = true;
                    break;
                }
            }
            if (!isExtendRequestInterceptor) {
                abstractHttpClient.addRequestInterceptor(new ApmRequestInterceptor());
            }
            boolean isExtendResponseInterceptor = false;
            int responseInterceptorCount = abstractHttpClient.getResponseInterceptorCount();
            for (int i = 0; i < responseInterceptorCount; i ++) {
                if (abstractHttpClient.getResponseInterceptor(i) instanceof ApmResponseInterceptor) {
                    isExtendResponseInterceptor = true;
                    break;
                }
            }
            if (!isExtendResponseInterceptor) {
                // Inserted at index 0 rather than appended, so it runs before the interceptors
                // already on the client.
                abstractHttpClient.addResponseInterceptor(new ApmResponseInterceptor(), 0);
            }
        }
    }

    /**
     * Used for the fallback path. startTransaction, keyed by the request's hashCode, decides
     * whether this call is traced. Only when it returns true are the URL and headers recorded and
     * the body wrapped; the request is returned either way.
     */
    private static HttpUriRequest getRequestInfo(HttpUriRequest request) {
        if (HttpTracer.startTransaction(request.hashCode(), ReportKeys.APACHE)) {
            HttpTracer.setUrl(request.getURI().toString());
            for (Header header:request.getAllHeaders()) {
                HttpTracer.addRequestHeader(header.getName(), header.getValue());
            }
            wrapRequestEntity(request);
        }
        return request;
    }

    /**
     * The first argument is the rewritten wrapper. The URL recorded is the caller's original one,
     * while the server host comes from the wrapper's URI and so is the IP. It also records the
     * multi-address flag, this thread's lookup time and every looked-up address.
     */
    private static HttpUriRequest getRequestInfo(HttpUriRequest unwrappedRequest, HttpUriRequest request, List<String> ips) {
        if (HttpTracer.startTransaction(unwrappedRequest.hashCode(), ReportKeys.APACHE)) {
            HttpTracer.setUrl(request.getURI().toString());
            HttpTracer.setServerHost(unwrappedRequest.getURI().getHost());
            HttpTracer.setMultiIp(true);
            HttpTracer.setDnsTime(dnsTime.get());
            for (String ip : ips) {
                HttpTracer.addIp(ip);
            }
            for (Header header:unwrappedRequest.getAllHeaders()) {
                HttpTracer.addRequestHeader(header.getName(), header.getValue());
            }
            wrapRequestEntity(unwrappedRequest);
        }
        return unwrappedRequest;
    }

    /**
     * getUrl can return null, for example for a relative path with no host; the URL is then not
     * set, but headers and body are still handled.
     */
    private static HttpRequest getRequestInfo(HttpHost httpHost, HttpRequest httpRequest) {
        if (HttpTracer.startTransaction(httpRequest.hashCode(), ReportKeys.APACHE)) {
            String url = getUrl(httpHost, httpRequest);
            if (url != null) {
                HttpTracer.setUrl(url);
            }
            for (Header header:httpRequest.getAllHeaders()) {
                HttpTracer.addRequestHeader(header.getName(), header.getValue());
            }
            wrapRequestEntity(httpRequest);
        }
        return httpRequest;
    }

    /**
     * The URL in the model is the original one, built before the host was swapped, so the trace
     * shows the domain while the server host shows the address tried.
     */
    private static HttpRequest getRequestInfo(HttpModel httpModel, List<String> ips) {
        HttpRequest unwrappedRequest = httpModel.getHttpRequest();
        if (HttpTracer.startTransaction(unwrappedRequest.hashCode(), ReportKeys.APACHE)) {
            HttpTracer.setUrl(httpModel.getUrl());
            HttpTracer.setServerHost(httpModel.getIp());
            HttpTracer.setMultiIp(true);
            HttpTracer.setDnsTime(dnsTime.get());
            for (String ip : ips) {
                HttpTracer.addIp(ip);
            }
            for (Header header:unwrappedRequest.getAllHeaders()) {
                HttpTracer.addRequestHeader(header.getName(), header.getValue());
            }
            wrapRequestEntity(unwrappedRequest);
        }
        return unwrappedRequest;
    }

    /**
     * Records arrival, status code and all response headers. When a Content-Length header exists,
     * its first value is added as received bytes and the transaction is finished right away. A
     * non-numeric value still finishes it, with no bytes added.
     */
    public static HttpResponse getResponseInfo(HttpResponse response) {
        HttpTracer.markResponseReceived();
        HttpTracer.setStatusCode(response.getStatusLine().getStatusCode());
        for (Header header:response.getAllHeaders()) {
            HttpTracer.addResponseHeader(header.getName(), header.getValue());
        }
        Header[] headers = response.getHeaders("Content-Length");
        if (headers != null && headers.length > 0) {
            try {
                HttpTracer.addReceivedBytes(Long.parseLong(headers[0].getValue()));
                HttpTracer.finishTransactionWithError();
            } catch (NumberFormatException e) {
                HttpTracer.finishTransactionWithError();
            }
        } else if (response.getEntity() != null) {
            response.setEntity(new HttpResponseEntityImpl(response.getEntity()));
        }
        return response;
    }

    /**
     * Replaces the body of an entity-enclosing request with an HttpRequestEntityImpl around it, in
     * place. Requests without a body, or with a null entity, are left unchanged.
     */
    private static void wrapRequestEntity(HttpRequest request) {
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
            if (entityRequest.getEntity() != null) {
                entityRequest.setEntity(new HttpRequestEntityImpl(entityRequest.getEntity()));
            }
        }
    }

    private static <T> ResponseHandler<? extends T> wrapHandler(ResponseHandler<? extends T> handler) {
        return ResponseHandlerImpl.wrap(handler);
    }

    private static String getUrl(HttpHost httpHost, HttpRequest request) {
        String url = null;
        RequestLine line = request.getRequestLine();
        if (line != null) {
            String uri = line.getUri();
            boolean absoluteUrl = false;
            if (uri != null && uri.length() >= 10 && uri.substring(0, 10).contains("://")) {
                absoluteUrl = true;
            }
            if (!absoluteUrl && uri != null && httpHost != null) {
                String host = httpHost.toURI();
                boolean hostEnd = host.endsWith("/");
                boolean uriStart = uri.startsWith("/");
                // Adds a slash only when neither side supplies one; when both do, the result keeps
                // the double slash.
                if (!hostEnd && !uriStart) {
                    host += "/";
                }
                url = host + uri;
            } else if (absoluteUrl){
                url = uri;
            }
        }
        return url;
    }

    /**
     * Picks the wrapper type so a request with a body keeps its entity; the RequestWrapper
     * constructors can throw ProtocolException, which the callers treat as a skipped address.
     */
    private static RequestWrapper wrapRequest(HttpRequest request) throws ProtocolException {
        if (request instanceof HttpEntityEnclosingRequest) {
            return new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request);
        } else {
            return new RequestWrapper(request);
        }
    }

    private static List<RequestWrapper> httpDnsAndWrapRequest(HttpClient client, HttpUriRequest request, List<String> ips) {
        if (MamAgent.get() == null || MamAgent.get().getConfig().getDns() == null) {
            return null;
        }
        if (client == null || request == null || request.getURI() == null) {
            return null;
        }
        String domain = request.getURI().getHost();
        if (domain == null || DnsUtils.isIp(domain)) {
            return null;
        }
        long dnsStartTime = TimeUtil.currentMillis();
        List<String> list = MamAgent.get().getConfig().getDns().lookup(domain);
        dnsTime.set(TimeUtil.currentMillis() - dnsStartTime);
        // Returning null here, rather than an empty list, sends execute straight to the unchanged
        // request.
        if (list == null || list.size() == 0) {
            return null;
        }
        List<RequestWrapper> requestWrappers = new ArrayList<RequestWrapper>(list.size());
        String url = request.getURI().toString();
        for (String ip : list) {
            try {
                // Added before the wrapper is built, so an address whose wrapper fails below is
                // still reported in the address list.
                ips.add(ip);
                // replaceFirst works on the whole URL string and replaces the first match of the
                // domain, which is the authority part for a URL that has one.
                String newUrl = url.replaceFirst(domain, ip);
                RequestWrapper wrapper = wrapRequest(request);
                // Headers are copied before Host is set, so any Host header carried over from the
                // original is replaced by the domain.
                wrapper.setHeaders(request.getAllHeaders());
                wrapper.setURI(new URI(newUrl));
                wrapper.setHeader("Host", domain);
                String scheme = request.getURI().getScheme();
                if (scheme != null && scheme.equals("https")) {
                    // getSocketFactory() returns the shared default factory, so the verifier
                    // wrapper is installed once for all clients using it. addHost runs on every
                    // https request, for the address that the request goes to.
                    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                    if (!(sslSocketFactory.getHostnameVerifier() instanceof HttpClientHostnameVerifier)) {
                        sslSocketFactory.setHostnameVerifier(new HttpClientHostnameVerifier(sslSocketFactory.getHostnameVerifier()));
                    }
                    ((HttpClientHostnameVerifier) sslSocketFactory.getHostnameVerifier()).addHost(ip, domain);
                }
                // Only wrappers that built without exception are added, so the result can be
                // shorter than the address list or even empty.
                requestWrappers.add(wrapper);
            } catch (ProtocolException e) {
                // skip this address
            } catch (URISyntaxException e) {
                // skip this address
            }
        }
        return requestWrappers;
    }

    /**
     * Host-and-request form of the builder. The URL comes from getUrl and is parsed with
     * java.net.URL to get the domain and protocol, and any failure while building one address
     * skips only that address. Each model holds the rewritten HttpHost, null when no host was
     * given; the wrapper; the original URL; and the address.
     */
    private static List<HttpModel> httpDnsAndWrapRequest(HttpClient client, HttpHost httpHost, HttpRequest request, List<String> ips) {
        if (MamAgent.get() == null || MamAgent.get().getConfig().getDns() == null) {
            return null;
        }
        if (client == null || request == null) {
            return null;
        }
        String url = getUrl(httpHost, request);
        if (url == null) {
            return null;
        }
        URL httpUrl;
        try {
            httpUrl = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
        String domain = httpUrl.getHost();
        if (domain == null || DnsUtils.isIp(domain)) {
            return null;
        }
        long dnsStartTime = TimeUtil.currentMillis();
        List<String> list = MamAgent.get().getConfig().getDns().lookup(domain);
        dnsTime.set(TimeUtil.currentMillis() - dnsStartTime);
        if (list == null || list.size() == 0) {
            return null;
        }
        List<HttpModel> httpRequestList = new ArrayList<HttpModel>(list.size());
        for (String ip : list) {
            try {
                ips.add(ip);
                HttpHost newHttpHost = null;
                if (httpHost != null) {
                    // Keeps the caller's port and scheme, so only the host name changes; a port of
                    // -1 stays -1.
                    newHttpHost = new HttpHost(ip, httpHost.getPort(), httpHost.getSchemeName());
                }
                String newUrl = url.replaceFirst(domain, ip);
                RequestWrapper wrapper = wrapRequest(request);
                wrapper.setHeaders(request.getAllHeaders());
                wrapper.setURI(new URI(newUrl));
                wrapper.setHeader("Host", domain);
                String protocol = httpUrl.getProtocol();
                if (protocol != null && protocol.equals("https")) {
                    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                    if (!(sslSocketFactory.getHostnameVerifier() instanceof HttpClientHostnameVerifier)) {
                        sslSocketFactory.setHostnameVerifier(new HttpClientHostnameVerifier(sslSocketFactory.getHostnameVerifier()));
                    }
                    ((HttpClientHostnameVerifier) sslSocketFactory.getHostnameVerifier()).addHost(ip, domain);
                }
                // The original URL, not newUrl, is stored so that tracing reports the domain.
                httpRequestList.add(new HttpModel(newHttpHost, wrapper, url, ip));
            } catch (Exception e) {
                // skip this address
            }
        }
        return httpRequestList;
    }

    static URL httpDns(URL url, String ip) {
        String domain = url.getHost();
        if (domain == null || DnsUtils.isIp(domain)) {
            return null;
        }
        if (ip == null) {
            return null;
        }
        String oldUrl = url.toString();
        String newUrl = oldUrl.replaceFirst(domain, ip);
        try {
            return new URL(newUrl);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Reports whether a proxy may be in use. It returns true when the request parameters, then the
     * client parameters, set DEFAULT_PROXY to something other than NO_HOST. It also returns true
     * when an AbstractHttpClient has a route planner whose class name is not exactly
     * ProxySelectorRoutePlanner, so a subclass of that planner counts as a proxy.
     */
    private static boolean checkUseProxy (HttpClient client, HttpRequest request) {
        HttpHost requestHttpHost = (HttpHost) request.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
        HttpHost clientHttpHost = (HttpHost) client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
        if (requestHttpHost != null && !ConnRouteParams.NO_HOST.equals(requestHttpHost)) {
            return true;
        }
        if (clientHttpHost != null && !ConnRouteParams.NO_HOST.equals(clientHttpHost)) {
            return true;
        }
        if (client instanceof AbstractHttpClient) {
            AbstractHttpClient abstractHttpClient = (AbstractHttpClient) client;
            HttpRoutePlanner httpRoutePlanner = abstractHttpClient.getRoutePlanner();
            if (httpRoutePlanner != null && !httpRoutePlanner.getClass().getName().equals("org.apache.http.impl.conn.ProxySelectorRoutePlanner")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-address record for the host-and-request execute variants. Its fields are set once in the
     * constructor and only read afterwards: the rewritten target host (null when the caller gave
     * none), the wrapped request, the original URL and the address.
     */
    static class HttpModel {
        private HttpHost host;
        private HttpRequest request;
        private String url;
        private String ip;

        HttpModel (HttpHost host, HttpRequest request, String url, String ip) {
            this.host = host;
            this.request = request;
            this.url = url;
            this.ip = ip;
        }

        HttpHost getHttpHost () {
            return host;
        }

        HttpRequest getHttpRequest () {
            return request;
        }

        String getUrl () {
            return url;
        }

        String getIp () {return ip;}
    }
}
