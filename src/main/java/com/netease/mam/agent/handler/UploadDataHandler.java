/*
 * Sends one batch of stored text to the server. It first checks the network type against the
 * configured minimum, then encodes the text as UTF-8 and gzips it when compression is on. It signs
 * the headers when a secret is set, picks the request type from the X-NAPM-DataType header and
 * executes an UploadRequest. A reply whose code field is not 200 is reported through DebugReporter
 * with the original text. Any failure, including a null reply, is rethrown as a RuntimeException,
 * so UploadScheduler.sendData skips deleting the rows.
 */
package com.netease.mam.agent.handler;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.MamAgent;
import com.netease.mam.agent.report.DebugReporter;
import com.netease.mam.agent.net.UploadRequest;
import com.netease.mam.agent.debug.DebugData;
import com.netease.mam.agent.util.AgentLogger;
import com.netease.mam.agent.util.CompressUtil;
import com.netease.mam.agent.util.NetworkUtil;
import com.netease.mam.agent.util.ReportCodes;
import com.netease.mam.agent.util.SignUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 上传数据处理句柄
 */
public class UploadDataHandler implements DataHandler {

	private AgentConfig config;

	public UploadDataHandler(AgentConfig config) {
		this.config = config;
	}

	@Override
	public void handle(Map<String, String> headers, String data) {
		try {
			// upload network limit
			if (NetworkUtil.getNetworkType() < config.getUploadNetwork()) {
				throw new Exception("Network Type not allowed!");
			}

			byte[] content = data.getBytes("utf-8");
			AgentLogger.debug("before compress, data size="
					+ content.length);

			// to compress outbound data
			if (MamAgent.get().getConfig().isCompressed()) {
				content = CompressUtil.gzipCompress(content);
				AgentLogger.debug("compressed data size="
						+ content.length);

				// The caller's header map is changed in place, so this flag travels with the
				// request headers.
				headers.put("X-MAM-Compressed", "true");
			}

			String dataType = headers.get("X-NAPM-DataType");
			// The type header is only an internal marker: it is removed before signing, so it is
			// neither signed nor sent.
			headers.remove("X-NAPM-DataType");

			// to sign outbound request if secret code is provided
			if (config.getSecret() != null) {
				// The signature covers the uncompressed text, not the bytes actually sent.
				String sign = SignUtil.sign(headers, config.getSecret(),
						data);
				if (null != sign) {
					headers.put("X-Sign", sign);
				}
			}

			// Stays -1 when the type matches none of the three codes.
			int requestType = -1;

			if (ReportCodes.CODE_D.equals(dataType)) {
				requestType = UploadRequest.TYPE_DIAGNOSE;
			} else if (ReportCodes.CODE_H.equals(dataType)) {
				requestType = UploadRequest.TYPE_DATA;
			} else if (ReportCodes.CODE_L.equals(dataType)) {
				requestType = UploadRequest.TYPE_LOG;
			}

			// 创建上传请求并执行
			UploadRequest uploadRequest = new UploadRequest(
					requestType, headers, content);
			AgentLogger.debug("send data, data type: "
					+ dataType);
			String result = uploadRequest.execute();

			if (null == result) {
				throw new Exception("get response error!");
			} else {
				JSONObject object = new JSONObject(result);
				// A reply without a code field counts as success.
				if (object.has("code")
						&& 200 != object.getInt("code")) {
					DebugData debugData = new DebugData("Send failed",
							"data: \n" + data);
					DebugReporter.getInstance().report(debugData);
				} else {
					AgentLogger.debug("Send successful");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Send failed :" + e.toString());
		}
	}
}
