/*
 * Forwards every RequestBody call to the wrapped body and reports HttpTracer.finishRequest after
 * each completed write. Okhttp3Interceptor installs it so the trace marks when the request has
 * been fully sent.
 */
package com.netease.mam.agent.http.okhttp3;

import com.netease.mam.agent.tracer.HttpTracer;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class RequestBodyExtension extends RequestBody {
    private RequestBody impl;

    public RequestBodyExtension(RequestBody impl){
        this.impl = impl;
    }

    @Override
    public MediaType contentType() {
        return impl.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        impl.writeTo(sink);
        // Reached only when writeTo returns normally; if the write throws, no finish is reported.
        // A body written twice reports finish twice.
        HttpTracer.finishRequest();
    }

    @Override
    public long contentLength() throws IOException {
        return impl.contentLength();
    }
}
