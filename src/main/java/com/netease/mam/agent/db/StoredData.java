package com.netease.mam.agent.db;

/**
 * One row of data_to_send, or a batch of rows whose ids are joined in idStr.
 */
public class StoredData {
	private int id;
	private String type;
	private String content;
	private String idStr = "";

	public StoredData() {
	}

	public StoredData(String type, String content) {
		this.type = type;
		this.content = content;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIdStr() {
		return idStr;
	}

	public void setIdStr(String idStr) {
		this.idStr = idStr;
	}
}
