/*
 * Passes every header of each response to HttpTracer by name and value, in the order getAllHeaders
 * returns them; the context is never read.
 */
package com.netease.mam.agent.http.apache;

import com.netease.mam.agent.tracer.HttpTracer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * HttpResponse Interceptor for dealing with HttpResponse
 */
public class ApmResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context){
        for (final Header header : response.getAllHeaders()) {
            HttpTracer.addResponseHeader(header.getName(), header.getValue());
        }
    }

}
