/*
 * Turns agent data into JSON strings, gzips byte arrays and hashes strings to lowercase MD5 hex.
 * The data covered is transactions, network diagnosis results and method traces. The JSON builders
 * are independent of each other. md5Hex feeds md5Bytes, which passes the digest to toHex, and
 * toHex calls byteToHex with one of the two hex alphabets.
 */
package com.netease.mam.agent.util;

import com.netease.mam.agent.android.tracing.Trace;
import com.netease.mam.agent.netdiagno.DiagnoResult;
import com.netease.mam.agent.tracer.TransactionState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

public class CompressUtil {
	private static final char[] HEX_LOWER = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static final char[] HEX_UPPER = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String transactionToJson(TransactionState transaction) {
		JSONObject obj = transaction.toJSONObject();
		return obj.toString();
	}

	public static String diagnoResultToJson(DiagnoResult diagnoResult) throws JSONException {
		JSONObject json = new JSONObject();

		json.put("netEnvironment", diagnoResult.getRequestId());
		// Host, unknown network and ping analysis are written only when non-null; the other fields
		// are put unconditionally.
		if (diagnoResult.getHost() != null)
			json.put("domain", diagnoResult.getHost());
		json.put("pingResult", diagnoResult.getPingResult());
		json.put("traceRouteResult", diagnoResult.getTracerouteResult());
		json.put("diagnoseStart", diagnoResult.getStartTime());
		json.put("diagnoseEnd", diagnoResult.getEndTime());
		json.put("nsinfo", diagnoResult.getNsInfo());
		json.put("diagnoseReason", diagnoResult.getSourceTag());
		if (diagnoResult.getUnknownNetwork() != null)
			json.put("unknownNetwork", diagnoResult.getUnknownNetwork());
		if (diagnoResult.getPingAnalysis() != null)
			json.put("networkState", diagnoResult.getPingAnalysis());
		json.put("index", diagnoResult.getResultCode());
		json.put("processId", diagnoResult.getProcessId());
		return json.toString();
	}

	@SneakyThrows
	public static String tracesToJson(List<Trace> traces, long timestamp) {
		JSONArray content = new JSONArray();
		for (Trace trace : traces) {
			JSONObject jsonInfo = new JSONObject();
			jsonInfo.put("methodSig", trace.getSignature());
			jsonInfo.put("typeName", trace.getTypeName());
			jsonInfo.put("beginTime", trace.getEntryTimestamp());
			jsonInfo.put("EndTime", trace.getExitTimestamp());
			if (trace.getUuID() != null)
				jsonInfo.put("viewUUID", trace.getUuID());
			content.put(jsonInfo);
		}
		JSONObject json = new JSONObject();
		// A zero timestamp leaves launchTime out of the result entirely.
		if (timestamp != 0)
			json.put("launchTime", timestamp);
		json.put("content", content);
		return json.toString();
	}

	public static byte[] gzipCompress(byte data[]) throws IOException {
		ByteArrayOutputStream gZipOutByteStream = new ByteArrayOutputStream();
		OutputStream outStream = new GZIPOutputStream(gZipOutByteStream);
		outStream.write(data);
		// The stream must be closed before the buffer is read, because close finishes compression
		// and writes the gzip trailer.
		outStream.close();
		return gZipOutByteStream.toByteArray();
	}

	static String md5Hex(String string) {
		// getBytes uses the platform default charset, so the hash of non-ASCII input depends on
		// it.
		return md5Bytes(string.getBytes());
	}

	private static String md5Bytes(byte[] bytes) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest
					.getInstance("MD5");
			md.reset();
			md.update(bytes);
			return toHex(md.digest(), true, "");
		} catch (NoSuchAlgorithmException e) {
			AgentLogger.debug(e.getMessage());
			// A null result here reaches ContextUtil.getDeviceId, which treats it as empty and
			// falls back to a stored UUID.
			return null;
		}
	}

	private static String toHex(byte[] bytes, boolean lowerCase,
			String separator) {
		StringBuilder sb = new StringBuilder();
		// The separator is appended after every byte, including the last; with the empty separator
		// md5Bytes passes, a 16-byte digest yields 32 characters.
		for (byte b : bytes)
			sb.append(byteToHex(b, (lowerCase) ? HEX_LOWER : HEX_UPPER))
					.append(separator);

		return sb.toString();
	}

	private static String byteToHex(byte b, char[] hexMap) {
		// The byte is sign-extended to int before shifting, so the mask matters: 0xAB (-85)
		// becomes 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, & 0xF gives 0xA, and the low nibble 0xB
		// completes "ab".
		char[] chars = { hexMap[b >>> 4 & 0xF], hexMap[b & 0xF] };
		return new String(chars);
	}
}
