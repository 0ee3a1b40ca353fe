/*
 * Wraps an HttpURLConnection so that every call is forwarded to a delegate while request details,
 * response status and headers, byte counts and errors are reported to HttpTracer. When a list of
 * alternative connections is supplied, the methods that open the connection try those candidates
 * in order, drop a candidate that fails with a socket error or timeout, and make the first one
 * that succeeds the new delegate. Once a candidate has succeeded, or none remain, calls go
 * straight to the current delegate. Setters copy each setting to the delegate and to every
 * remaining candidate, so whichever candidate wins carries the same configuration. Streams handed
 * out are counting wrappers whose listeners report bytes and close the traced request or response.
 */
package com.netease.mam.agent.http;

import com.netease.mam.agent.http.io.CountingInputStream;
import com.netease.mam.agent.http.io.CountingOutputStream;
import com.netease.mam.agent.http.io.StreamCompleteEvent;
import com.netease.mam.agent.http.io.StreamCompleteListener;
import com.netease.mam.agent.tracer.TransactionContext;
import com.netease.mam.agent.tracer.HttpTracer;
import com.netease.mam.agent.util.ReportKeys;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class HttpURLConnectionExtension extends HttpURLConnection {

	/**
	 * Current delegate that all getters read from; it starts as the connection passed in and is
	 * replaced by the first candidate that succeeds.
	 */
	private HttpURLConnection impl;
	/**
	 * Candidates are always tried from index 0 and removed on socket failure, so the list shrinks
	 * as attempts fail. The list passed to the constructor is kept as is, so those removals also
	 * change the caller's list.
	 */
	private List<HttpURLConnection> ipImpls;
	/**
	 * Ensures received bytes are added to the trace at most once for this wrapper, even when
	 * several response methods or stream completions run.
	 */
	private boolean gotBytesReceived;
	/**
	 * Set only when a candidate succeeds; while it is false and candidates remain, each connecting
	 * method runs the failover path.
	 */
	private boolean ipConnected;		// whether connected to ip or not
	/**
	 * Hosts of all candidates, captured at construction and reported in full on every candidate
	 * attempt, even after failed candidates have been removed from ipImpls.
	 */
	private List<String> ipList = new ArrayList<String>();
	/**
	 * Assigned only when candidates are given; otherwise it stays 0.
	 */
	private long dnsTime;
	
	/**
	 * The superclass gets the original URL, but getURL is overridden to return the delegate's URL,
	 * so after a switch it reports the winning candidate's URL. A null list becomes an empty one,
	 * which turns every failover loop into a no-op.
	 */
	public HttpURLConnectionExtension(HttpURLConnection impl, List<HttpURLConnection> ipLists, long dnsTime) {
		super(impl.getURL());

		this.impl = impl;
		if (ipLists != null) {
			this.ipImpls = ipLists;
			for(HttpURLConnection tmp : ipImpls) {
				ipList.add(tmp.getURL().getHost());
			}
			this.dnsTime = dnsTime;
		} else {
			this.ipImpls = new ArrayList<HttpURLConnection>();
		}
		gotBytesReceived = false;
		ipConnected = false;
	}
	
	public void addRequestProperty(String key, String value) {
		impl.addRequestProperty(key, value);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.addRequestProperty(key, value);
		}
	}

	/**
	 * Ends the traced response before closing the current delegate; remaining candidates are left
	 * as they are.
	 */
	public void disconnect() {
		HttpTracer.endResponse();

		impl.disconnect();
	}

	public boolean usingProxy() {
		return impl.usingProxy();
	}

	/**
	 * Each pass starts a trace keyed by the head candidate's hashCode and tries to connect it.
	 * SocketTimeoutException is not a SocketException, so it needs its own catch; both move on to
	 * the next candidate. Any other IOException is recorded and rethrown without trying further
	 * candidates. Example: with candidates [A, B], A times out and is removed, B connects and
	 * becomes impl. If every candidate fails, control falls through to the original delegate.
	 */
	public void connect() throws IOException {
		while(!ipConnected && ipImpls.size() > 0) {
			getRequestInfo(ipImpls.get(0));
			try {
				ipImpls.get(0).connect();
				impl = ipImpls.get(0);
				ipConnected = true;
				return;
			}
			catch (SocketException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (SocketTimeoutException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (IOException e) {
				error(e);
				throw e;
			}
		}
		
		getRequestInfo();

		try {
			impl.connect();
		}
		catch (IOException e) {
			error(e);
			throw e;
		}
	}

	public boolean getAllowUserInteraction() {
		return impl.getAllowUserInteraction();
	}

	public void setAllowUserInteraction(boolean allowUserInteraction) {
		impl.setAllowUserInteraction(allowUserInteraction);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setAllowUserInteraction(allowUserInteraction);
		}
	}

	public int getConnectTimeout() {
		return impl.getConnectTimeout();
	}

	public void setConnectTimeout(int timeout) {
		impl.setConnectTimeout(timeout);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setConnectTimeout(timeout);
		}
	}

	/**
	 * Uses the same failover as connect; the returned content passes through getContentInfo, which
	 * wraps streams for byte counting.
	 */
	public Object getContent() throws IOException {
		 while(!ipConnected && ipImpls.size() > 0) {
			 getRequestInfo(ipImpls.get(0));
			 try {
				 Object o = ipImpls.get(0).getContent();
				 impl = ipImpls.get(0);
				 ipConnected = true;
				 return getContentInfo(o);
			 } 
			 catch (SocketException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (SocketTimeoutException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (IOException e) {
				error(e);
				throw e;
			}
		 }
		 
		getRequestInfo();

		try {
			return getContentInfo(impl.getContent());
		}
		catch (IOException e) {
			error(e);
			throw e;
		}
	}

	/**
	 * Same failover as getContent(), passing the requested classes to each candidate.
	 */
	public Object getContent(Class[] classes) throws IOException {
		while(!ipConnected && ipImpls.size() > 0) {
			 getRequestInfo(ipImpls.get(0));
			 try {
				 Object o = ipImpls.get(0).getContent(classes);
				 impl = ipImpls.get(0);
				 ipConnected = true;
				 return getContentInfo(o);
			 } 
			 catch (SocketException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (SocketTimeoutException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (IOException e) {
				error(e);
				throw e;
			}
		 }
		
		getRequestInfo();

		try {
			return getContentInfo(impl.getContent(classes));
		}
		catch (IOException e) {
			error(e);
			throw e;
		}
	}

	public String getContentEncoding() {
		return impl.getContentEncoding();
	}

	public int getContentLength() {
		return impl.getContentLength();
	}

	public String getContentType() {
		return impl.getContentType();
	}

	public long getDate() {
		return impl.getDate();
	}

	/**
	 * No failover here: getErrorStream declares no IOException, so the head candidate is adopted
	 * as the delegate whether or not it has a response. The error stream is wrapped for counting
	 * like a normal body.
	 */
	public InputStream getErrorStream() {
		InputStream is = null;
		if(!ipConnected && ipImpls.size() > 0) {
			getRequestInfo(ipImpls.get(0));
			is = ipImpls.get(0).getErrorStream();
			impl = ipImpls.get(0);
			ipConnected = true;
			if (is != null) {
				CountingInputStream countingStream = new CountingInputStream(is, true);
				getResponseInfo(countingStream);

				return countingStream;
			} else {
				getResponseInfo(null);
				return null;
			}
		} 
		else {
			getRequestInfo();

			is = impl.getErrorStream();
			if (is != null) {
				CountingInputStream countingStream = new CountingInputStream(is, true);
				getResponseInfo(countingStream);

				return countingStream;
			} else {
				// In this branch a null error stream returns without recording any response info.
				return null;
			}
		}
	}

	public long getHeaderFieldDate(String name, long defaultValue) {
		return impl.getHeaderFieldDate(name, defaultValue);
	}

	public boolean getInstanceFollowRedirects() {
		return impl.getInstanceFollowRedirects();
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		impl.setInstanceFollowRedirects(followRedirects);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setInstanceFollowRedirects(followRedirects);
		}
	}

	public Permission getPermission() throws IOException {
		return impl.getPermission();
	}

	public String getRequestMethod() {
		return impl.getRequestMethod();
	}

	/**
	 * The delegate is set first. If it rejects the method, no candidate is touched; if a candidate
	 * rejects it, the candidates before it have already been changed.
	 */
	public void setRequestMethod(String method) throws ProtocolException {
		try {
			impl.setRequestMethod(method);
			for(HttpURLConnection tmp : ipImpls) {
				tmp.setRequestMethod(method);
			}
		}
		catch (ProtocolException e) {
			error(e);
			throw e;
		}
	}

	/**
	 * After the code is read, response info is recorded with no stream, so only a known
	 * Content-Length can be counted as received bytes.
	 */
	public int getResponseCode() throws IOException {
		int responseCode;
		while(!ipConnected && ipImpls.size() > 0) {
			 getRequestInfo(ipImpls.get(0));
			 try {
				 responseCode = ipImpls.get(0).getResponseCode();
				 impl = ipImpls.get(0);
				 ipConnected = true;
				 getResponseInfo(null);
				 return responseCode;
			 } 
			 catch (SocketException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (SocketTimeoutException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (IOException e) {
				error(e);
				throw e;
			}
		 }
		
		getRequestInfo();
		try {
			responseCode = impl.getResponseCode();
		}
		catch (IOException e) {
			error(e);
			throw e;
		}
		getResponseInfo(null);

		return responseCode;
	}

	/**
	 * Mirrors getResponseCode, returning the status message instead of the code.
	 */
	public String getResponseMessage() throws IOException {
		String responseMessage;
		while(!ipConnected && ipImpls.size() > 0) {
			 getRequestInfo(ipImpls.get(0));
			 try {
				 responseMessage = ipImpls.get(0).getResponseMessage();
				 impl = ipImpls.get(0);
				 ipConnected = true;
				 getResponseInfo(null);
				 return responseMessage;
			 } 
			 catch (SocketException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (SocketTimeoutException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (IOException e) {
				error(e);
				throw e;
			}
		 }
		
		getRequestInfo();
		try {
			responseMessage = impl.getResponseMessage();
		}
		catch (IOException e) {
			error(e);
			throw e;
		}
		getResponseInfo(null);

		return responseMessage;
	}

	public void setChunkedStreamingMode(int chunklen) {
		impl.setChunkedStreamingMode(chunklen);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setChunkedStreamingMode(chunklen);
		}
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		impl.setFixedLengthStreamingMode(contentLength);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setFixedLengthStreamingMode(contentLength);
		}
	}
	
	public boolean getDefaultUseCaches() {
		return impl.getDefaultUseCaches();
	}

	public void setDefaultUseCaches(boolean value) {
		impl.setDefaultUseCaches(value);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setDefaultUseCaches(value);
		}
	}

	public boolean getDoInput() {
		return impl.getDoInput();
	}
	
	public void setDoInput(boolean value) {
		impl.setDoInput(value);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setDoInput(value);
		}
	}

	public boolean getDoOutput() {
		return impl.getDoOutput();
	}

	public void setDoOutput(boolean value) {
		impl.setDoOutput(value);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setDoOutput(value);
		}
	}

	public long getExpiration() {
		return impl.getExpiration();
	}

	/**
	 * Like the other header readers, this adopts the head candidate directly without failover,
	 * because these methods throw no IOException to catch.
	 */
	public String getHeaderField(int pos) {
		String headerField = null;
		if(!ipConnected && ipImpls.size() > 0) {
			getRequestInfo(ipImpls.get(0));
			headerField = ipImpls.get(0).getHeaderField(pos);
			impl = ipImpls.get(0);
			ipConnected = true;
			getResponseInfo(null);
			return headerField;
		} 
		else {
			getRequestInfo();
			headerField = impl.getHeaderField(pos);
			getResponseInfo(null);
			return headerField;
		}
	}

	public String getHeaderField(String key) {
		String headerField = null;
		if(!ipConnected && ipImpls.size() > 0) {
			getRequestInfo(ipImpls.get(0));
			headerField = ipImpls.get(0).getHeaderField(key);
			impl = ipImpls.get(0);
			ipConnected = true;
			getResponseInfo(null);
			return headerField;
		} 
		else {
			getRequestInfo();
			headerField = impl.getHeaderField(key);
			getResponseInfo(null);
			return headerField;
		}
	}

	/**
	 * Unlike the other header readers, this one never consults the candidates and always reads
	 * from the current delegate.
	 */
	public int getHeaderFieldInt(String field, int defaultVal) {
		getRequestInfo();

		int retval = impl.getHeaderFieldInt(field, defaultVal);
		getResponseInfo(null);

		return retval;
	}

	public String getHeaderFieldKey(int posn) {
		String headerFieldKey = null;
		if(!ipConnected && ipImpls.size() > 0) {
			getRequestInfo(ipImpls.get(0));
			headerFieldKey = ipImpls.get(0).getHeaderFieldKey(posn);
			impl = ipImpls.get(0);
			ipConnected = true;
			getResponseInfo(null);
			return headerFieldKey;
		} 
		else {
			getRequestInfo();
			headerFieldKey = impl.getHeaderFieldKey(posn);
			getResponseInfo(null);
			return headerFieldKey;
		}
	}

	public Map<String, List<String>> getHeaderFields() {
		Map<String, List<String>> headerField;
		if(!ipConnected && ipImpls.size() > 0) {
			getRequestInfo(ipImpls.get(0));
			headerField = ipImpls.get(0).getHeaderFields();
			impl = ipImpls.get(0);
			ipConnected = true;
			getResponseInfo(null);
			return headerField;
		} 
		else {
			getRequestInfo();
			headerField = impl.getHeaderFields();
			getResponseInfo(null);
			return headerField;
		}
	}

	public long getIfModifiedSince() {
		return impl.getIfModifiedSince();
	}

	public void setIfModifiedSince(long ifModifiedSince) {
		impl.setIfModifiedSince(ifModifiedSince);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setIfModifiedSince(ifModifiedSince);
		}
	}

	/**
	 * Failover works as in connect. A successful stream is wrapped so that its completion reports
	 * received bytes and ends the traced response.
	 */
	public InputStream getInputStream() throws IOException {
		InputStream is = null;
		while(!ipConnected && ipImpls.size() > 0) {
			 getRequestInfo(ipImpls.get(0));
			 try {
				 is = ipImpls.get(0).getInputStream();
				 impl = ipImpls.get(0);
				 ipConnected = true;
				 if (is != null) {
						CountingInputStream countingStream = new CountingInputStream(is);
						getResponseInfo(countingStream);

						return countingStream;
					} else {
						getResponseInfo(null);
						return null;
					}
			} 
			catch (SocketException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (SocketTimeoutException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (IOException e) {
				error(e);
				throw e;
			}
		 }
		
		try {
			getRequestInfo();

			is = impl.getInputStream();
			if (is != null) {
				CountingInputStream countingStream = new CountingInputStream(is);
				getResponseInfo(countingStream);

				return countingStream;
			} else {
				getResponseInfo(null);
				return null;
			}
		}
		catch (IOException e) {
			error(e);
			throw e;
		}
	}

	public long getLastModified() {
		return impl.getLastModified();
	}

	/**
	 * The output stream is wrapped so that its completion reports sent bytes and finishes the
	 * traced request. No response info is recorded here.
	 */
	public OutputStream getOutputStream() throws IOException {
		OutputStream os = null;
		while(!ipConnected && ipImpls.size() > 0) {
			getRequestInfo(ipImpls.get(0));
			try {
				os = ipImpls.get(0).getOutputStream();
				impl = ipImpls.get(0);
				ipConnected = true;
				if (os != null) {
					CountingOutputStream countingStream = new CountingOutputStream(os);
					addStreamCompleteListener(countingStream);
					return countingStream;
				} else {
					return null;
				}
			}
			catch (SocketException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (SocketTimeoutException e) {
				error(e);
				ipImpls.remove(0);
			}
			catch (IOException e) {
				error(e);
				throw e;
			}
		}
		
		try {
			getRequestInfo();

			os = impl.getOutputStream();
			if (os != null) {
				CountingOutputStream countingStream = new CountingOutputStream(os);
				addStreamCompleteListener(countingStream);
				return countingStream;
			} else {
				return null;
			}
		}
		catch (IOException e) {
			error(e);
			throw e;
		}
	}

	public int getReadTimeout() {
		return impl.getReadTimeout();
	}

	public void setReadTimeout(int timeout) {
		impl.setReadTimeout(timeout);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setReadTimeout(timeout);
		}
	}

	public Map<String, List<String>> getRequestProperties() {
		return impl.getRequestProperties();
	}

	public String getRequestProperty(String field) {
		return impl.getRequestProperty(field);
	}

	public URL getURL() {
		return impl.getURL();
	}

	public boolean getUseCaches() {
		return impl.getUseCaches();
	}

	public void setUseCaches(boolean value) {
		impl.setUseCaches(value);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setUseCaches(value);
		}
	}

	public void setRequestProperty(String key, String value) {
		impl.setRequestProperty(key, value);
		for(HttpURLConnection tmp : ipImpls) {
			tmp.setRequestProperty(key, value);
		}
	}

	public String toString() {
		return impl.toString();
	}

	private void error(Exception e) {
		HttpTracer.recordException(e);
	}
	
	/**
	 * Only the first value of each header is recorded, and null keys, such as a status line entry,
	 * are skipped. Any exception while reading headers is swallowed so that tracing never breaks
	 * the request.
	 */
	private void getRequestInfo() {
		// Request details are recorded only when startTransaction returns true. The connection's
		// hashCode is the trace key.
		if (HttpTracer.startTransaction(impl.hashCode(), ReportKeys.HTTPURLCONNECTION)) {
			URL url = impl.getURL();
			HttpTracer.setUrl(url.toString());
			HttpTracer.setUseProxy(usingProxy());

			try {
				Map<String, List<String>> headerMap = impl.getRequestProperties();
				for ( Entry<String, List<String>> entry : headerMap.entrySet()) {
					if (entry.getKey() != null) {
						HttpTracer.addRequestHeader(entry.getKey(), entry.getValue().get(0));				
					}
				}
			} 
			catch (Exception e) {
				// request headers are optional for tracing
			}
		}
	}
	
	/**
	 * The parameter shadows the field: the traced URL comes from the current delegate, this.impl,
	 * while the server host and request headers come from the candidate being tried. Each call
	 * also re-adds every host in ipList and marks the trace as multi-IP, with the stored DNS time.
	 */
	private void getRequestInfo(HttpURLConnection impl) {
		if (HttpTracer.startTransaction(impl.hashCode(), ReportKeys.HTTPURLCONNECTION)) {
			URL url = this.impl.getURL();
			HttpTracer.setUrl(url.toString());
			HttpTracer.setUseProxy(usingProxy());
			HttpTracer.setServerHost(impl.getURL().getHost());
			for(String tmp : ipList) {
				HttpTracer.addIp(tmp);
			}
			HttpTracer.setMultiIp(true);
			HttpTracer.setDnsTime(dnsTime);
			
			try {
				Map<String, List<String>> headerMap = impl.getRequestProperties();
				for ( Entry<String, List<String>> entry : headerMap.entrySet()) {
					if (entry.getKey() != null) {
						HttpTracer.addRequestHeader(entry.getKey(), entry.getValue().get(0));				
					}
				}
			} 
			catch (Exception e) {
				// request headers are optional for tracing
			}
		}
	}

	/**
	 * If reading the status code fails, the exception is recorded and 0 is traced as the status
	 * code.
	 */
	private void getResponseInfo(CountingInputStream countingStream) {
		/* record the response only while it has not ended yet */
		if (TransactionContext.getCurrentBuilder() != null && TransactionContext.getCurrentBuilder().getResponseEndTime() == 0L) {
			HttpTracer.startResponse();

			int code = 0;
			try {
				code = impl.getResponseCode();
			} catch (IOException e) {
				error(e);
			}
			HttpTracer.setStatusCode(code);

			Map<String, List<String>> headerMap = impl.getHeaderFields();
			for ( Entry<String, List<String>> entry : headerMap.entrySet()) {
				if (entry.getKey() != null) {
					HttpTracer.addResponseHeader(entry.getKey(), entry.getValue().get(0));
				}
			}

		}
		
		// With a stream, byte counting waits until the stream ends. On error the bytes read so far
		// are added without the once-only guard. On completion a non-negative Content-Length is
		// preferred over the counted bytes.
		if (countingStream != null) {
			countingStream.addStreamCompleteListener(new StreamCompleteListener() {
				public void streamError(StreamCompleteEvent e) {
					HttpTracer.addReceivedBytes(e.getBytes());
					
					error(e.getException());
				}

				public void streamComplete(StreamCompleteEvent e) {
					// Example: Content-Length 1024 with 1000 bytes actually read reports 1024. A
					// length of -1, unknown, falls back to the counted bytes.
					long len = impl.getContentLength();
					long bytes;
					if (len >= 0) {
						bytes = len;
					} else {
						bytes = e.getBytes();
					}
					if (!gotBytesReceived) {
						HttpTracer.addReceivedBytes(bytes);
						gotBytesReceived = true;
					}

					HttpTracer.endResponse();
				}
			});
		} else {
			// Without a stream, only a known Content-Length can be reported; with -1 nothing is
			// added, and a later stream completion may still add bytes.
			int len = impl.getContentLength();
			if (len >= 0 && !gotBytesReceived) {
				HttpTracer.addReceivedBytes(len);
				gotBytesReceived = true;
			}
		}
	}
	
	/**
	 * A stream result is wrapped so that the response ends when the stream completes. Any other
	 * content type ends the response at once, since nothing more will be read.
	 */
	private Object getContentInfo(Object o) {
		if (o instanceof InputStream) {
			CountingInputStream countingStream = new CountingInputStream((InputStream) o);
			getResponseInfo(countingStream);
			return countingStream;
		} 
		else {
			getResponseInfo(null);

			HttpTracer.endResponse();
			return o;
		}
	}
	
	/**
	 * On completion, a content-length request property that parses as a number overrides the
	 * counted bytes; an unparsable value keeps the count. The request is then marked finished. On
	 * error, the bytes written so far and the exception are recorded, but the request is not
	 * finished.
	 */
	private void addStreamCompleteListener(CountingOutputStream countingStream) {
		countingStream.addStreamCompleteListener(new StreamCompleteListener() {
			public void streamError(StreamCompleteEvent e) {
				HttpTracer.addSendBytes(e.getBytes());
				error(e.getException());
			}

			public void streamComplete(StreamCompleteEvent e) {
				String contentLengthHeader = impl.getRequestProperty("content-length");
				
				long bytes = e.getBytes();
				if (contentLengthHeader != null) {
					try {
						bytes = Long.parseLong(contentLengthHeader);
					} 
					catch (NumberFormatException ex) {
						// keep the counted bytes
					}
				}
				HttpTracer.addSendBytes(bytes);
				HttpTracer.finishRequest();    
			}
		});
	}
}
