/*
 * Holds the report's field-name table plus string constants for error stages and HTTP client
 * library names. The static block fills keyAliases once at class load, mapping each long field
 * name to a short key of one or two letters.
 */
package com.netease.mam.agent.util;

import java.util.HashMap;
import java.util.Map;

public class ReportKeys {

  /**
   * Public and mutable. All aliases are distinct, so a new field needs a key not yet in the table,
   * or two fields would share one key.
   */
  public static final Map<String, String> keyAliases = new HashMap<String, String>();

  /**
   * Error labels, one for each timing stage plus DNS time and DNS server retrieval, kept as plain
   * strings.
   */
  public static final String ERROR_REQUEST_END = "error_request_end";
  public static final String ERROR_FIRST_PACKAGE = "error_first_package";
  public static final String ERROR_RESPONSE_START = "error_response_start";
  public static final String ERROR_RESPONSE_END = "error_response_end";
  public static final String ERROR_READ_END = "error_read_end";
  public static final String ERROR_DNS_TIME = "error_dns_time";
  public static final String GET_DNS_SERVER_ERROR = "get_dns_server_error";

  /**
   * Lower-case identifiers for four HTTP client libraries.
   */
  public static final String APACHE = "apache";
  public static final String HTTPURLCONNECTION = "httpurlconnection";
  public static final String OKHTTP2 = "okhttp2";
  public static final String OKHTTP3 = "okhttp3";



  static {
    keyAliases.put("url", "a");
    keyAliases.put("ips", "b");
    keyAliases.put("statusCode", "c");
    keyAliases.put("errorCode", "d");
    keyAliases.put("errorMsg", "e");
    keyAliases.put("network", "f");
    keyAliases.put("operator", "g");
    keyAliases.put("requestStartTime", "h");
    keyAliases.put("requestEndTime", "i");
    keyAliases.put("responseStartTime", "j");
    keyAliases.put("responseEndTime", "k");
    keyAliases.put("firstPackageTime", "l");
    keyAliases.put("finishHeadersTime", "m");
    keyAliases.put("readEndTime", "n");
    keyAliases.put("dnsTime", "o");
    keyAliases.put("dnsNumber", "p");
    keyAliases.put("dnsFailNumber", "q");
    keyAliases.put("sendBytes", "r");
    keyAliases.put("receivedBytes", "s");
    keyAliases.put("redirectUrls", "t");
    // redirection is the field that RedirectChain asks TransactionState.getJsonKey for when it
    // nests redirect states.
    keyAliases.put("redirection", "z");
    keyAliases.put("requestHeaders", "u");
    keyAliases.put("responseHeaders", "v");
    keyAliases.put("useHttpDns", "w");
    keyAliases.put("dnsServer", "x");
    keyAliases.put("serverIP", "y");
    // From here the single letters are used up, so keys take two letters.
    keyAliases.put("sslHandShakeBegin", "sb");
    keyAliases.put("sslHandShakeEnd", "se");
    keyAliases.put("tcpConnectTime", "tc");
    keyAliases.put("useProxy", "aa");
    keyAliases.put("unknownNetwork", "ab");
    keyAliases.put("dnsServerIps", "ac");
    keyAliases.put("errorIndex", "ad");
    keyAliases.put("processId", "ae");
    keyAliases.put("ssid", "af");
    keyAliases.put("bssid", "ag");
    keyAliases.put("useVPN", "ai");
    keyAliases.put("errorTime", "aj");
    keyAliases.put("protocolVersion", "ak");
    keyAliases.put("networkIndex", "al");
    keyAliases.put("clientIp", "ap");
    keyAliases.put("samplingRate", "ar");
    keyAliases.put("httpdnsType", "as");
    keyAliases.put("cname", "at");
    keyAliases.put("vendor", "au");
    keyAliases.put("httpdnsClientIp", "av");
    keyAliases.put("httpdnsClientLine", "aw");
  }
}
