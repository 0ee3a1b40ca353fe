/*
 * Runs for each network hop of an OkHttp call and adds connection details to the current
 * HttpTracer transaction: the protocol version, the server IP taken from the socket, and whether
 * the route goes through an HTTP proxy. It then records the hop's request and response headers.
 * When a hop answers 301 or 302, it finishes the current transaction with that response's status
 * and size, then starts a new transaction (id 0) for the Location target. The next hop then
 * records into that new transaction. JNIEventBridge.mayAddIp is fed the socket IP so cached DNS
 * results can supply the transaction's IP list.
 */
package com.netease.mam.agent.http.okhttp3;

import com.netease.mam.agent.instrumentation.JNIEventBridge;
import com.netease.mam.agent.tracer.HttpTracer;
import com.netease.mam.agent.tracer.TransactionContext;
import com.netease.mam.agent.util.ReportKeys;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Okhttp3RedirectNetworkInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        try {
            // OkHttp gives a connection only to network interceptors, so this block records
            // nothing when the interceptor sits in the application chain.
            if (chain.connection() != null) {
                HttpTracer.setProtocolVersion(
                        getProtocolVersion(chain.connection().protocol()));

                // 获取真实ip
                if (chain.connection().socket() != null && !HttpTracer.hasServerIp()) {
                    InetAddress remoteAddress = chain.connection().socket().getInetAddress();
                    if (remoteAddress != null) {
                        String realIp = remoteAddress.getHostAddress();
                        HttpTracer.setServerIpAddress(realIp);
                        JNIEventBridge.mayAddIp(realIp);
                    }
                }
                // 根据连接路由判断是否使用了http代理
                if (chain.connection().route() != null) {
                    Proxy proxy = chain.connection().route().proxy();
                    // Only Proxy.Type.HTTP counts as a proxy; SOCKS and DIRECT routes record
                    // false.
                    HttpTracer.setUseProxy(proxy.type().equals(Proxy.Type.HTTP));
                }
            }
        } catch (Throwable ignored) {
        }

        //注册请求的header
        Headers headers = request.headers();
        if (headers != null) {
            for (String key : headers.names()) {
                HttpTracer.addRequestHeader(key, headers.get(key));
            }
        }

        Response response = chain.proceed(request);
        Headers responseHeaders = response.headers();
        if (responseHeaders != null) {
            for (String key : responseHeaders.names()) {
                HttpTracer.addResponseHeader(key, responseHeaders.get(key));
            }
        }

        int statusCode = response.code();
        // Only 301 and 302 split the trace; other 3xx codes leave the current transaction running.
        if (statusCode == HttpURLConnection.HTTP_MOVED_PERM
                || statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            boolean useProxy = initResponseInfo(response);

            // 针对跳转类型特殊处理
            HttpTracer.startTransaction(0, ReportKeys.OKHTTP3);
            //处理url
            // A relative Location is resolved against this hop's URL.
            String location = response.header("location");
            // HttpUrl.resolve handles both absolute and relative Location values; when it cannot
            // parse the value, the raw header string is recorded instead.
            HttpUrl url = location == null ? null : request.url().resolve(location);
            HttpTracer.setUrl(url == null ? location : url.toString());
            // 处理useProxy
            HttpTracer.setUseProxy(useProxy);
        }

        return response;
    }

    /**
     * Closes the transaction for a redirect hop and returns its proxy flag, so the caller can copy
     * that flag into the transaction it opens next.
     */
    private boolean initResponseInfo(Response response) {
        HttpTracer.markResponseReceived();
        // 处理状态码
        HttpTracer.setStatusCode(response.code());

        //处理contentLength
        ResponseBody body = response.body();
        if (body != null){
            // -1 means the length is unknown, so only a positive length is counted.
            long contentLength = body.contentLength();
            if (contentLength > 0){
                HttpTracer.addReceivedBytes(contentLength);
            }
        }

        boolean useProxy=false;
        if (TransactionContext.getCurrentBuilder()!=null){
            // The proxy flag is read before finishTransaction so it comes from the transaction
            // that is being closed.
            useProxy = TransactionContext.getCurrentBuilder().isHttpProxy();
        }
        HttpTracer.finishTransaction();
        return useProxy;
    }

    /**
     * Maps the negotiated protocol to its version string, falling back to the
     * protocol's own string form.
     */
    private String getProtocolVersion(Protocol protocol) {
        String version;
        // For example, HTTP_2 yields "2.0", while SPDY_3 and any other protocol fall back to
        // protocol.toString().
        switch (protocol) {
            case HTTP_1_0:
                version = "1.0";
                break;
            case HTTP_1_1:
                version = "1.1";
                break;
            case HTTP_2:
                version = "2.0";
                break;
            case SPDY_3:
                version = protocol.toString();
                break;
            default:
                version = protocol.toString();
                break;
        }
        return version;
    }
}
