package com.netease.mam.agent.util;

import java.util.Map;
import java.util.TreeMap;

public class SignUtil {

	/**
	 * MD5 hex of each header with a value, as lower-case name=value&amp; sorted by name, then the
	 * data, then the secret. Names are lower-cased because HTTP does not keep their case.
	 */
	public static String sign(Map<String, String> headers, String secret, String data) {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getValue() != null) {
				sorted.put(header.getKey().toLowerCase(), header.getValue());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> header : sorted.entrySet()) {
			sb.append(header.getKey()).append('=').append(header.getValue()).append('&');
		}
		sb.append(data).append(secret);
		return CompressUtil.md5Hex(sb.toString());
	}
}
