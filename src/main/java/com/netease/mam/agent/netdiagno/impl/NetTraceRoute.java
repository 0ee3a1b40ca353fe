/*
 * Java side of the native traceroute. startTraceRoute stores a single listener and calls the
 * native entry point with the mode's flag. The private callbacks forward the start row, each hop
 * record, and the final success or failure to that listener. While mListener is non-null new
 * starts are refused, until a success or failure callback, or a link error, clears it.
 * printTraceInfo collects raw text in tracerouteResult, separately from the listener data.
 */
package com.netease.mam.agent.netdiagno.impl;

import com.netease.mam.agent.netdiagno.NetDiagnoClient;

public class NetTraceRoute {

    private static final String TAG = "NetTraceRoute";

    private static class InstanceHolder {
        private static NetTraceRoute instance = new NetTraceRoute();
    }

    public static NetTraceRoute getInstance() {
        return InstanceHolder.instance;
    }

    private NetTraceRoute() {
        // Empty
    }

    public static interface TraceListener {
        void onTraceStart(String host, String ipAddr, int maxHop, int packetSize);

        void onTraceRecordReceived(int hop, String ipAddr, long cost);

        void onTraceFailed();

        void onTraceSuccess();
    }

    /**
     * Used only by the two-argument startTraceRoute.
     */
    private static NetDiagnoClient.TraceMode DEFAULT_MODE = NetDiagnoClient.TraceMode.ICMP;

    private TraceListener mListener;
    private String tracerouteResult = "";

    /**
     * 请求TraceRoute
     */
    public void startTraceRoute(String host, NetDiagnoClient.TraceMode traceMode, TraceListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // A call made while a trace is pending is logged and ignored, and the new listener is
        // never called back, so its caller sees no rows and no success flag.
        if (mListener != null){
			DiagnoLog.info("Tracing is executing.");
            return;
        }
        mListener = listener;
        // 调用jni
        try{
            // A missing native library is reported to the listener as onTraceFailed, and the slot
            // is freed for the next trace.
            nativeStartTraceRoute(host, traceMode.getFlag());
        }catch (UnsatisfiedLinkError error){
            DiagnoLog.debug("c调用失败,改调JAVA代码");
            mListener.onTraceFailed();
            mListener = null;
        }
    }

    public void startTraceRoute(String host, TraceListener listener) {
       this.startTraceRoute(host, DEFAULT_MODE, listener);
    }

    /**
     * c调用该方法返回打印信息
     */
    public void printTraceInfo(String info){
        // Text containing "ms" or "***" gets a trailing newline; other fragments are appended as
        // they are.
        if (info.contains("ms") || info.contains("***")){
            info = info + "\n";
        }
        tracerouteResult = tracerouteResult + info;
    }

    /**
     * c调用该方法返回打印信息
     */
    private void onTraceStart(String host, String ipAddr, int maxHop, int packetSize){
        mListener.onTraceStart(host, ipAddr, maxHop, packetSize);
    }
    /**
     * c调用该方法返回打印信息
     */
    private void onTraceRecordReceived(int hop, String ipAddr, long cost){
        mListener.onTraceRecordReceived(hop, ipAddr, cost);
    }
    /**
     * c调用该方法返回打印信息
     */
    private void onTraceFailed(){
        // Clearing the listener after this final callback lets the next startTraceRoute proceed.
        mListener.onTraceFailed();
        mListener = null;
    }
    /**
     * c调用该方法返回打印信息
     */
    private void onTraceSuccess(){
        // Clearing the listener after this final callback lets the next startTraceRoute proceed.
        mListener.onTraceSuccess();
        mListener = null;
    }

    public native void startJNICTraceRoute(String host);

    private native void nativeStartTraceRoute(String host, String modeFlag);
}
