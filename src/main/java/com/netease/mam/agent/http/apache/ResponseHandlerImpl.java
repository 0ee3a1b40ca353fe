/*
 * Wraps the app's Apache ResponseHandler so each response first passes through
 * HttpInstrumentation.getResponseInfo, and the app's handler receives what that call returns. The
 * constructor is private, so wrap is the only way to build one; its cast stores a handler of any
 * subtype of T.
 */
package com.netease.mam.agent.http.apache;

import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * Records the response before the app's handler sees it.
 */
public final class ResponseHandlerImpl<T> implements ResponseHandler<T> {
    private final ResponseHandler<T> impl;

    private ResponseHandlerImpl(ResponseHandler<T> impl){
        this.impl = impl;
    }

    public static <T> ResponseHandler<? extends T> wrap(ResponseHandler<? extends T> handler){
        return new ResponseHandlerImpl<T>((ResponseHandler<T>) handler);
    }

    @Override
    public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException{
        return impl.handleResponse(HttpInstrumentation.getResponseInfo(response));
    }
}
