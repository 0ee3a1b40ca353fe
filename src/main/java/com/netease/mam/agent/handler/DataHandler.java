package com.netease.mam.agent.handler;

import java.util.Map;

/**
 * 数据处理句柄
 */
public interface DataHandler {
	/**
	 * 处理数据
	 * 
	 * @param headers
	 *            数据附带的媒体信息
	 * @param data
	 *            数据
	 */
	public void handle(Map<String, String> headers, String data);
}
