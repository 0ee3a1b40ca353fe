/*
 * Wraps a ProxySelector, returning its choices unchanged while flagging the current trace as
 * proxied when the first choice is not NO_PROXY.
 */
package com.netease.mam.agent.http;

import com.netease.mam.agent.tracer.HttpTracer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public class OkhttpProxySelectorWraper extends ProxySelector
{

  private ProxySelector impl;

  public OkhttpProxySelectorWraper(ProxySelector proxySelector)
  {
    this.impl = proxySelector;
  }

  @Override
  public List<Proxy> select(URI uri)
  {
    List<Proxy> list = impl.select(uri);
    // A null or empty list leaves the trace flag untouched.
    if (list != null && list.size() > 0 && !list.get(0).equals(Proxy.NO_PROXY))
    {
      HttpTracer.setUseProxy(true);
    }
    return list;
  }

  @Override
  public void connectFailed(URI uri, SocketAddress socketAddress, IOException ioexception)
  {
    impl.connectFailed(uri, socketAddress, ioexception);
  }

}
