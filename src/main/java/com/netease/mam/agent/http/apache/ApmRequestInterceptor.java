/*
 * Reports each outgoing Apache request to HttpTracer. If the first transaction state in the
 * context is marked HttpDns, the Host header is first overwritten with the target host from the
 * execution context. The protocol version and every request header are then recorded. Because the
 * rewrite comes first, the recorded headers include the rewritten Host value.
 */
package com.netease.mam.agent.http.apache;

import com.netease.mam.agent.tracer.TransactionState;
import com.netease.mam.agent.tracer.TransactionContext;
import com.netease.mam.agent.tracer.HttpTracer;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.ProtocolVersion;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;

/**
 * HttpRequest Interceptor for dealing with HttpRequest
 */
public class ApmRequestInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context){
        HttpHost httpHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        // Only the first entry of the transaction list decides whether the Host header is
        // rewritten.
        if(TransactionContext.getTransactionList().isEmpty() == false){
            TransactionState transactionState = TransactionContext.getTransactionList().get(0);
            if(transactionState.isHttpDns() == true){
                // toHostString gives the host name, with ":port" appended when the target has an
                // explicit port.
                request.setHeader("Host", httpHost.toHostString());
            }
        }

        HttpTracer.setProtocolVersion(getProtocolVersion(request.getProtocolVersion()));
        for (final Header header : request.getAllHeaders()) {
            HttpTracer.addRequestHeader(header.getName(), header.getValue());
        }
    }

    // formats the version as "major.minor"
    private String getProtocolVersion(ProtocolVersion protoVer) {
        // HTTP/1.1 yields "1.1", and HTTP/1.0 yields "1.0".
        final CharArrayBuffer protoVerStr = new CharArrayBuffer(10);
        protoVerStr.append(Integer.toString(protoVer.getMajor()));
        protoVerStr.append('.');
        protoVerStr.append(Integer.toString(protoVer.getMinor()));
        return protoVerStr.toString();
    }

}
