/*
 * Receives events from the native napmcore library through onJNIEvent and routes them by event
 * code to handlers that update the current HttpTracer transaction. Apart from the capture start
 * and stop toggles, each handler returns at once while the tracer ignores native events.
 * DNS-result events store a request id to IP mapping in ipCache; later lookup events use that id
 * to set the server IP if none is set yet. Request-record events carry a host, its DNS time and
 * its IPs, and are kept in RecentEventCache so that mayAddIp can fill a transaction's IP list from
 * one known server address.
 */
package com.netease.mam.agent.instrumentation;

import android.text.TextUtils;

import com.netease.mam.agent.tracer.HttpTracer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class JNIEventBridge {

    private interface EventCodes {

        static final int EVENT_REQUEST_RECORD = 10001;
        //格式为requestId;ip
        static final int EVENT_DNS_RESULT = 20001;
        static final int EVENT_CODE_20002 = 20002;
        static final int EVENT_CODE_20003 = 20003;
        //resultCode
        static final int EVENT_RESULT_CODE = 20004;
        static final int EVENT_LOOKUP = 20005;
        static final int EVENT_LOOKUP_END = 20006;

        static final int EVENT_CAPTURE_START = 21001;
        static final int EVENT_CAPTURE_STOP = 21002;
    }

    /**
     * Each dotted octet must be 0 to 255, written without a leading zero above two digits.
     */
    static String REGEX_IPV4 = "^(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})){3}$";
    /**
     * Matches only the full eight-group form; compressed addresses containing "::" do not match.
     */
    static String REGEX_IPV6 = "^([\\da-fA-F]{1,4}:){7}[\\da-fA-F]{1,4}$";
    static String REGEX_IPV4_MAPPED = "^::ffff:(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})){3}$";
    /**
     * The whole name must be 3 to 255 characters, with labels of up to 63 characters joined by at
     * least one dot.
     */
    static String REGEX_DOMAIN = "^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$";

    //request id -> ip
    private static ConcurrentHashMap<Integer, String> ipCache = new ConcurrentHashMap<>();

    //缓存最近的记录
    private static RecentEventCache eventCache = new RecentEventCache();


    private static void handleDnsResult(String data) {
        if (HttpTracer.isNativeEventIgnored()) {
            return;
        }
        if (!TextUtils.isEmpty(data)) {
            // The payload is "requestId;ip"; any other part count is ignored.
            String[] parts = data.split(";");
            //requestId;ip
            if (parts.length == 2) {
                Integer requestId = Integer.parseInt(parts[0]);
                String ip = parts[1];
                // The request id is set even when the IP then fails validation.
                HttpTracer.setRequestId(requestId);
                if (ip.matches(REGEX_IPV4_MAPPED)) {
                    ip = ip.substring(7);
                }
                // Only well-formed addresses are set on the tracer and cached for the later lookup
                // events.
                if (ip.matches(REGEX_IPV4) || ip.matches(REGEX_IPV6)) {
                    HttpTracer.setServerIpAddress(ip);
                    ipCache.put(requestId, ip);
                }
            }
        }
    }

    private static void handleResultCode(String data) {
        if (HttpTracer.isNativeEventIgnored()) {
            return;
        }
        if (!TextUtils.isEmpty(data)) {
            // The payload is the result code as a decimal integer.
            HttpTracer.setResultCode(Integer.parseInt(data));
        }
    }

    private static void handleLookupEvent(String data) {
        if (HttpTracer.isNativeEventIgnored()) {
            return;
        }
        applyCachedIp(data);
    }

    private static void handleLookupEndEvent(String data) {
        if (HttpTracer.isNativeEventIgnored()) {
            return;
        }
        applyCachedIp(data);
    }

    private static void setCaptureEnabled(boolean isEnabled) {
        if (isEnabled) {
            HttpTracer.startCapture();
        } else {
            HttpTracer.stopCapture();
        }
    }

    //此方法是JNI调用
    public static void onJNIEvent(int event, String data) {
        // Codes not listed here are dropped without effect.
        switch (event) {
            case EventCodes.EVENT_REQUEST_RECORD: {
                handleRequestRecord(data);
                break;
            }
            case EventCodes.EVENT_DNS_RESULT:
                handleDnsResult(data);
                break;
            case EventCodes.EVENT_RESULT_CODE: {
                handleResultCode(data);
                break;
            }
            case EventCodes.EVENT_LOOKUP: {
                handleStartEvent(data);
                break;
            }
            case EventCodes.EVENT_LOOKUP_END: {
                handleEndEvent(data);
                break;
            }
            case EventCodes.EVENT_CAPTURE_START: {
                setCaptureEnabled(true);
                break;
            }
            case EventCodes.EVENT_CAPTURE_STOP: {
                setCaptureEnabled(false);
                break;
            }
        }
    }


    private static void handleStartEvent(String data) {
        if (HttpTracer.isNativeEventIgnored()) {
            return;
        }
        // Only the first lookup event of a transaction marks the start; later ones just try the
        // cached IP.
        if (!HttpTracer.isLookupStarted()) {
            HttpTracer.markLookupStart();
        }
        applyCachedIp(data);
    }


    private static void handleEndEvent(String data) {
        if (HttpTracer.isNativeEventIgnored()) {
            return;
        }
        applyCachedIp(data);
    }

    private static void handleRequestRecord(String data) {
        if (HttpTracer.isNativeEventIgnored()) {
            return;
        }
        String[] parts = data.split(";");
        if (parts.length > 2 && parts[0].matches(REGEX_DOMAIN) && !parts[0].matches(REGEX_IPV4)) {
            HttpTracer.setDnsTime(Long.parseLong(parts[1]));
            EventRecord record = new EventRecord(parts[0]);
            List<String> ips = new ArrayList<>();
            for (int i = 2; i < parts.length; i++) {
                HttpTracer.addIp(parts[i]);
                ips.add(parts[i]);
            }
            record.setIps(ips);
            // Remembering a host that is already cached moves it to the front and replaces its IP
            // list.
            eventCache.remember(record);
        }
    }

    private static void applyCachedIp(String data) {
        // The data is the native request id; an IP already on the transaction is never replaced.
        if (!HttpTracer.hasServerIp()) {
            Integer requestId = Integer.parseInt(data);
            String ip = ipCache.get(requestId);
            if (!TextUtils.isEmpty(ip)) {
                HttpTracer.setServerIpAddress(ip);
                mayAddIp(ip);
            }
        }
    }

    //比较ip地址是否在已缓存ip列表里
    public static void mayAddIp(String ip) {
        // Only an empty IP list is filled, and it is filled from the most recent cached record
        // whose IPs include this address.
        if (HttpTracer.hasNoIps()) {
            EventRecord record = eventCache.findByIp(ip);
            if (record != null) {
                for (String i : record.getIps()) {
                    HttpTracer.addIp(i);
                }
            }
        }
    }


}
