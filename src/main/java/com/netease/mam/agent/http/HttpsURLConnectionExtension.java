/*
 * Wraps an HttpsURLConnection so that each request and response is reported to HttpTracer, and can
 * try a list of per-IP connections before falling back to the original one. Setters go to the
 * current connection and to every per-IP connection still untried. Methods that start the exchange
 * try ipImpls head first: a socket error or timeout drops the head and tries the next, and the
 * first success replaces impl and sets ipConnected, so later calls go straight to it. Each attempt
 * begins a trace through getRequestInfo, and getResponseInfo records status, headers and byte
 * counts. Counting streams report bytes once read or written to the end.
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
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class HttpsURLConnectionExtension extends HttpsURLConnection
{
  /**
   * Target of all getters and reads; starts as the connection passed in and is replaced by the
   * first per-IP connection that succeeds.
   */
  private HttpsURLConnection impl;

  /**
   * Set once received bytes are added to the trace, so the content length or counted stream bytes
   * are recorded at most once per wrapper.
   */
  private boolean gotBytesReceived;

  /**
   * Per-IP connections still to try, head first; an entry is removed when it fails with a socket
   * error or timeout. Never null after construction.
   */
  private List<HttpsURLConnection> ipImpls;

  /**
   * Hosts of the per-IP connections as given at construction; kept when ipImpls entries are
   * removed, so every trace lists all of them.
   */
  private List<String> ipList = new ArrayList<String>();

  /**
   * Lookup time passed in with the per-IP list; stays 0 when no list is given.
   */
  private long dnsTime;

  /**
   * True once a per-IP connection has succeeded and become impl; from then on the retry loops and
   * per-IP branches are skipped.
   */
  private boolean ipConnected;

  public HttpsURLConnectionExtension(HttpsURLConnection conn,
      List<HttpsURLConnection> ipConnList, long dnsTime)
  {
    // getURL is overridden to read from impl, so once a per-IP connection wins it reports that
    // connection's URL rather than the one given here.
    super(conn.getURL());
    impl = conn;
    // With a null list every retry loop sees an empty list, so the wrapper only traces calls on
    // conn.
    if (ipConnList != null)
    {
      ipImpls = ipConnList;
      for (HttpsURLConnection connection : ipImpls)
      {
        ipList.add(connection.getURL().getHost());
      }
      this.dnsTime = dnsTime;
    } else
    {
      ipImpls = new ArrayList<HttpsURLConnection>();
    }
    this.gotBytesReceived = false;
    ipConnected = false;
  }

  @Override
  public String getCipherSuite()
  {
    return this.impl.getCipherSuite();
  }

  @Override
  public Certificate[] getLocalCertificates()
  {
    return this.impl.getLocalCertificates();
  }

  @Override
  public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException
  {
    Certificate[] certificates;
    try
    {
      certificates = this.impl.getServerCertificates();
    } catch (SSLPeerUnverifiedException e)
    {
      // Certificate failures are recorded in the trace and rethrown unchanged.
      error(e);
      throw e;
    }

    return certificates;
  }

  @Override
  public void addRequestProperty(String name, String value)
  {
    impl.addRequestProperty(name, value);
    // Each setter is copied to the untried per-IP connections so whichever one wins carries the
    // same settings as the original.
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.addRequestProperty(name, value);
    }
  }

  @Override
  public void disconnect()
  {
    // The response trace is closed first; only impl is disconnected, not the per-IP connections
    // still in the list.
    HttpTracer.endResponse();
    this.impl.disconnect();
  }

  @Override
  public boolean usingProxy()
  {
    return this.impl.usingProxy();
  }

  @Override
  public void connect() throws IOException
  {

    // Example: with three IPs where the first times out and the second connects, the first is
    // removed, impl becomes the second, and the third stays in ipImpls. SocketTimeoutException is
    // not a SocketException, so both are caught to move on; any other IOException is recorded and
    // rethrown without trying the rest.
    while (true)
    {
      if (ipConnected || ipImpls.size() <= 0)
      {
        break;
      }
      // Starts a trace keyed by this candidate's hash code before the attempt, so a failure is
      // recorded against it.
      getRequestInfo(ipImpls.get(0));
      try
      {
        ipImpls.get(0).connect();
        impl = ipImpls.get(0);
        ipConnected = true;
        return;
      } catch (SocketException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (SocketTimeoutException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (IOException e)
      {
        error(e);
        throw e;
      }
    }
    // Reached when a per-IP connection already won or none is left, so impl is either the winner
    // or the original connection; connecting an already open connection is ignored by the standard
    // class.
    getRequestInfo();
    try
    {
      impl.connect();
    } catch (IOException e)
    {
      error(e);
      throw e;
    }

  }

  @Override
  public boolean getAllowUserInteraction()
  {
    return this.impl.getAllowUserInteraction();
  }

  @Override
  public void setAllowUserInteraction(boolean allowuserinteraction)
  {
    impl.setAllowUserInteraction(allowuserinteraction);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setAllowUserInteraction(allowuserinteraction);
    }
  }

  @Override
  public int getConnectTimeout()
  {
    return this.impl.getConnectTimeout();
  }

  @Override
  public void setConnectTimeout(int timeout)
  {
    this.impl.setConnectTimeout(timeout);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setConnectTimeout(timeout);
    }
  }

  @Override
  public Object getContent() throws IOException
  {
    // Same retry order as connect; getContentInfo wraps a stream result so its bytes are counted.
    while (true)
    {
      if (ipConnected || ipImpls.size() <= 0)
      {
        break;
      }
      getRequestInfo(ipImpls.get(0));
      try
      {
        Object content = ipImpls.get(0).getContent();
        impl = ipImpls.get(0);
        ipConnected = true;
        return getContentInfo(content);
      } catch (SocketException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (SocketTimeoutException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (IOException e)
      {
        error(e);
        throw e;
      }
    }
    getRequestInfo();
    Object content;
    try
    {
      content = this.impl.getContent();
    } catch (IOException e1)
    {
      error(e1);
      throw e1;
    }

    return getContentInfo(content);
  }

  @Override
  public Object getContent(Class[] classes) throws IOException
  {
    // Same retry pattern as getContent() with the class list passed through.
    while (true)
    {
      if (ipConnected || ipImpls.size() <= 0)
      {
        break;
      }
      getRequestInfo(ipImpls.get(0));
      try
      {
        Object content = ipImpls.get(0).getContent(classes);
        impl = ipImpls.get(0);
        ipConnected = true;
        return getContentInfo(content);
      } catch (SocketException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (SocketTimeoutException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (IOException e)
      {
        error(e);
        throw e;
      }
    }
    getRequestInfo();
    Object content;
    try
    {
      content = this.impl.getContent(classes);
    } catch (IOException e1)
    {
      error(e1);
      throw e1;
    }
    return getContentInfo(content);
  }

  @Override
  public String getContentEncoding()
  {
    return this.impl.getContentEncoding();
  }

  @Override
  public int getContentLength()
  {
    return this.impl.getContentLength();
  }

  @Override
  public String getContentType()
  {
    return this.impl.getContentType();
  }

  @Override
  public long getDate()
  {
    return this.impl.getDate();
  }

  @Override
  public InputStream getErrorStream()
  {
    // Error streams do not throw, so the head per-IP connection is adopted directly without a
    // retry loop.
    if (!ipConnected && ipImpls.size() > 0)
    {
      getRequestInfo(ipImpls.get(0));
      InputStream errorStream = ipImpls.get(0).getErrorStream();
      impl = ipImpls.get(0);
      ipConnected = true;
      if (errorStream != null)
      {
        // The error stream is wrapped so received bytes and the end of the response are reported
        // when it finishes.
        CountingInputStream countingStream = new CountingInputStream(errorStream,
            true);
        getResponseInfo(countingStream);
        return countingStream;
      }
      getResponseInfo(null);
      return null;
    }
    getRequestInfo();
    InputStream errorStream = this.impl.getErrorStream();
    if (errorStream != null)
    {
      CountingInputStream countingStream = new CountingInputStream(errorStream, true);
      getResponseInfo(countingStream);
      return countingStream;
    }
    return null;
  }

  @Override
  public long getHeaderFieldDate(String name, long Default)
  {
    return this.impl.getHeaderFieldDate(name, Default);
  }

  @Override
  public boolean getInstanceFollowRedirects()
  {
    return this.impl.getInstanceFollowRedirects();
  }

  @Override
  public void setInstanceFollowRedirects(boolean followRedirects)
  {
    this.impl.setInstanceFollowRedirects(followRedirects);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setInstanceFollowRedirects(followRedirects);
    }
  }

  @Override
  public Permission getPermission() throws IOException
  {
    return this.impl.getPermission();
  }

  @Override
  public String getRequestMethod()
  {
    return this.impl.getRequestMethod();
  }

  @Override
  public void setRequestMethod(String method) throws ProtocolException
  {
    try
    {
      // A ProtocolException from impl or any per-IP connection is recorded and rethrown;
      // connections after the failing one keep their old method.
      this.impl.setRequestMethod(method);
      for (HttpsURLConnection connection : ipImpls)
      {
        connection.setRequestMethod(method);
      }
    } catch (ProtocolException protocolException)
    {
      error(protocolException);
      throw protocolException;
    }
  }

  @Override
  public int getResponseCode() throws IOException
  {

    // Same retry order as connect; on success getResponseInfo(null) records status and headers and
    // adds the content length as received bytes when it is known.
    while (true)
    {
      if (ipConnected || ipImpls.size() <= 0)
      {
        break;
      }
      getRequestInfo(ipImpls.get(0));
      try
      {
        int responseCode = ipImpls.get(0).getResponseCode();
        impl = ipImpls.get(0);
        ipConnected = true;
        getResponseInfo(null);
        return responseCode;
      } catch (SocketException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (SocketTimeoutException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (IOException e)
      {
        error(e);
        throw e;
      }
    }
    getRequestInfo();
    int responseCode;
    try
    {
      responseCode = this.impl.getResponseCode();
    } catch (IOException e1)
    {
      error(e1);
      throw e1;
    }
    getResponseInfo(null);
    return responseCode;
  }

  @Override
  public String getResponseMessage() throws IOException
  {

    // Same retry pattern as getResponseCode, returning the message instead.
    while (true)
    {
      if (ipConnected || ipImpls.size() <= 0)
      {
        break;
      }
      getRequestInfo(ipImpls.get(0));
      try
      {
        String responseMessage = ipImpls.get(0).getResponseMessage();
        impl = ipImpls.get(0);
        ipConnected = true;
        getResponseInfo(null);
        return responseMessage;
      } catch (SocketException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (SocketTimeoutException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (IOException e)
      {
        error(e);
        throw e;
      }
    }
    getRequestInfo();
    String responseMessage;
    try
    {
      responseMessage = this.impl.getResponseMessage();
    } catch (IOException e1)
    {
      error(e1);
      throw e1;
    }
    getResponseInfo(null);
    return responseMessage;
  }

  @Override
  public void setChunkedStreamingMode(int chunklen)
  {
    this.impl.setChunkedStreamingMode(chunklen);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setChunkedStreamingMode(chunklen);
    }
  }

  @Override
  public void setFixedLengthStreamingMode(int contentLength)
  {
    this.impl.setFixedLengthStreamingMode(contentLength);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setFixedLengthStreamingMode(contentLength);
    }
  }

  @Override
  public boolean getDefaultUseCaches()
  {
    return this.impl.getDefaultUseCaches();
  }

  @Override
  public void setDefaultUseCaches(boolean defaultusecaches)
  {
    this.impl.setDefaultUseCaches(defaultusecaches);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setDefaultUseCaches(defaultusecaches);
    }
  }

  @Override
  public boolean getDoInput()
  {
    return this.impl.getDoInput();
  }

  @Override
  public void setDoInput(boolean doinput)
  {
    this.impl.setDoInput(doinput);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setDoInput(doinput);
    }
  }

  @Override
  public boolean getDoOutput()
  {
    return this.impl.getDoOutput();
  }

  @Override
  public void setDoOutput(boolean dooutput)
  {
    this.impl.setDoOutput(dooutput);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setDoOutput(dooutput);
    }
  }

  @Override
  public long getExpiration()
  {
    return this.impl.getExpiration();
  }

  @Override
  public String getHeaderField(int pos)
  {
    // Header getters do not throw IOException, so the head per-IP connection is adopted at once
    // without a retry loop.
    if (!ipConnected && ipImpls.size() > 0)
    {
      getRequestInfo(ipImpls.get(0));
      String headerField = ipImpls.get(0).getHeaderField(pos);
      impl = ipImpls.get(0);
      ipConnected = true;
      getResponseInfo(null);
      return headerField;
    }
    getRequestInfo();
    String headerField = this.impl.getHeaderField(pos);
    getResponseInfo(null);
    return headerField;
  }

  @Override
  public String getHeaderField(String name)
  {
    if (!ipConnected && ipImpls.size() > 0)
    {
      getRequestInfo(ipImpls.get(0));
      String headerField = ipImpls.get(0).getHeaderField(name);
      impl = ipImpls.get(0);
      ipConnected = true;
      getResponseInfo(null);
      return headerField;
    }
    getRequestInfo();
    String headerField = this.impl.getHeaderField(name);
    getResponseInfo(null);
    return headerField;
  }

  @Override
  public int getHeaderFieldInt(String name, int Default)
  {
    // Reads only impl; unlike the other header getters it never switches to a per-IP connection.
    getRequestInfo();
    int headerFieldInt = this.impl.getHeaderFieldInt(name, Default);
    getResponseInfo(null);
    return headerFieldInt;
  }

  @Override
  public String getHeaderFieldKey(int pos)
  {
    if (!ipConnected && ipImpls.size() > 0)
    {
      getRequestInfo(ipImpls.get(0));
      String headerFieldKey = ipImpls.get(0).getHeaderFieldKey(pos);
      impl = ipImpls.get(0);
      ipConnected = true;
      getResponseInfo(null);
      return headerFieldKey;
    }
    getRequestInfo();
    String headerFieldKey = this.impl.getHeaderFieldKey(pos);
    getResponseInfo(null);
    return headerFieldKey;
  }

  @Override
  public Map<String, List<String>> getHeaderFields()
  {
    if (!ipConnected && ipImpls.size() > 0)
    {
      getRequestInfo(ipImpls.get(0));
      Map<String, List<String>> headerFields = ipImpls.get(0).getHeaderFields();
      impl = ipImpls.get(0);
      ipConnected = true;
      getResponseInfo(null);
      return headerFields;
    }
    getRequestInfo();
    Map<String, List<String>> headerFields = this.impl.getHeaderFields();
    getResponseInfo(null);
    return headerFields;
  }

  @Override
  public long getIfModifiedSince()
  {
    return this.impl.getIfModifiedSince();
  }

  @Override
  public void setIfModifiedSince(long ifmodifiedsince)
  {
    this.impl.setIfModifiedSince(ifmodifiedsince);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setIfModifiedSince(ifmodifiedsince);
    }
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    // Same retry order as connect; a returned stream is wrapped so bytes and the response end are
    // reported when it completes.
    while (true)
    {
      if (ipConnected || ipImpls.size() <= 0)
      {
        break;
      }
      getRequestInfo(ipImpls.get(0));
      try
      {
        InputStream inputStream = ipImpls.get(0).getInputStream();
        impl = ipImpls.get(0);
        ipConnected = true;
        if (inputStream != null)
        {
          CountingInputStream countingStream = new CountingInputStream(inputStream);
          getResponseInfo(countingStream);
          return countingStream;
        }
        getResponseInfo(null);
        return null;
      } catch (SocketException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (SocketTimeoutException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (IOException e)
      {
        error(e);
        throw e;
      }
    }
    getRequestInfo();
    try
    {
      InputStream inputStream = this.impl.getInputStream();
      if (inputStream != null)
      {
        CountingInputStream countingStream = new CountingInputStream(inputStream);
        getResponseInfo(countingStream);
        return countingStream;
      }
      getResponseInfo(null);
      return null;
    } catch (IOException e1)
    {
      this.error(e1);
      throw e1;
    }
  }

  @Override
  public long getLastModified()
  {
    return this.impl.getLastModified();
  }

  @Override
  public OutputStream getOutputStream() throws IOException
  {
    // Same retry order as connect; the output stream's listener reports sent bytes and finishes
    // the request. No response info is read here, since the body may not be sent yet.
    while (true)
    {
      if (ipConnected || ipImpls.size() <= 0)
      {
        break;
      }
      getRequestInfo(ipImpls.get(0));
      try
      {
        OutputStream outputStream = ipImpls.get(0).getOutputStream();
        impl = ipImpls.get(0);
        ipConnected = true;
        if (outputStream != null)
        {
          CountingOutputStream countingStream = new CountingOutputStream(outputStream);
          addStreamCompleteListener(countingStream);
          return countingStream;
        }
        return null;
      } catch (SocketException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (SocketTimeoutException e)
      {
        error(e);
        ipImpls.remove(0);
      } catch (IOException e)
      {
        error(e);
        throw e;
      }
    }
    OutputStream outputStream;
    try
    {
      getRequestInfo();
      outputStream = this.impl.getOutputStream();
    } catch (IOException e1)
    {
      this.error(e1);
      throw e1;
    }
    if (outputStream != null)
    {
      CountingOutputStream countingStream = new CountingOutputStream(outputStream);
      addStreamCompleteListener(countingStream);
      return countingStream;
    }
    return null;
  }

  @Override
  public int getReadTimeout()
  {
    return this.impl.getReadTimeout();
  }

  @Override
  public void setReadTimeout(int timeoutMillis)
  {
    this.impl.setReadTimeout(timeoutMillis);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setReadTimeout(timeoutMillis);
    }
  }

  @Override
  public Map<String, List<String>> getRequestProperties()
  {
    return this.impl.getRequestProperties();
  }

  @Override
  public String getRequestProperty(String name)
  {
    return this.impl.getRequestProperty(name);
  }

  @Override
  public URL getURL()
  {
    // After a per-IP connection wins this returns its URL, whose host is the one in ipList, not
    // the URL given to the superclass.
    return this.impl.getURL();
  }

  @Override
  public boolean getUseCaches()
  {
    return this.impl.getUseCaches();
  }

  @Override
  public void setUseCaches(boolean usecaches)
  {
    this.impl.setUseCaches(usecaches);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setUseCaches(usecaches);
    }
  }

  @Override
  public void setRequestProperty(String key, String value)
  {
    impl.setRequestProperty(key, value);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setRequestProperty(key, value);
    }
  }

  @Override
  public String toString()
  {
    return this.impl.toString();
  }

  private void error(Exception error)
  {
    // All failures in this wrapper are reported through this one tracer call.
    HttpTracer.recordException(error);
  }

  /**
   * A trace is begun for impl's hash code. Details are filled in only when startTransaction returns
   * true.
   */
  private void getRequestInfo()
  {
    // usingProxy below goes through this class to impl.
    if (HttpTracer.startTransaction(impl.hashCode(), ReportKeys.HTTPURLCONNECTION))
    {
      HttpTracer.setUrl(impl.getURL().toString());
      HttpTracer.setUseProxy(usingProxy());
      try
      {
        // Only the first value of each header is recorded and null keys are skipped. Any exception
        // is swallowed because the standard class throws IllegalStateException from
        // getRequestProperties once connected, and tracing must not break the caller.
        for (Entry<String, List<String>> entry : impl.getRequestProperties().entrySet())
        {
          if (entry.getKey() != null)
          {
            HttpTracer.addRequestHeader(entry.getKey(), entry.getValue().get(0));
          }
        }
      } catch (Exception e)
      {
      }
    }
  }

  private void getRequestInfo(HttpsURLConnection conn)
  {
    // Only called while no per-IP connection has won, so impl is still the original connection:
    // the trace reports the original URL with this candidate's host as server host, every listed
    // host, the multi-IP flag and the lookup time.
    if (HttpTracer.startTransaction(conn.hashCode(), ReportKeys.HTTPURLCONNECTION))
    {
      HttpTracer.setUrl(impl.getURL().toString());
      HttpTracer.setUseProxy(usingProxy());
      HttpTracer.setServerHost(conn.getURL().getHost());
      for (String ip : ipList)
      {
        HttpTracer.addIp(ip);
      }
      HttpTracer.setMultiIp(true);
      HttpTracer.setDnsTime(dnsTime);
      try
      {
        for (Entry<String, List<String>> entry : conn.getRequestProperties().entrySet())
        {
          if (entry.getKey() != null)
          {
            HttpTracer.addRequestHeader(entry.getKey(), entry.getValue().get(0));
          }
        }
      } catch (Exception e)
      {
      }
    }
  }

  private void getResponseInfo(CountingInputStream countingInputStream)
  {
    // Status and headers are filled only when a trace is current and its response end time is
    // still 0, so a finished trace is not overwritten.
    if (TransactionContext.getCurrentBuilder() != null &&
        TransactionContext.getCurrentBuilder().getResponseEndTime() == 0)
    {
      HttpTracer.startResponse();
      int statusCode = 0;
      try
      {
        // When reading the status fails the exception is recorded and 0 is reported as the status
        // code.
        statusCode = impl.getResponseCode();
      } catch (IOException e)
      {
        error(e);
      }
      HttpTracer.setStatusCode(statusCode);
      for (Entry<String, List<String>> entry : impl.getHeaderFields().entrySet())
      {
        if (entry.getKey() != null)
        {
          HttpTracer.addResponseHeader(entry.getKey(), entry.getValue().get(0));
        }
      }
    }

    // With a stream, received bytes are added when it completes; otherwise the known content
    // length is added now, and -1 (unknown) adds nothing.
    if (countingInputStream != null)
    {
      countingInputStream
          .addStreamCompleteListener(new StreamCompleteListener()
          {
            @Override
            public void streamError(StreamCompleteEvent event)
            {
              // On a stream error the bytes read so far are added but gotBytesReceived stays
              // false, and the exception is recorded.
              HttpTracer.addReceivedBytes(event.getBytes());
              HttpsURLConnectionExtension.this.error(event.getException());
            }

            @Override
            public void streamComplete(StreamCompleteEvent event)
            {
              long contentLength = HttpsURLConnectionExtension.this.impl.getContentLength();
              long bytes = event.getBytes();
              // A known Content-Length wins over the counted bytes: with a length of 1024 and 900
              // bytes read, 1024 is recorded.
              if (contentLength > -1L)
              {
                bytes = contentLength;
              }
              if (!HttpsURLConnectionExtension.this.gotBytesReceived)
              {
                HttpTracer.addReceivedBytes(bytes);
                HttpsURLConnectionExtension.this.gotBytesReceived = true;
              }
              HttpTracer.endResponse();
            }
          });
    } else
    {
      int length = impl.getContentLength();
      if (length > -1 && !gotBytesReceived)
      {
        HttpTracer.addReceivedBytes(length);
        gotBytesReceived = true;
      }
    }
  }

  private Object getContentInfo(Object content)
  {
    // A stream result is wrapped and its listener ends the response; any other content ends the
    // response right after status and headers are recorded.
    if (content instanceof InputStream)
    {
      CountingInputStream stream = new CountingInputStream((InputStream) content);
      getResponseInfo(stream);
      return stream;
    }
    getResponseInfo(null);
    HttpTracer.endResponse();
    return content;
  }

  private void addStreamCompleteListener(CountingOutputStream os)
  {
    os.addStreamCompleteListener(new StreamCompleteListener()
    {
      @Override
      public void streamError(StreamCompleteEvent event)
      {
        HttpTracer.addSendBytes(event.getBytes());
        HttpsURLConnectionExtension.this.error(event.getException());
      }

      @Override
      public void streamComplete(StreamCompleteEvent event)
      {
        // A parseable content-length request property replaces the counted bytes; an unparseable
        // one such as "abc" is ignored and the counted bytes are used.
        String contentLengthHeader = HttpsURLConnectionExtension.this.impl
            .getRequestProperty("content-length");
        long bytes = event.getBytes();
        if (contentLengthHeader != null)
        {
          try
          {
            bytes = Long.parseLong(contentLengthHeader);
          } catch (NumberFormatException e)
          {
          }
        }
        HttpTracer.addSendBytes(bytes);
        // Marks the request as fully sent once its size has been added.
        HttpTracer.finishRequest();
      }
    });
  }

  @Override
  public Principal getPeerPrincipal() throws SSLPeerUnverifiedException
  {
    return impl.getPeerPrincipal();
  }

  @Override
  public Principal getLocalPrincipal()
  {
    return impl.getLocalPrincipal();
  }

  @Override
  public HostnameVerifier getHostnameVerifier()
  {
    return impl.getHostnameVerifier();
  }

  @Override
  public void setHostnameVerifier(HostnameVerifier verifier)
  {
    impl.setHostnameVerifier(verifier);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setHostnameVerifier(verifier);
    }
  }

  @Override
  public SSLSocketFactory getSSLSocketFactory()
  {
    return impl.getSSLSocketFactory();
  }

  @Override
  public void setSSLSocketFactory(SSLSocketFactory factory)
  {
    impl.setSSLSocketFactory(factory);
    for (HttpsURLConnection connection : ipImpls)
    {
      connection.setSSLSocketFactory(factory);
    }
  }
}
