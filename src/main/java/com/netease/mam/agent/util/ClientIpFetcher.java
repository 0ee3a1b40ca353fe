/*
 * Fetches the client IP in the background with an upload request and keeps the latest answer in a
 * static field.
 */
package com.netease.mam.agent.util;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.netease.mam.agent.net.UploadRequest;

public class ClientIpFetcher {
	private static String clientIp;
	private static volatile boolean fetching = false;
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Runs only with a network. While a fetch is pending, further calls do nothing, and the old
	 * value is cleared so readers see null until the task finishes.
	 */
	static synchronized void refreshClientIp() {
		if (NetworkUtil.getNetworkType() > 0) {
			synchronized (executor) {
				if (!fetching) {
					clientIp = null;
					fetching = true;
					executor.submit(new ClientIpTask());
				}
			}
		}
	}

	public static String getClientIp() {
		return clientIp;
	}

	private static class ClientIpTask implements Runnable {
		@Override
		public void run() {
			Map<String, String> headers = UploadRequest.buildCommonHeaders();
			UploadRequest request = new UploadRequest(UploadRequest.TYPE_CLIENT_IP, headers, null);
			try {
				// A reply without result, or any failure, leaves undefined, and no network leaves
				// null; fetching is reset in finally so the next refresh can start.
				if (NetworkUtil.getNetworkType() > 0) {
					String jsonStr = request.execute();
					JSONObject json = new JSONObject(jsonStr);
					if (json.has("result")) {
						clientIp = json.getString("result");
					}
					else {
						clientIp = "undefined";
					}
				} else {
					clientIp = null;
				}
	        } catch (Exception ex) {
	        	clientIp = "undefined";
	        	AgentLogger.debug("getClientIp error: " + ex.toString());
	        } finally {
	        	fetching = false;
	        }
		}
	}
}
