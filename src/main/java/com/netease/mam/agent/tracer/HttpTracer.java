/*
 * Records one HTTP transaction at a time in the current builder that TransactionContext holds, and
 * every hook reads and writes that builder. Most hooks return at once when no builder exists, so
 * callers can invoke them unconditionally. A transaction opens with startTransaction and gathers
 * timings, addresses, headers and byte counts. It closes in one of two ways: cacheAndRemove keeps
 * the built state in the context's transaction list, while reportAndRemove sends it to the debug
 * reporter, first chaining any cached states in front of it as redirects. Both remove the builder,
 * so later hooks do nothing until the next start.
 */
package com.netease.mam.agent.tracer;

import android.text.TextUtils;

import com.netease.mam.agent.MamAgent;
import com.netease.mam.agent.report.DebugReporter;
import com.netease.mam.agent.util.ProxyUtil;

/**
 * Static hooks that record the stages and details of the currently traced HTTP transaction.
 */
public class HttpTracer {

  /**
   * If the same hash code is already being traced, this returns false without a reset, so its
   * timings survive a repeated start. An earlier transaction that has a response end time is
   * reported first; one without it is not reported here. resetCurrent must leave a new builder in
   * place, because the next lines use it.
   */
  public static boolean startTransaction(int hashcode, String httpLibrary) {
    if (!isNotTracing()) {

      if (TransactionContext.getCurrentBuilder().getHashCode() == hashcode) {
        return false;
      }

      if (TransactionContext.getCurrentBuilder().getResponseEndTime() > 0L) { // previous transaction
        reportAndRemove();
      }
    }

    TransactionContext.resetCurrent();
    TransactionContext.getCurrentBuilder().setHashCode(hashcode);
    TransactionContext.getCurrentBuilder().markRequestStart();
    TransactionContext.getCurrentBuilder().setHttpLibrary(httpLibrary);
    return true;
  }

  public static void startResponse() {
    if (isNotTracing())
      return;
    // Acts only before a response end exists, so a late call cannot move the timings; response
    // start is marked before request end.
    if (TransactionContext.getCurrentBuilder().getResponseEndTime() == 0L) {
      TransactionContext.getCurrentBuilder().markResponseStart();
      TransactionContext.getCurrentBuilder().markRequestEnd();
    }
  }

  public static void finishRequest() {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().markRequestEnd();
  }

  public static boolean hasSslHandShakeBegun() {
    if (isNotTracing())
      return false;
    return TransactionContext.getCurrentBuilder().getSslHandShakeBegin() > 0L;
  }

  public static void startSslHandShake() {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().markSslHandShakeBegin();
  }

  public static boolean hasSslHandShakeEnded() {
    if (isNotTracing())
      return false;
    return TransactionContext.getCurrentBuilder().getSslHandShakeEnd() > 0L;
  }

  public static void endSslHandShake() {
    if (isNotTracing()) {
      return;
    }
    // A finished SSL handshake also ends the TCP connect stage, so both are marked together.
    TransactionContext.getCurrentBuilder().markSslHandShakeEnd();
    TransactionContext.getCurrentBuilder().markTcpConnectEnd();
  }

  public static void markResponseReceived() {
    if (isNotTracing())
      return;
    // Leaves a response end time set, which is what the finish methods wait for.
    TransactionContext.getCurrentBuilder().markResponseStart();
    TransactionContext.getCurrentBuilder().markResponseEnd();
  }

  public static void finishHeaders() {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().markFinishHeaders();
  }

  public static boolean hasFirstPackage() {
    if (isNotTracing()) {
      return false;
    }
    return TransactionContext.getCurrentBuilder().getFirstPackageTime() > 0L;
  }

  public static void markReadEnd() {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().markReadEnd();
  }

  public static void finishTransaction() {
    if (isNotTracing())
      return;
    // Without a response end time the builder stays open. Otherwise the end is marked again and
    // the state is cached, not reported, so it can lead a redirect chain that is reported with a
    // later transaction.
    if (TransactionContext.getCurrentBuilder().getResponseEndTime() == 0L) {
      return;
    }
    TransactionContext.getCurrentBuilder().markResponseEnd();
    cacheAndRemove();
  }

  public static void finishTransactionWithError() {
    if (isNotTracing())
      return;
    // Same gate as finishTransaction, but the state is reported now, along with any cached
    // redirect states.
    if (TransactionContext.getCurrentBuilder().getResponseEndTime() == 0L) {
      return;
    }
    TransactionContext.getCurrentBuilder().markResponseEnd();
    reportAndRemove();
  }

  /**
   * Marks the response end and reports the transaction at once.
   */
  public static void endResponse() {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().markResponseEnd();
    reportAndRemove();
  }

  public static void onDnsStart() {
    if (isNotTracing())
      return;
  }

  public static void setDnsTime(long dnsTime) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setDnsTime(dnsTime);
  }

  public static void onDnsEnd() {
    if (isNotTracing())
      return;
  }

  public static void setUrl(String url) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setUrl(url);
  }

  public static void setServerHost(String host) {
    // The host lands in the same serverIP field as a real address.
    setServerIpAddress(host);
  }

  public static boolean hasNoIps() {
    // When nothing is traced, this reports that IPs are present.
    if (isNotTracing())
      return false;
    return TransactionContext.getCurrentBuilder().getIps().isEmpty();

  }

  public static void setNetworkIndex(int index) {
    if (isNotTracing()) {
      return;
    }
    // Marks the TCP connect begin and stores the index as the tag that finishFirstPackageCount
    // compares against.
    TransactionContext.getCurrentBuilder().markTcpConnectBegin();
    TransactionContext.getCurrentBuilder().setTag(index);
  }

  public static void finishFirstPackageCount(int number) {
    if (isNotTracing()) {
      return;
    }
    // Example with tag 2 and expected count 1: a call with 2 raises the finished count from 0 to 1
    // and marks the TCP connect end; a second call with 2 fails the 1 < 1 check and does nothing;
    // a call with 3 never matches.
    if (TransactionContext.getCurrentBuilder().getTag() == number
            && TransactionContext.getCurrentBuilder().finishedPackageCount() < TransactionContext
            .getCurrentBuilder().expectedPackageCount()) {
      TransactionContext.getCurrentBuilder().increaseFinishedPackageCount();
      TransactionContext.getCurrentBuilder().markTcpConnectEnd();
    }
  }

  public static void addIp(String ip) {
    if (isNotTracing()) {
      return;
    }
    // Skips an address equal to one already recorded, so each IP appears once.
    for (String currentIP : TransactionContext.getCurrentBuilder().getIps()) {
      if (ip.equals(currentIP)) {
        return;
      }
    }
    TransactionContext.getCurrentBuilder().addIp(ip);
  }

  public static void setMultiIp(boolean multiIp) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setHttpDns(multiIp);
  }

  public static void setProtocolVersion(String version) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setProtocolVersion(version);
  }

  /**
   * Native events count only between startCapture and stopCapture of the current transaction.
   */
  public static boolean isNativeEventIgnored() {
    // Only the presence of the capture key matters; the true stored by startCapture is never read.
    return isNotTracing() || !TransactionContext.getAttributes().containsKey("capture");
  }

  public static void startCapture() {
    if (isNotTracing())
      return;
    TransactionContext.getAttributes().put("capture", true);
  }

  public static void stopCapture() {
    if (isNotTracing())
      return;
    TransactionContext.getAttributes().remove("capture");
  }

  public static void setRequestId(int requestId) {
    if (isNotTracing())
      return;
    TransactionContext.getAttributes().put("requestId", requestId);
  }

  public static void setResultCode(int resultCode) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setErrorCode(resultCode);
  }

  public static boolean isLookupStarted() {
    if (isNotTracing())
      return false;
    // Becomes true once markLookupStart has raised the DNS counter above zero; each such call adds
    // one.
    return TransactionContext.getCurrentBuilder().getDnsNumber() > 0;
  }

  public static void markLookupStart() {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setDnsNumber(TransactionContext.getCurrentBuilder().getDnsNumber() + 1);
  }

  public static void setServerIpAddress(String ip) {
    if (isNotTracing()) {
      return;
    }
    TransactionContext.getCurrentBuilder().setServerIP(ip);
  }

  public static boolean hasServerIp() {
    if (isNotTracing()) {
      return false;
    }
    String ip = TransactionContext.getCurrentBuilder().getServerIP();
    // TransactionState.undefined counts as no server IP, the same as null or empty.
    return !TextUtils.isEmpty(ip) && !TransactionState.undefined.equals(ip);
  }

  public static void onServerIpNoop(String ip) {
  }

  public static void setStatusCode(int statusCode) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setStatusCode(statusCode);
  }

  public static void addRedirectUrl(String url) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().getRedirectUrls().add(url);
  }

  public static void addRequestHeader(String name, String value) {
    if (isNotTracing())
      return;

    TransactionContext.getCurrentBuilder().getRequestHeaders().put(name, value);
  }

  public static void addResponseHeader(String name, String value) {
    if (isNotTracing())
      return;

    // Unlike request headers, response headers are kept only while an agent instance exists.
    if (MamAgent.get() == null) {
      return;
    }

    TransactionContext.getCurrentBuilder().getResponseHeaders().put(name, value);
  }

  public static void addSendBytes(long sendBytes) {
    if (isNotTracing())
      return;
    long origin = TransactionContext.getCurrentBuilder().getSendBytes();
    // Adds to the running total: 100 bytes then 250 bytes gives 350.
    TransactionContext.getCurrentBuilder().setSendBytes(sendBytes + origin);
  }

  public static void addReceivedBytes(long receivedBytes) {
    if (isNotTracing())
      return;
    long origin = TransactionContext.getCurrentBuilder().getReceivedBytes();
    TransactionContext.getCurrentBuilder().setReceivedBytes(receivedBytes + origin);
  }

  public static void recordException(Exception e) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setException(e);
    // An exception ends the transaction at once; it is reported even if no response end was
    // marked.
    reportAndRemove();
  }

  public static void setUseProxy(boolean useProxy) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setHttpProxy(useProxy);
  }

  public static void setUseClientOrSystemProxy(boolean clientProxy) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setHttpProxy(ProxyUtil.isProxyEnabled(clientProxy));
  }

  public static void setSsid(String ssid) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setSsid(ssid);
  }

  public static void addDnsServerIp(String dnsServerIp) {
    if (isNotTracing()) return;
    TransactionContext.getCurrentBuilder().getDnsServerIps().add(dnsServerIp);
  }

  private static void reportState(TransactionState state) {
    // Without a reporter or a state nothing is reported, and the cached states stay in the list.
    if (DebugReporter.getInstance() == null || state == null) {
      return;
    }

    // link cached redirect transactions into a single chain before reporting
    if (!TransactionContext.getTransactionList().isEmpty()) {
      // RedirectChain copies the list, so clearing it leaves the chain intact; the current state
      // goes last and the first cached state becomes the reported root. Example: cached A and B
      // plus current C report A, whose redirection is B, whose redirection is C.
      RedirectChain chain = new RedirectChain(TransactionContext.getTransactionList());
      TransactionContext.getTransactionList().clear();
      chain.addState(state);
      state = chain.linkRedirections();
      TransactionContext.removeTransactionList();
    }

    DebugReporter.getInstance().report(state);
  }

  public static boolean isNotTracing() {
    return TransactionContext.getCurrentBuilder() == null;
  }

  private static void cacheAndRemove() {
    if (TransactionContext.getCurrentBuilder() != null) {

      // The state is built even without an agent but is cached only when MamAgent.get() returns
      // one; the builder is removed either way.
      TransactionState state = TransactionContext.getCurrentBuilder().build();
      if (MamAgent.get() != null) {
        TransactionContext.getTransactionList().add(state);
      }
    }

    TransactionContext.remove();
  }


  private static void reportAndRemove() {
    if (TransactionContext.getCurrentBuilder() != null) {
      reportState(TransactionContext.getCurrentBuilder().build());
    }
    TransactionContext.remove();
  }

  public static void setOperator(String operatorName) {
    if (isNotTracing())
      return;
    TransactionContext.getCurrentBuilder().setOperator(operatorName);
  }
}
