package com.netease.mam.agent.http.apache;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Wrapper for X509HostnameVerifier of HttpClient
 */
public class HttpClientHostnameVerifier implements X509HostnameVerifier {
    private X509HostnameVerifier impl;
    /**
     * Extra names to try when the requested host fails, by the address they were resolved to: a
     * connection to that address may also be verified against them. As sets, duplicates are
     * stored once and the order they are tried in is unspecified.
     */
    private Map<String, Set<String>> mHosts;

    public HttpClientHostnameVerifier(X509HostnameVerifier x509Verifier){
        impl = x509Verifier;
        mHosts = new HashMap<String, Set<String>>();
    }

    /**
     * Verifies the session against the host, then against each host added for it.
     *
     * @param host  host name requested by the caller
     * @param session  SSL session used for the connection to be verified
     *
     * @return true if any of the hosts is verified; otherwise: false
     */
    @Override
    public boolean verify(String host, SSLSession session){
        // The requested host is always tried first; added hosts are only a fallback.
        boolean isSuc = impl.verify(host, session);
        if(isSuc == true){
            return isSuc;
        }

        for(String domainName : getHosts(host)){
            isSuc = impl.verify(domainName, session);
            if(isSuc == true){
                break;
            }
        }
        // With no added hosts this is the wrapped verifier's own result.
        return isSuc;
    }

    /**
     * Verifies the socket against the host, then against each host added for it.
     *
     * @param host name of the host expected as connection peer
     * @param sock SSL socket to be verified
     * @throws IOException if none of the hosts can be verified
     */
    @Override
    public void verify(String host, SSLSocket sock) throws IOException{
        try{
            impl.verify(host, sock);
            return ;
        }catch(IOException exp){
            // Failures for added hosts are ignored. If all of them fail, the exception for the
            // requested host is rethrown, not the last one.
            for(String domainName : getHosts(host)){
                try{
                    impl.verify(domainName, sock);
                    return ;
                }catch(IOException domainExp){
                }
            }
            throw exp;
        }
    }

    /**
     * Verifies the certificate against the host, then against each host added for it.
     *
     * @param host the host requested by the caller
     * @param cert certificate to be verified for the host name
     *
     * @throws SSLException if none of the hosts can be verified
     */
    @Override
    public void verify(String host, X509Certificate cert) throws SSLException{
        try{
            impl.verify(host, cert);
            return ;
        }catch(SSLException exp){
            // Same fallback order as the socket check: the requested host's exception is rethrown
            // if no added host passes.
            for(String domainName : getHosts(host)){
                try{
                    impl.verify(domainName, cert);
                    return ;
                }catch(SSLException domainExp){}
            }
            throw exp;
        }
    }

    /**
     * Verifies the CNs and subject alternative names against the host,
     * then against each host added for it.
     *
     * @param host hostname requested by the caller
     * @param cns List of CNs
     * @param subjectAlts List of subject alternative names
     *
     * @throws SSLException if none of the hosts can be verified
     */
    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException{
        try{
            impl.verify(host, cns, subjectAlts);
            return ;
        }catch(SSLException exp){
            for(String domainName : getHosts(host)){
                try{
                    impl.verify(domainName, cns, subjectAlts);
                    return ;
                }catch(SSLException domainExp){}
            }
            throw exp;
        }
    }

    /**
     * Each added host applies to every later verify call on this instance for the given address.
     */
    public synchronized void addHost(String ip, String host){
        if(!mHosts.containsKey(ip)){
            mHosts.put(ip, new HashSet<String>());
        }
        mHosts.get(ip).add(host);
    }

    private synchronized Set<String> getHosts(String ip){
        return mHosts.containsKey(ip) ? new HashSet<String>(mHosts.get(ip)) : new HashSet<String>();
    }
}
