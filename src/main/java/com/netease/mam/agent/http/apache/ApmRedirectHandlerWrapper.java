package com.netease.mam.agent.http.apache;

import com.netease.mam.agent.tracer.TransactionContext;
import com.netease.mam.agent.tracer.HttpTracer;
import com.netease.mam.agent.util.AgentLogger;
import com.netease.mam.agent.util.ReportKeys;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Wrapper for RedirectHandler
 */
public class ApmRedirectHandlerWrapper implements RedirectHandler {
    private RedirectHandler handler;

    public ApmRedirectHandlerWrapper(RedirectHandler handler) {
        this.handler = handler;
    }

    /**
     * Determines if a redirect is requested.
     *
     * @param response  the response received from the target server
     * @param context   the context for the request execution
     *
     * @return  {@code true} if a redirect is requested,
     *          {@code false} otherwise
     */
    @Override
    public boolean isRedirectRequested(
            final HttpResponse response, final HttpContext context) {
        // The wrapped handler alone decides; this wrapper only records trace data and always
        // returns that decision unchanged.
        final boolean isRedirect = handler.isRedirectRequested(response, context);
        int statusCode = response.getStatusLine().getStatusCode();
        // Only 301 and 302 are traced; other redirect codes pass through without trace data even
        // when isRedirect is true.
        if ((statusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (statusCode == HttpStatus.SC_MOVED_TEMPORARILY)) {
            if(isRedirect){
                boolean isHttpProxy = initResponseInfo(response);
                HttpTracer.startTransaction(0, ReportKeys.APACHE);
                HttpTracer.setUrl(getLocationURL(response));
                HttpTracer.setUseProxy(isHttpProxy);
            }
            // This is logged for any 301 or 302, even when the wrapped handler declines the
            // redirect.
            AgentLogger.debug("ApmRedirectHandlerWrapper apache isRedirectRequested is redirect");
        }

        return isRedirect;
    }

    /**
     * Records the redirect response as a finished response: the status code, a parseable content
     * length, then its end. Returns the current builder's proxy flag, or false when there is no
     * builder.
     */
    private boolean initResponseInfo(HttpResponse response){
        HttpTracer.startResponse();
        HttpTracer.setStatusCode(response.getStatusLine().getStatusCode());
        boolean isHttpProxy = false;
        if(TransactionContext.getCurrentBuilder() != null){
            isHttpProxy = TransactionContext.getCurrentBuilder().isHttpProxy();
        }

        // A missing, empty or non-numeric Content-Length leaves the length unrecorded; only the
        // first header counts.
        long contentLength = -1L;
        Header[] headers = response.getHeaders("Content-Length");
        if(headers != null){
            String value = headers.length > 0 ? headers[0].getValue() : null;
            if(value != null){
                try{
                    contentLength = Long.parseLong(value);
                    HttpTracer.addReceivedBytes(contentLength);
                }catch(NumberFormatException nfe){ }
            }
        }

        HttpTracer.endResponse();
        return isHttpProxy;
    }

    /**
     * Determines the redirect location.
     *
     * @param response  the response received from the target server
     * @param context   the context for the request execution
     *
     * @return the redirect location
     */
    @Override
    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
        return handler.getLocationURI(response, context);
    }

    private String getLocationURL(HttpResponse response){
        Header header = response.getFirstHeader("location");
        if(header == null){
            // With no Location header the redirect URL is recorded as an empty string.
            return "";
        }
        return header.getValue();
    }
}
