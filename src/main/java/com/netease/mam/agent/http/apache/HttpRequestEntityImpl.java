/*
 * Wraps a request HttpEntity so the bytes of its body are counted and reported to HttpTracer. The
 * count comes from one of two paths. writeTo sends the body through a CountingOutputStream and
 * reports the count once writing returns. getContent hands out a CountingInputStream whose
 * completion callback reports the bytes read. Each path then calls finishRequest. Exceptions from
 * the wrapped entity are recorded with the tracer and rethrown unchanged, and metadata calls
 * delegate directly.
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * wrapper of HttpEntity to count the bytes of the request body
 */
public final class HttpRequestEntityImpl implements StreamCompleteListener, HttpEntity {
    private final HttpEntity impl;
    /**
     * Created on the first getContent call and reused afterwards, so only one counting stream and
     * one listener exist per entity.
     */
    private CountingInputStream contentStream;

    public HttpRequestEntityImpl(HttpEntity impl){
        this.impl = impl;
    }

    @Override
    public void consumeContent() throws IOException{
        try {
            impl.consumeContent();
        } catch (IOException e) {
            // Catch exceptions from lower layers
            handleException(e);
            //rethrow to application code
            throw e;
        }
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException{
        // Later calls return the same wrapper instead of wrapping impl.getContent() again.
        if (contentStream != null) {
            return contentStream;
        }
        try {
            contentStream = new CountingInputStream(impl.getContent());
            // Registering this entity is what routes end-of-stream and failure events to
            // streamComplete and streamError.
            contentStream.addStreamCompleteListener(this);
            return contentStream;
        } catch (IOException e) {
            // Catch exceptions from lower layers
            handleException(e);
            //rethrow to application code
            throw e;
        } catch (IllegalStateException e) {
            // Catch exceptions from lower layers
            handleException(e);
            //rethrow to application code
            throw e;
        }
    }

    @Override
    public Header getContentEncoding(){
        return impl.getContentEncoding();
    }

    @Override
    public long getContentLength(){
        return impl.getContentLength();
    }

    @Override
    public Header getContentType(){
        return impl.getContentType();
    }

    @Override
    public boolean isChunked(){
        return impl.isChunked();
    }

    @Override
    public boolean isRepeatable(){
        return impl.isRepeatable();
    }

    @Override
    public boolean isStreaming(){
        return impl.isStreaming();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException{
        try {
            // Use a CountingOutputStream to count the number of bytes written
            CountingOutputStream countingOutstream = new CountingOutputStream(outstream);
            // Every byte the wrapped entity writes passes through the counter, so getCount equals
            // the body size actually written.
            impl.writeTo(countingOutstream);
            //update the bytes send
            HttpTracer.addSendBytes(countingOutstream.getCount());
            // Called only after the byte count has been added, so the request is finished with its
            // size already recorded.
            HttpTracer.finishRequest();
        } catch (IOException e) {
            // Catch exceptions from lower layers
            handleException(e);
            //rethrow to application code
            throw e;
        }
    }

    @Override
    public void streamComplete(StreamCompleteEvent event){
        StreamCompleteListenerSource streamSource = (StreamCompleteListenerSource) event.getSource();
        // Detaching first means this entity receives no further callbacks from that stream.
        streamSource.removeStreamCompleteListener(this);
        HttpTracer.addSendBytes(event.getBytes());
        HttpTracer.finishRequest();
    }

    @Override
    public void streamError(StreamCompleteEvent event){
        StreamCompleteListenerSource streamSource = (StreamCompleteListenerSource) event.getSource();
        streamSource.removeStreamCompleteListener(this);
        // Only the exception is recorded on this path; no bytes are added and finishRequest is not
        // called.
        handleException(event.getException());
    }

    /**
     * Shared by all failure paths, so every exception reaches the tracer the same way before it is
     * rethrown or dropped.
     */
    private void handleException(Exception exp){
        HttpTracer.recordException(exp);
    }

}
