/*
 * Wraps an Apache response entity so the body's byte count reaches HttpTracer whichever way the
 * app consumes it. getContent hands out one cached CountingInputStream that this entity listens
 * to; writeTo counts through a CountingOutputStream instead. Either path adds the received bytes
 * and then calls finishTransactionWithError, while I/O failures are recorded and rethrown.
 */
package com.netease.mam.agent.http.apache;

import com.netease.mam.agent.http.io.CountingInputStream;
import com.netease.mam.agent.http.io.CountingOutputStream;
import com.netease.mam.agent.http.io.StreamCompleteEvent;
import com.netease.mam.agent.http.io.StreamCompleteListener;
import com.netease.mam.agent.http.io.StreamCompleteListenerSource;
import com.netease.mam.agent.tracer.HttpTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * wrapper of HttpEntity to count the bytes of a response body without Content-Length; once the
 * body is read, the received bytes are recorded and the transaction ends
 */
public final class HttpResponseEntityImpl extends HttpEntityWrapper implements StreamCompleteListener {
    private CountingInputStream contentStream;

    public HttpResponseEntityImpl(HttpEntity impl){
        super(impl);
    }

    @Override
    public InputStream getContent() throws IOException{
        // The cached stream keeps one listener registration and one count however often the body
        // is requested.
        if (contentStream != null) {
            return contentStream;
        }
        try {
            contentStream = new CountingInputStream(wrappedEntity.getContent());
            contentStream.addStreamCompleteListener(this);
            return contentStream;
        } catch (IOException e) {
            // No stream is cached on failure, so a later call opens the content again.
            HttpTracer.recordException(e);
            throw e;
        }
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException{
        try {
            CountingOutputStream countingOutstream = new CountingOutputStream(outstream);
            wrappedEntity.writeTo(countingOutstream);
            // The wrapped write has finished here, so getCount holds the whole body.
            HttpTracer.addReceivedBytes(countingOutstream.getCount());
            HttpTracer.finishTransactionWithError();
        } catch (IOException e) {
            HttpTracer.recordException(e);
            throw e;
        }
    }

    @Override
    public void streamComplete(StreamCompleteEvent event){
        ((StreamCompleteListenerSource) event.getSource()).removeStreamCompleteListener(this);
        // The notifier iterates a copy, so the removal just above is allowed; getBytes is the
        // count at end of stream or close.
        HttpTracer.addReceivedBytes(event.getBytes());
        HttpTracer.finishTransactionWithError();
    }

    @Override
    public void streamError(StreamCompleteEvent event){
        ((StreamCompleteListenerSource) event.getSource()).removeStreamCompleteListener(this);
        HttpTracer.recordException(event.getException());
    }
}
