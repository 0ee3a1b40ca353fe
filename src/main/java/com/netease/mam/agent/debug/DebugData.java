package com.netease.mam.agent.debug;

import com.netease.mam.agent.tracer.JsonSerializable;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * A named piece of diagnostic text, uploaded as a log record.
 */
public class DebugData implements JsonSerializable {
	private String name;
	private String content;

	public DebugData(String name, String content) {
		this.name = name;
		this.content = content;
	}

	@Override
	@SneakyThrows
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("content", content);
		return json;
	}
}
