/*
 * Records one traced HTTP request. A mutable TransactionBuilder collects timings, byte counts,
 * DNS, SSL, TCP, header and error details while the request runs. build() copies them into a
 * TransactionState, and toJSONObject turns that into the uploaded JSON. Timestamps are wall-clock
 * values derived from two readings taken by markRequestStart: each later mark adds the
 * TimeUtil.getClockTime time elapsed since the start to the start's wall time. Both constructors
 * copy list and map references, so a builder and its state share those collections. Sampling rate,
 * network index, error index, process id, client IP and HTTPDNS fields exist only on the state and
 * are set after build.
 */
package com.netease.mam.agent.tracer;

import android.text.TextUtils;

import com.netease.mam.agent.util.ReportKeys;
import com.netease.mam.agent.util.TimeUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

public class TransactionState implements JsonSerializable {

    /**
     * Initial serverIP of every new TransactionBuilder, so a state whose server address was never
     * set reports this string instead of null.
     */
    public static final String undefined = "undefined";
    // 下面属性会上传服务端
    private String url;
    private List<String> ips = new ArrayList<String>();
    private int statusCode;
    private int errorCode;
    private String errorMsg;
    private long errorTime;

    private int network;
    /** 无需上传服务端 */
    private long startClockTime;

    /**
     * These times, and errorTime, are requestStartTime plus the clock time elapsed since
     * markRequestStart, so all share one wall-clock base. A value of 0 means the matching mark was
     * never called, or was cleared.
     */
    private long requestStartTime;
    private long requestEndTime;
    private long responseStartTime;
    private long responseEndTime;
    private long firstPackageTime;
    private long finishHeadersTime;

    private long readEndTime;
    private long dnsTime;
    private int dnsNumber;
    /**
     * setException adds one to this count for each UnknownHostException it records.
     */
    private int dnsFailNumber;

    private long sendBytes;
    private long receivedBytes;

    private boolean httpDns;


    private long sslHandShakeBegin;
    private long sslHandShakeEnd;

    private String serverIP;

    private String dnsServer;

    private String unknownNetwork;

    // 运营商
    private String operator;
    private List<String> dnsServerIps = new ArrayList<String>();
    // http 版本
    private String protocolVersion;

    // WiFi ssid
    private String ssid;
    // WiFi bssid
    private String bssid;

    private boolean useVPN;

    private List<String> redirectUrls = new ArrayList<String>();
    private Map<String,String> requestHeaders = new HashMap<String,String>();
    private Map<String,String> responseHeaders = new HashMap<String,String>();
    /**
     * Neither constructor copies this; only setRedirectionState sets it. toJSONObject nests it
     * under "redirection" by calling its toJSONObject, so a chain of redirects becomes nested
     * objects.
     */
    private TransactionState redirectionState;
    /**
     * Held in memory only and never written by toJSONObject; errorMsg carries its class name and
     * message instead.
     */
    private Exception exception;
    private boolean httpProxy;
    /**
     * Copied from the builder, where markTcpConnectEnd computes it as tcpConnectEnd minus
     * tcpConnectBegin, narrowed to int.
     */
    private int tcpConnectTime;
    private String httpLibrary;

    /**
     * Neither this nor any state field declared below it is set by the constructor. A state built
     * straight from a builder therefore holds 0 or null here until the setters are called.
     */
    private int processId;

    private int networkIndex;

    private int errorIndex;
    /**
     * Read and written through getSamplingRate and setSamplingRate. It is uploaded under the
     * "samplingRate" key, and only when it is positive.
     */
    private int samplePercent;

    private String clientIp;

    /**
     * HTTPDNS请求类型
     */
    private int httpdnsType;

    /**
     * HTTPDNS CNAME
     */
    private String cname;

    /**
     * HTTPDNS Vendor
     */
    private String vendor;

    /**
     * HTTPDNS 客户端出口ip
     */
    private String httpdnsClientIp;

    /**
     * HTTPDNS 客户端output line
     */
    private int httpdnsClientLine;

    /**
     * Copies every builder field except hashCode, tag, tcpConnectBegin, tcpConnectEnd,
     * finishedPackageCount and redirectionState. Lists and maps are shared by reference, not
     * copied.
     */
    public TransactionState(TransactionState.TransactionBuilder builder) {
        this.url = builder.url;
        this.ips = builder.ips;
        this.serverIP = builder.serverIP;
        this.dnsServer = builder.dnsServer;
        this.httpProxy = builder.httpProxy;
        this.statusCode = builder.statusCode;
        this.errorCode = builder.errorCode;
        this.errorMsg = builder.errorMsg;
        this.errorTime = builder.errorTime;
        this.network = builder.network;
        this.requestStartTime = builder.requestStartTime;
        this.startClockTime = builder.startClockTime;
        this.requestEndTime = builder.requestEndTime;
        this.responseStartTime = builder.responseStartTime;
        this.responseEndTime = builder.responseEndTime;
        this.firstPackageTime = builder.firstPackageTime;
        this.finishHeadersTime = builder.finishHeadersTime;
        this.readEndTime = builder.readEndTime;
        this.dnsTime = builder.dnsTime;
        this.dnsNumber = builder.dnsNumber;
        this.dnsFailNumber = builder.dnsFailNumber;
        this.sendBytes = builder.sendBytes;
        this.receivedBytes = builder.receivedBytes;
        this.httpDns = builder.httpDns;
        this.exception = builder.exception;
        this.redirectUrls = builder.redirectUrls;
        this.requestHeaders = builder.requestHeaders;
        this.responseHeaders = builder.responseHeaders;
        this.sslHandShakeBegin = builder.sslHandShakeBegin;
        this.sslHandShakeEnd = builder.sslHandShakeEnd;
        this.tcpConnectTime = builder.tcpConnectTime;
        this.unknownNetwork = builder.unknownNetwork;
        this.operator = builder.operator;
        this.dnsServerIps = builder.dnsServerIps;
        this.protocolVersion = builder.protocolVersion;
        this.ssid = builder.ssid;
        this.bssid = builder.bssid;
        this.useVPN = builder.useVPN;
        this.httpLibrary = builder.httpLibrary;
    }

    /**
     * Falls back to the field name itself when ReportKeys.keyAliases has no entry, so an unmapped
     * field is uploaded under its Java name.
     */
    public static String getJsonKey(String name) {
        String jsonKey = ReportKeys.keyAliases.get(name);
        if (jsonKey != null) {
            return jsonKey;
        }
        return name;
    }

    public int getTcpConnectTime() {
        return tcpConnectTime;
    }

    public long getSslHandShakeBegin() {
        return sslHandShakeBegin;
    }

    public long getSslHandShakeEnd() {
        return sslHandShakeEnd;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the live list shared with the builder, so changes through either one are visible in
     * both.
     */
    public List<String> getIps() {
        return ips;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public long getErrorTime() {
        return errorTime;
    }

    public int getNetwork() {
        return network;
    }

    public long getRequestStartTime() {
        return requestStartTime;
    }

    public long getRequestEndTime() {
        return requestEndTime;
    }

    public long getResponseStartTime() {
        return responseStartTime;
    }

    public void setResponseStartTime(long responseStartTime) {
        this.responseStartTime = responseStartTime;
    }

    public long getResponseEndTime() {
        return responseEndTime;
    }

    public long getFirstPackageTime() {
        return firstPackageTime;
    }

    public long getFinishHeadersTime() {
        return finishHeadersTime;
    }

    public boolean isHttpProxy() {
        return httpProxy;
    }

    public String getServerIP() {
        return serverIP;
    }

    public long getReadEndTime() {
        return readEndTime;
    }

    public long getDnsTime() {
        return dnsTime;
    }

    public int getDnsNumber() {
        return dnsNumber;
    }

    public int getDnsFailNumber() {
        return dnsFailNumber;
    }

    public long getSendBytes() {
        return sendBytes;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public List<String> getRedirectUrls() {
        return redirectUrls;
    }

    public Map<String,String> getRequestHeaders() {
        return requestHeaders;
    }

    public TransactionState getRedirectionState() {
        return redirectionState;
    }

    public void setRedirectionState(TransactionState redirectionState) {
        this.redirectionState = redirectionState;
    }

    public Map<String,String> getResponseHeaders() {
        return responseHeaders;
    }

    public boolean isHttpDns() {
        return httpDns;
    }

    public void setHttpDns(boolean httpDns) {
        this.httpDns = httpDns;
    }

    public Exception getException() {
        return exception;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    /**
     * First value wins: once dnsServer is non-null, including a value copied from the builder,
     * later calls are ignored. This method cannot clear it back to null.
     */
    public void setDnsServer(String server) {
        if (this.dnsServer != null) {
            return;
        }
        this.dnsServer = server;
    }

    public String getUnknownNetwork() {
        return unknownNetwork;
    }

    public String getOperator() {
        return operator;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    public List<String> getDnsServerIps() {
        return dnsServerIps;
    }

    public void setErrorIndex(int errorIndex) {
        this.errorIndex = errorIndex;
    }

    public int getProcessId() {
        return processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public String getHttpLibrary() {
        return httpLibrary;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public boolean isUseVPN(){
        return useVPN;
    }

    public int getSamplingRate() {
        return samplePercent;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplePercent = samplingRate;
    }

    public void setNetworkIndex(int index) {
        this.networkIndex = index;
    }

    public void setHttpdnsType(int httpdnsType) {
        this.httpdnsType = httpdnsType;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setHttpdnsClientIp(final String clientIp) {
        this.httpdnsClientIp = clientIp;
    }

    public void setHttpdnsClientLine(int line) {
        this.httpdnsClientLine = line;
    }

    /**
     * The new builder starts from this state's values and shares its lists and maps, so addIp or
     * addRequestHeader on it also changes this state. Redirection state and the state-only fields
     * are not carried over and start at their defaults.
     */
    public TransactionBuilder newBuilder(){
        return new TransactionBuilder(this);
    }

    @Override
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject serializedTransaction = new JSONObject();
        serializedTransaction.put(getJsonKey("url"),getUrl());
        JSONArray ipArray = new JSONArray();
        for (String ip : getIps()) {
            ipArray.put(ip);
        }
        serializedTransaction.put(getJsonKey("ips"),ipArray);
        serializedTransaction.put(getJsonKey("statusCode"),getStatusCode());
        serializedTransaction.put(getJsonKey("errorCode"),getErrorCode());
        serializedTransaction.put(getJsonKey("errorMsg"),getErrorMsg());
        // In this code only setException sets errorTime, so a request that recorded no exception
        // leaves out this key.
        if (getErrorTime() > 0) {
            serializedTransaction.put(getJsonKey("errorTime"),getErrorTime());
        }
        serializedTransaction.put(getJsonKey("network"),getNetwork());
        // unknownNetwork is skipped only when null, but operator is skipped when null or empty,
        // because TextUtils.isEmpty checks both.
        if (getUnknownNetwork() != null) {
            serializedTransaction.put(getJsonKey("unknownNetwork"),getUnknownNetwork());
        }
        if (!TextUtils.isEmpty(getOperator())) {
            serializedTransaction.put(getJsonKey("operator"),getOperator());
        }
        serializedTransaction.put(getJsonKey("requestStartTime"),getRequestStartTime());
        serializedTransaction.put(getJsonKey("requestEndTime"),getRequestEndTime());
        serializedTransaction.put(getJsonKey("responseStartTime"),getResponseStartTime());
        serializedTransaction.put(getJsonKey("responseEndTime"),getResponseEndTime());
        serializedTransaction.put(getJsonKey("firstPackageTime"),getFirstPackageTime());
        serializedTransaction.put(getJsonKey("finishHeadersTime"),getFinishHeadersTime());
        serializedTransaction.put(getJsonKey("readEndTime"),getReadEndTime());
        serializedTransaction.put(getJsonKey("dnsTime"),getDnsTime());
        serializedTransaction.put(getJsonKey("dnsNumber"),getDnsNumber());
        serializedTransaction.put(getJsonKey("dnsFailNumber"),getDnsFailNumber());
        serializedTransaction.put(getJsonKey("sslHandShakeBegin"),this.getSslHandShakeBegin());
        serializedTransaction.put(getJsonKey("sslHandShakeEnd"),this.getSslHandShakeEnd());
        serializedTransaction.put(getJsonKey("sendBytes"),getSendBytes());
        serializedTransaction.put(getJsonKey("receivedBytes"),getReceivedBytes());
        // Recursion ends at the first state whose redirectionState is null.
        if (this.getRedirectionState() != null) {
            serializedTransaction.put(getJsonKey("redirection"),getRedirectionState().toJSONObject());
        }
        // Each header map becomes a nested JSONObject, and only when it has at least one entry. An
        // empty map leaves out the key.
        if (this.getRequestHeaders().size() > 0) {
            JSONObject requestHeaders = new JSONObject();
            for (Map.Entry<String,String> entry : this.getRequestHeaders().entrySet()) {
                requestHeaders.put(entry.getKey(),entry.getValue());
            }
            serializedTransaction.put(getJsonKey("requestHeaders"),requestHeaders);
        }
        if (this.getResponseHeaders().size() > 0) {
            JSONObject responseHeaders = new JSONObject();
            for (Map.Entry<String,String> entry : this.getResponseHeaders().entrySet()) {
                responseHeaders.put(entry.getKey(),entry.getValue());
            }
            serializedTransaction.put(getJsonKey("responseHeaders"),responseHeaders);
        }
        // The names looked up here, "useHttpDns" and "useProxy", differ from the field names
        // httpDns and httpProxy, so an alias table must use these names.
        serializedTransaction.put(getJsonKey("useHttpDns"),isHttpDns());
        serializedTransaction.put(getJsonKey("dnsServer"),this.getDnsServer());
        serializedTransaction.put(getJsonKey("serverIP"),getServerIP());
        serializedTransaction.put(getJsonKey("tcpConnectTime"),getTcpConnectTime());
        serializedTransaction.put(getJsonKey("useProxy"),isHttpProxy());
        serializedTransaction.put(getJsonKey("processId"),getProcessId());
        // networkIndex is always put, even when 0. errorIndex is put only when positive.
        serializedTransaction.put(getJsonKey("networkIndex"),networkIndex);
        if (errorIndex > 0) {
            serializedTransaction.put(getJsonKey("errorIndex"),getErrorIndex());
        }
        // The array is built only if the DNS server list has entries; otherwise the "dnsServerIps"
        // key is left out.
        JSONArray dnsServerIpArray = new JSONArray();
        if (getDnsServerIps().size() > 0) {
            for (String ip : getDnsServerIps()) {
                dnsServerIpArray.put(ip);
            }
            serializedTransaction.put(getJsonKey("dnsServerIps"),dnsServerIpArray);
        }
        if (getProtocolVersion() != null) {
            serializedTransaction.put(getJsonKey("protocolVersion"),getProtocolVersion());
        }

        // The builder starts ssid and bssid as "", so a builder-made state sends empty strings
        // unless a caller set them.
        serializedTransaction.put(getJsonKey("ssid"),getSsid());
        serializedTransaction.put(getJsonKey("bssid"),getBssid());
        serializedTransaction.put(getJsonKey("useVPN"),isUseVPN());
        // The field is samplePercent but the key looked up is "samplingRate", matching the getter
        // and setter names.
        if(samplePercent > 0) {
            serializedTransaction.put(getJsonKey("samplingRate"),samplePercent);
        }
        // clientIp and the HTTPDNS fields are put unconditionally, holding 0 or null defaults when
        // their setters were never called.
        serializedTransaction.put(getJsonKey("clientIp"),clientIp);
        serializedTransaction.put(getJsonKey("httpdnsType"),httpdnsType);
        serializedTransaction.put(getJsonKey("cname"),cname);
        serializedTransaction.put(getJsonKey("vendor"),vendor);
        serializedTransaction.put(getJsonKey("httpdnsClientIp"),httpdnsClientIp);
        serializedTransaction.put(getJsonKey("httpdnsClientLine"),httpdnsClientLine);
        return serializedTransaction;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public void setUnknownNetwork(String unknownNetwork) {
        this.unknownNetwork = unknownNetwork;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setUseVPN(boolean useVPN) {
        this.useVPN = useVPN;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setUrl(String url){
        this.url = url;
    }

    /**
     * Mutable accumulator for one request. TransactionContext.resetCurrent installs a new one per
     * thread. Most setters return this for chaining. setDnsServerIps, setProtocolVersion, setSsid,
     * setBssid, setUseVPN, setHttpLibrary, setUnknownNetwork and setOperator return void, so each
     * of them ends a chain.
     */
    public static class TransactionBuilder {
        private String url;
        private List<String> ips = new ArrayList<String>();
        private int statusCode;
        private int errorCode;
        private String errorMsg;
        private long errorTime;
        private int network;
        private long requestStartTime;
        private long startClockTime;
        private long requestEndTime;
        private long responseStartTime;
        private long responseEndTime;
        private long firstPackageTime;
        private long finishHeadersTime;
        private long readEndTime;
        private long dnsTime;
        private int dnsNumber;
        private int dnsFailNumber;
        private long sendBytes;
        private long receivedBytes;
        /**
         * Stored and readable through getHashCode but not copied into TransactionState.
         */
        private int hashCode;
        private boolean httpDns;
        private long sslHandShakeBegin;
        private long sslHandShakeEnd;
        private String serverIP = undefined;
        private String dnsServer;
        private List<String> dnsServerIps = new ArrayList<String>();
        private Exception exception;
        private List<String> redirectUrls = new ArrayList<String>();
        private Map<String,String> requestHeaders = new HashMap<String,String>();
        private Map<String,String> responseHeaders = new HashMap<String,String>();
        private boolean httpProxy;
        private TransactionState redirectionState;

        /**
         * tag and finishedPackageCount are package-private bookkeeping used with
         * expectedPackageCount. Neither reaches the built state.
         */
        private int tag;
        /**
         * Builder-only times; only their difference, tcpConnectTime, is copied into the state.
         */
        private long tcpConnectBegin;
        private long tcpConnectEnd;
        private int tcpConnectTime;
        private int finishedPackageCount;
        private String protocolVersion;
        private String ssid = "";
        private String bssid = "";
        private boolean useVPN;
        private String httpLibrary;
        private String unknownNetwork;
        private String operator;
        public TransactionBuilder() {
        }

        /**
         * Shares this state's lists and maps. hashCode, tag, tcpConnectBegin, tcpConnectEnd,
         * finishedPackageCount and redirectionState start at their defaults, so tcpConnectBegin is
         * 0 until markTcpConnectBegin runs again.
         */
        public TransactionBuilder(TransactionState state) {
            this.url = state.url;
            this.ips = state.ips;
            this.serverIP = state.serverIP;
            this.dnsServer = state.dnsServer;
            this.httpProxy = state.httpProxy;
            this.statusCode = state.statusCode;
            this.errorCode = state.errorCode;
            this.errorMsg = state.errorMsg;
            this.errorTime = state.errorTime;
            this.network = state.network;
            this.requestStartTime = state.requestStartTime;
            this.startClockTime = state.startClockTime;
            this.requestEndTime = state.requestEndTime;
            this.responseStartTime = state.responseStartTime;
            this.responseEndTime = state.responseEndTime;
            this.firstPackageTime = state.firstPackageTime;
            this.finishHeadersTime = state.finishHeadersTime;
            this.readEndTime = state.readEndTime;
            this.dnsTime = state.dnsTime;
            this.dnsNumber = state.dnsNumber;
            this.dnsFailNumber = state.dnsFailNumber;
            this.sendBytes = state.sendBytes;
            this.receivedBytes = state.receivedBytes;
            this.httpDns = state.httpDns;
            this.exception = state.exception;
            this.redirectUrls = state.redirectUrls;
            this.requestHeaders = state.requestHeaders;
            this.responseHeaders = state.responseHeaders;
            this.sslHandShakeEnd = state.sslHandShakeEnd;
            this.sslHandShakeBegin = state.sslHandShakeBegin;
            this.tcpConnectTime = state.tcpConnectTime;
            this.unknownNetwork = state.unknownNetwork;
            this.operator = state.operator;
            this.dnsServerIps = state.dnsServerIps;
            this.protocolVersion = state.protocolVersion;
            this.ssid = state.ssid;
            this.bssid = state.bssid;
            this.useVPN = state.useVPN;
            this.httpLibrary = state.httpLibrary;
        }

        public TransactionBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public TransactionBuilder addIp(String ip) {
            this.ips.add(ip);
            return this;
        }

        public TransactionBuilder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public TransactionBuilder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public TransactionBuilder setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public TransactionBuilder setNetwork(int network) {
            this.network = network;
            return this;
        }

        /**
         * Takes both readings that every later mark uses, so it must come first. Example: wall
         * time 1,000,000 and clock 500 here, then markResponseEnd at clock 820 gives 1,000,000 +
         * 820 - 500 = 1,000,320.
         */
        public TransactionBuilder markRequestStart() {
            this.startClockTime = TimeUtil.getClockTime();
            this.requestStartTime = TimeUtil.getCurrentTime();
            return this;
        }

        public TransactionBuilder markRequestEnd() {
            // If markRequestStart never ran, both start fields are 0 and the result is the raw
            // clock reading.
            this.requestEndTime = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            return this;
        }


        public TransactionBuilder markResponseStart() {
            this.responseStartTime = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            return this;
        }

        public TransactionBuilder markResponseEnd() {
            this.responseEndTime = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            return this;
        }

        public TransactionBuilder markFirstPackage() {
            this.firstPackageTime = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            return this;
        }

        /**
         * Resets to 0, the same value as a never-marked first package, which toJSONObject then
         * reports.
         */
        public TransactionBuilder clearFirstPackage() {
            this.firstPackageTime = 0;
            return this;
        }

        public TransactionBuilder markFinishHeaders() {
            this.finishHeadersTime = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            return this;
        }

        public TransactionBuilder markReadEnd() {
            this.readEndTime = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            return this;
        }

        public TransactionBuilder setDnsTime(long time) {
            this.dnsTime = time;
            return this;
        }

        public TransactionBuilder markTcpConnectBegin() {
            this.tcpConnectBegin = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            return this;
        }

        TransactionBuilder markTcpConnectEnd() {
            this.tcpConnectEnd = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            // Example: begin 1,000,040 and end 1,000,115 give 75. The cast to int keeps only the
            // low 32 bits of the difference if it is out of int range.
            this.tcpConnectTime = (int)(tcpConnectEnd - tcpConnectBegin);
            return this;
        }

        long getTcpConnectBegin() {
            return this.tcpConnectBegin;
        }

        long getTcpConnectEnd() {
            return this.tcpConnectEnd;
        }

        public TransactionBuilder setDnsNumber(int number) {
            this.dnsNumber = number;
            return this;
        }

        public TransactionBuilder setDnsFailNumber(int number) {
            this.dnsFailNumber = number;
            return this;
        }

        public TransactionBuilder setSendBytes(long sendBytes) {
            this.sendBytes = sendBytes;
            return this;
        }

        public TransactionBuilder setReceivedBytes(long aReceiveBytes) {
            this.receivedBytes = aReceiveBytes;
            return this;
        }

        public TransactionBuilder setHashCode(int hashCode) {
            this.hashCode = hashCode;
            return this;
        }

        public TransactionBuilder setHttpDns(boolean httpDns) {
            this.httpDns = httpDns;
            return this;
        }

        /**
         * A null exception is stored as-is and leaves errorMsg, errorCode and the times untouched.
         * Only a non-null one marks the request as failed.
         */
        public TransactionBuilder setException(Exception e) {
            this.exception = e;
            if (e == null) {
                return this;
            }
            // The format is class name, "|", then message. For example, an IOException with
            // message "reset" gives "java.io.IOException|reset". A null message is written as
            // "null".
            this.setErrorMsg(e.getClass().getName() + "|" + e.getMessage());
            //throw异常表明网络请求出现错误
            if (e instanceof UnknownHostException) {
                // UnknownHostException counts one more DNS failure and sets code -1001. Any other
                // exception sets -1000.
                this.setDnsFailNumber(this.getDnsFailNumber() + 1);
                this.setErrorCode(-1001);
            } else {
                this.setErrorCode(-1000);
            }
            // errorTime, responseEndTime and readEndTime each take their own clock reading, so the
            // three can differ slightly.
            this.errorTime = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            // These overwrite any earlier response-end and read-end marks, so after an exception
            // both times point at the moment of failure.
            this.markResponseEnd();
            this.markReadEnd();
            return this;
        }

        /**
         * Replaces the list object rather than copying it, so the caller's list is the one the
         * built state holds.
         */
        public TransactionBuilder setRedirectUrls(List<String> redirectUrls) {
            this.redirectUrls = redirectUrls;
            return this;
        }

        /**
         * The given map becomes the builder's own, so later addRequestHeader calls write into the
         * caller's map. Adding a key that is already present replaces its value.
         */
        public TransactionBuilder setRequestHeaders(Map<String,String> requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }

        public TransactionBuilder addRequestHeader(String key,String value) {
            this.requestHeaders.put(key,value);
            return this;
        }

        /**
         * Same sharing as setRequestHeaders: addResponseHeader then writes into the caller's map.
         */
        public TransactionBuilder setResponseHeaders(Map<String,String> responseHeaders) {
            this.responseHeaders = responseHeaders;
            return this;
        }

        public TransactionBuilder addResponseHeader(String key,String value) {
            this.responseHeaders.put(key,value);
            return this;
        }

        public TransactionBuilder setServerIP(String serverIP) {
            this.serverIP = serverIP;
            return this;
        }

        /**
         * Overwritten on every call, while markSslHandShakeBegin keeps only its first value. Over
         * repeated handshakes, begin comes from the first and end from the last.
         */
        public TransactionBuilder markSslHandShakeEnd() {
            this.sslHandShakeEnd = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            return this;
        }

        public TransactionBuilder markSslHandShakeBegin() {
            // Only the first call records a time, because later calls find it non-zero.
            if (sslHandShakeBegin == 0) {
                this.sslHandShakeBegin = requestStartTime + TimeUtil.getClockTime() - startClockTime;
            }
            return this;
        }

        public long getSslHandShakeBegin() {
            return sslHandShakeBegin;
        }

        public long getSslHandShakeEnd() {
            return sslHandShakeEnd;
        }

        public TransactionState getRedirectionState() {
            return redirectionState;
        }

        public TransactionBuilder setRedirectionState(TransactionState redirectionState) {
            this.redirectionState = redirectionState;
            return this;
        }

        public TransactionBuilder setDnsServer(String server) {
            this.dnsServer = server;
            return this;
        }

        public TransactionBuilder setHttpProxy(boolean httpProxy) {
            this.httpProxy = httpProxy;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public List<String> getIps() {
            return ips;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public int getNetwork() {
            return network;
        }

        public long getRequestStartTime() {
            return requestStartTime;
        }

        public long getStartClockTime() {
            return startClockTime;
        }

        public long getRequestEndTime() {
            return requestEndTime;
        }

        public long getResponseStartTime() {
            return responseStartTime;
        }

        public long getResponseEndTime() {
            return responseEndTime;
        }

        public long getFirstPackageTime() {
            return firstPackageTime;
        }

        public long getFinishHeadersTime() {
            return finishHeadersTime;
        }

        public long getReadEndTime() {
            return readEndTime;
        }

        public long getDnsTime() {
            return dnsTime;
        }

        public int getDnsNumber() {
            return dnsNumber;
        }

        public int getDnsFailNumber() {
            return dnsFailNumber;
        }

        public long getSendBytes() {
            return sendBytes;
        }

        public long getReceivedBytes() {
            return receivedBytes;
        }

        public int getHashCode() {
            return hashCode;
        }

        public boolean isHttpDns() {
            return httpDns;
        }

        public Exception getException() {
            return exception;
        }

        public List<String> getRedirectUrls() {
            return redirectUrls;
        }

        public Map<String,String> getRequestHeaders() {
            return requestHeaders;
        }

        public Map<String,String> getResponseHeaders() {
            return responseHeaders;
        }

        public String getServerIP() {
            return serverIP;
        }

        public String getDnsServer() {
            return dnsServer;
        }

        public boolean isHttpProxy() {
            return httpProxy;
        }

        public List<String> getDnsServerIps() {
            return dnsServerIps;
        }

        public void setDnsServerIps(List<String> dnsServerIps) {
            this.dnsServerIps = dnsServerIps;
        }

        public void setProtocolVersion(String protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public String getSsid() {
            return ssid;
        }

        public void setBssid(String bssid) {
            this.bssid = bssid;
        }

        public String getBssid() {
            return bssid;
        }

        /**
         * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed.
         */
        public void setUseVPN(Boolean use) {
            this.useVPN = use;
        }

        public boolean isUseVPN(){
            return useVPN;
        }
        void setHttpLibrary(String httpLibrary){
            this.httpLibrary = httpLibrary;
        }

        public void setUnknownNetwork(String unknownNetwork) {
            this.unknownNetwork = unknownNetwork;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }
        TransactionBuilder setTag(int newTag) {
            this.tag = newTag;
            return this;
        }
        int getTag() {
            return this.tag;
        }
        int finishedPackageCount() {
            return finishedPackageCount;
        }
        /**
         * One first package is expected for the network attempt marked by setTag.
         */
        int expectedPackageCount() {
            return 1;
        }
        /**
         * Counts up with no upper bound. Nothing here sets it back to 0; only a new builder starts
         * at 0.
         */
        void increaseFinishedPackageCount() {
            finishedPackageCount++;
        }
        public void reset(){
        }
        /**
         * Each call makes a new state. Calling it twice gives two states that share the same lists
         * and maps.
         */
        public TransactionState build() {
            return new TransactionState(this);
        }
    }
}
