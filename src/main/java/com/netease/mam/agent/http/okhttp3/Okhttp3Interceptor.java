/*
 * Traces each OkHttp call from the application interceptor level as one HttpTracer transaction,
 * keyed by the request's hashCode. It removes the napm-useproxy marker header so it is not sent,
 * records the URL, request headers and body size, and wraps the body so the tracer learns when it
 * has been written. After chain.proceed it records the status, response headers and declared body
 * length, then closes the transaction before returning the response. Redirect hops inside the call
 * are split into their own transactions by Okhttp3RedirectNetworkInterceptor.
 */
package com.netease.mam.agent.http.okhttp3;

import com.netease.mam.agent.tracer.HttpTracer;
import com.netease.mam.agent.util.ReportKeys;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Okhttp3Interceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // Only the presence of the marker header counts; its value is never read.
        boolean useProxy = request.header("napm-useproxy") != null;
        if (useProxy) {
            // 可能有多个
            Headers headers = request.headers().newBuilder().removeAll("napm-useproxy").build();
            request = request.newBuilder().headers(headers).build();
        }

        String url = request.url().toString();
        try {
            // 开始记录请求
            HttpTracer.startTransaction(request.hashCode(),ReportKeys.OKHTTP3);

            // 处理url
            HttpTracer.setUrl(url);
            // 处理useProxy
            HttpTracer.setUseProxy(useProxy);

            // 处理客户端上送header
            Headers requestHeaders = request.headers();
            if (requestHeaders != null){
                // names() yields each header name once and get() returns only the last value for
                // that name, so a repeated header is recorded with a single value.
                for (String key : requestHeaders.names()) {
                    HttpTracer.addRequestHeader(key,requestHeaders.get(key));
                }
            }

            // 处理请求体: its length is the bytes sent, and the wrapper marks the end of the request
            RequestBody requestBody = request.body();
            if (requestBody != null) {
                // OkHttp reports -1 for an unknown length, so only a positive length is added as
                // sent bytes.
                long contentLength = requestBody.contentLength();
                if (contentLength > 0) {
                    HttpTracer.addSendBytes(contentLength);
                }
                // The request is rebuilt with the same method so that the body write goes through
                // the wrapper, which calls finishRequest once the bytes are written.
                request = request.newBuilder().method(request.method(), new RequestBodyExtension(requestBody)).build();
            }

            // Request headers are recorded before proceeding. An IOException from the chain is
            // reported and rethrown without finishTransactionWithError, and other exceptions skip both.
            Response response = chain.proceed(request);

            // Runs only after proceed returns, that is, once the response headers have arrived.
            HttpTracer.markResponseReceived();

            // 处理状态码
            HttpTracer.setStatusCode(response.code());

            // 处理服务器返回header
            Headers responseHeaders = response.headers();
            if (responseHeaders != null){
                for (String key : responseHeaders.names()) {
                    HttpTracer.addResponseHeader(key,responseHeaders.get(key));
                }
            }

            ResponseBody body = response.body();
            // 处理contentLength
            if (body != null){
                // A chunked or streamed body reports -1, so in that case no received bytes are
                // recorded.
                long contentLength = body.contentLength();
                if (contentLength > 0){
                    HttpTracer.addReceivedBytes(contentLength);
                }

            }

            // This is the only place the success path closes the transaction that was opened
            // above.
            HttpTracer.finishTransactionWithError();
            return response;

        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }
}
