/*
 * Column names for the table of stored data waiting to be sent: row id, type, content and
 * data_to_send.
 */
package com.netease.mam.agent.db.columns;

/**
 * 待发送数据库表结构
 */
public class StoredDataColumns {
	public static final String idColumn = "_id";
	public static final String dataType = "data_type";
	public static final String dataContent = "data_content";
	public static final String dataToSend = "data_to_send";
}
