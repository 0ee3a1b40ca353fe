/*
 * Runs the actual probes for one request and builds a DiagnoResult. diagno dispatches by type to a
 * native traceroute through NetTraceRoute, a ten-packet ping through CommandExecutor, and a
 * name-server lookup through NetDiagnoClient. It then grades the ping text Good or Bad against
 * fixed regex thresholds. Traceroute output accumulates in the instance field tracerouteResult,
 * which diagno clears first, so calls must not overlap on the shared singleton. The native library
 * is loaded once in a static initializer, and a load failure is only logged.
 */
package com.netease.mam.agent.netdiagno.impl;

import android.text.TextUtils;

import com.netease.mam.agent.netdiagno.DiagnoRequest;
import com.netease.mam.agent.netdiagno.DiagnoResult;
import com.netease.mam.agent.netdiagno.NetDiagnoClient;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class NetDiagnoService {
	// 通过正则表达式去表示ping平均耗时
	private static final Pattern PING_RTT_RESULT_PATTERN = Pattern.compile("rtt min/avg/max/mdev = (.+)/(.+)/(.+)/(.+) ms");
	// 通过正则表达式去表示丢包率
	private static final Pattern PING_LOSS_RATE_RESULT_PATTERN = Pattern.compile("received, (\\d+)% packet loss,");
	// 通过正则表达式去表示TTL值
	private static final Pattern PING_TTL_RESULT_PATTERN = Pattern.compile("ttl=(\\d+) ");

	// 平均耗时延迟阈值
	private static final double NETWORK_DELAY_THRESHOLD = 50.0;
	// 反映网络耗时波动
	private static final double NETWORK_MDEV_THRESHOLD = 15.0;
	// 丢包率阈值
	private static final int NETWORK_LOSS_RATE_THRESHOLD = 0;
	// TTL阈值
	private static final int NETWORK_TTL_THRESHOLD = 45;
	// 网络状态好
	private static final String NETWORK_STATUS_GOOD = "Good";
	// 网络状态差
	private static final String NETWORK_STATUS_BAD = "Bad";
	
	// Ping的次数
	private static final int PING_COUNT = 10;
	
	//不允许在非wifi或免流量网络，使用手机流量进行诊断，相关提示
	private static final String NETWORK_ACCESS_DENIED = "network access is not allow by client，maybe wifi only or free data user ！";

	/**
	 * Reassigned from HolderClass on every getInstance call; the holder's final field holds the
	 * one instance.
	 */
	private static NetDiagnoService instance;

	/**
	 * 静态内部类，实现单例模式
	 * 线程安全，调用效率高，可以延时加载
	 */
	public static class HolderClass {  
		private final static NetDiagnoService instance = new NetDiagnoService();  
	} 

	public static NetDiagnoService getInstance(){  
		instance = HolderClass.instance;
		return instance;  
	}

	private static boolean loaded = false;
	public static boolean useJni = true;
	static {
		try {
			// If the library cannot be loaded, loaded stays false and later native calls throw
			// UnsatisfiedLinkError, which NetTraceRoute turns into a failed trace.
			System.loadLibrary("tracepath");
			loaded = true;
			DiagnoLog.debug("libtracepath.so loaded");
		} catch (UnsatisfiedLinkError e) {
			DiagnoLog.debug(e.getMessage());
		} catch (Exception e) {
			DiagnoLog.debug(e.getMessage());
		}
	}

	private NetDiagnoService() {
	}

	/**
	 * Written by getTraceroute and read back by diagno within the same call.
	 */
	private String tracerouteResult;

	/**针对ping 结果进行解析*/
	private static String extractPingResult(String text) {
		// Starts as Good, and each of the three checks can only downgrade it to Bad. Example: avg
		// 60 with mdev 20 gives Bad. Avg 60 with mdev 10, 0% loss and ttl 50 stays Good. 10% loss
		// alone gives Bad.
		String pingSpeedResult = NETWORK_STATUS_GOOD;
		Matcher pingResult = PING_RTT_RESULT_PATTERN.matcher(text);
		// 网络平均消耗时间
		double pingAvgTime = 0.0;
		// 网络波动
		double pingMdevTime = 0.0;
		// Without the summary line both values stay 0.0, so the latency check passes.
		if(pingResult.find()) {
			pingAvgTime = Double.valueOf(pingResult.group(2));
			pingMdevTime = Double.valueOf(pingResult.group(4));
		}
		// 平均耗时超过50ms并且网络波动大于15ms认为网速不好
		if (pingAvgTime > NETWORK_DELAY_THRESHOLD && pingMdevTime > NETWORK_MDEV_THRESHOLD ) {
			pingSpeedResult = NETWORK_STATUS_BAD;
		}
		
		// 网络丢包率
		int pingLossRate = 0;
		Matcher pingLossRateResult = PING_LOSS_RATE_RESULT_PATTERN.matcher(text);
		if(pingLossRateResult.find()) {
			pingLossRate = Integer.valueOf(pingLossRateResult.group(1));
		}
		// The threshold is 0, so any nonzero loss percentage gives Bad.
		if (pingLossRate > NETWORK_LOSS_RATE_THRESHOLD){
			pingSpeedResult = NETWORK_STATUS_BAD;
		}
		
		// 网络TTL值
		int pingTtl = 0;
		// Only the first ttl= match is used. If there is none, pingTtl stays 0, below 45, so
		// output without a ttl line, such as the unknown-host message, always grades Bad.
		Matcher pingTtlResult = PING_TTL_RESULT_PATTERN.matcher(text);
		if(pingTtlResult.find()) {
			pingTtl = Integer.valueOf(pingTtlResult.group(1));
		}
		if (pingTtl < NETWORK_TTL_THRESHOLD){
			pingSpeedResult = NETWORK_STATUS_BAD;
		}
		return pingSpeedResult;
	}

	/**
	 * For NETDIAGNO the traceroute, ping and name-server lookup run one after another on the
	 * calling thread, and the end time is taken after all of them. Probes a type does not run
	 * leave their strings empty rather than null.
	 */
	DiagnoResult diagno(DiagnoRequest req) {
		tracerouteResult = "";
		DiagnoResult result = new DiagnoResult();
		result.setStartTime(System.currentTimeMillis());
		result.setHost(req.host);
		result.setRequestId(req.processId);
		result.setSourceTag(req.sourceTag);
		String pingResultString = "";
		String nsInfo = "";
		switch (req.type) {
		case TRACEROUTE:
			getTraceroute(req.host, req.traceMode);
			break;
		case PING:
			pingResultString = getPingResultUseJava(req.host);
			break;
		case NSINFO:
			nsInfo = getNsInfo();
			break;
		case NETDIAGNO:
		default:
			getTraceroute(req.host, req.traceMode);
			pingResultString = getPingResultUseJava(req.host);
			nsInfo = getNsInfo();
		}
		result.setEndTime(System.currentTimeMillis());
		result.setNsInfo(nsInfo);
		result.setPingResult(pingResultString);
		result.setTracerouteResult(tracerouteResult);
		// Analysis runs only on real ping output, so an empty ping or the exact denial message
		// leaves pingAnalysis null.
		if (!TextUtils.isEmpty(pingResultString)
				&& !pingResultString.equals(NETWORK_ACCESS_DENIED)){
			// 可获取ping结果，正常执行接下来的计算
			String pingResultAnalysis = extractPingResult(pingResultString);
			result.setPingAnalysis(pingResultAnalysis);
		}
		
		return result;
	}
	
	/**
	 * Turns every exception into a message string, with different prefixes for IOException and
	 * other exceptions, so diagno always finishes.
	 */
	private String getNsInfo(){
		String result = "";
		try {
			result = NetDiagnoClient.getNsInfo();
		} catch (Exception e) {
			if (e instanceof IOException) {
				result = "can't get nsInfo: " + e.getMessage();
			} else {
				// 未知异常，增加保护捕获
				result = "can't get nsInfo, client network limited : " + e.getMessage();
			}
		}
		return result;
	}

	/**
	 * 手动尝试Ping一个服务器，具体解析在 extractPingResult
	 * @param host 服务器
	 * @return 最终的PingResult 结果
	 */
	private static String getPingResultUseJava(String host){
		// Returns the fixed denial message instead of pinging; diagno recognises that exact string
		// and skips the analysis.
		if(!NetDiagnoClient.isDiagnoseEnabled()){
			return NETWORK_ACCESS_DENIED;
		}
		String reg = "(?<=from ).*(?=: icmp_seq=1 ttl=)";
		CommandExecutor.Command cmd = new CommandExecutor.Command(host, PING_COUNT);
		String pingResult = CommandExecutor.execute(cmd);
		Pattern pat = Pattern.compile(reg);
		Matcher mat = pat.matcher(pingResult);
		// The text is appended only to empty output, which can never match the pattern; non-empty
		// output comes back unchanged whether or not it matched.
		if(!mat.find() && pingResult.length()==0) {
			pingResult += "unknown host or network error\n";
		}
		return pingResult;
	}

    /**
     * Gathers native callback data into a JSON array. Element 0 is the start row [host, ip,
     * maxHop, packetSize], and each later element is a hop row [hop, ip, cost]. The success or
     * failure callback chooses the output format.
     */
    private static class TracerouteListener implements NetTraceRoute.TraceListener {
        private final NetDiagnoClient.TraceMode mTraceMode;
        private JSONArray mTraceRouteData = new JSONArray();
        private boolean mIsSuccess = false;

        public TracerouteListener(NetDiagnoClient.TraceMode traceMode) {
            this.mTraceMode = traceMode;
        }

        @Override
        public void onTraceStart(String host, String ipAddr, int maxHop, int packetSize) {
            JSONArray traceRouteStartData = new JSONArray();
            traceRouteStartData.put(host);
            traceRouteStartData.put(ipAddr);
            traceRouteStartData.put(maxHop);
            traceRouteStartData.put(packetSize);
            mTraceRouteData.put(traceRouteStartData);
        }

        @Override
        public void onTraceRecordReceived(int hop, String ipAddr, long cost) {
            JSONArray traceRouteRecordData = new JSONArray();
            traceRouteRecordData.put(hop);
            traceRouteRecordData.put(ipAddr);
            traceRouteRecordData.put(cost);
            mTraceRouteData.put(traceRouteRecordData);
        }

        /**
         * Dumps every collected row as JSON text, one per line, with no header.
         */
        private String formatFailedResult() {
            StringBuilder sb = new StringBuilder();
            try {
                for(int i = 0; i < mTraceRouteData.length(); i++) {
                    sb.append(mTraceRouteData.get(i).toString() + "\n");
                }
            } catch (JSONException e) {
                DiagnoLog.debug(e.getMessage());
            }
            return sb.toString();
        }

        @Override
        public void onTraceFailed() {
            mIsSuccess = false;
        }

        private String formatSuccessResult() {
            StringBuilder sb = new StringBuilder();
            try {
                JSONArray traceRouteStartData = mTraceRouteData.getJSONArray(0);
                // Header built from the start row, followed by fixed-width columns for hop (5),
                // address (35) and cost (10) with "ms"; a cost stored as long is read back with
                // getInt.
                sb.append(String.format("traceroute to %s (%s), %d hops max, %d byte packets (%s mode)\n", traceRouteStartData.getString(0), traceRouteStartData.getString(1), traceRouteStartData.getInt(2), traceRouteStartData.getInt(3), mTraceMode.toString()));

                for (int i = 1; i < mTraceRouteData.length(); i++) {
                    JSONArray traceRouteRecordData = mTraceRouteData.getJSONArray(i);
                    sb.append(String.format("%-5d%-35s%-10dms\n", traceRouteRecordData.getInt(0), traceRouteRecordData.getString(1), traceRouteRecordData.getInt(2)));
                }
            } catch (JSONException e) {
                DiagnoLog.debug(e.getMessage());
            }
            return sb.toString();
        }

        @Override
        public void onTraceSuccess() {
            mIsSuccess = true;
        }

        /**
         * Requires a successful trace with at least one hop row. It then scans backwards through
         * the trailing rows that share the last hop number and returns true at the first positive
         * cost. Example: the last rows for hop 8 cost 0 and 12, giving true. If every hop-8 row
         * costs 0, the scan reaches a hop-7 row and returns false.
         */
        public boolean checkResult(){
            if(!mIsSuccess || mTraceRouteData.length() <= 1)
                return false;

            try {
                JSONArray lastData = mTraceRouteData.getJSONArray(mTraceRouteData.length() - 1);
                int lastHop = lastData.getInt(0);
                JSONArray traceRouteRecordData = null;
                for(int i = 1; i <= mTraceRouteData.length(); i++){
                    traceRouteRecordData = mTraceRouteData.getJSONArray(mTraceRouteData.length() - i);
                    if(traceRouteRecordData.getInt(0) != lastHop)
                        return false;
                    if(traceRouteRecordData.getInt(2) > 0)
                        return true;
                }
            } catch (JSONException e) {
                return false;
            }

            return false;
        }

        /**
         * Appends "traceroute_end_success" or "traceroute_end_failed" according to checkResult, so
         * a trace reported as successful can still end with the failed marker.
         */
        public String getTraceResult(){
            String result = "";
            if(mIsSuccess)
                result = formatSuccessResult();
            else
                result = formatFailedResult();

            if(checkResult())
                result += "traceroute_end_success";
            else
                result += "traceroute_end_failed";

            return result;
        }
    }
    /**
     * ICMP becomes UDP; any other input, UDP or AUTO, becomes ICMP.
     */
    private static NetDiagnoClient.TraceMode switchTraceMode(NetDiagnoClient.TraceMode mode){
        if(mode == NetDiagnoClient.TraceMode.ICMP)
            return NetDiagnoClient.TraceMode.UDP;
        return NetDiagnoClient.TraceMode.ICMP;
    }

	private void getTraceroute(String host, NetDiagnoClient.TraceMode traceMode) {
		if(!NetDiagnoClient.isDiagnoseEnabled()){
			tracerouteResult = NETWORK_ACCESS_DENIED;
			return;
		}

		// Only AUTO makes mode differ from traceMode, so only AUTO requests get the second
		// attempt; explicit ICMP or UDP requests are traced once. When both runs happen, both
		// outputs are kept, separated by a blank line.
		NetDiagnoClient.TraceMode mode = traceMode;
		if(traceMode == NetDiagnoClient.TraceMode.AUTO)
			mode = NetDiagnoClient.TraceMode.ICMP;
		TracerouteListener traceListener = new TracerouteListener(mode);
		NetTraceRoute.getInstance().startTraceRoute(host, mode, traceListener);
		tracerouteResult = traceListener.getTraceResult();

		// AUTO模式下首次失败时换另一种模式再试一次
		if(mode != traceMode && !traceListener.checkResult()){
			mode = switchTraceMode(mode);
			traceListener = new TracerouteListener(mode);
			NetTraceRoute.getInstance().startTraceRoute(host, mode, traceListener);
			tracerouteResult += "\n\n";
			tracerouteResult += traceListener.getTraceResult();
		}

	}
}
