/*
 * Uploads stored data on a timer. execute starts the schedule only when ContextUtil allows
 * uploading and no schedule is active. Each UploadTask tick calls uploadPending, which loads H and
 * D rows in batches of the configured size and at most one L row. It merges H and D rows into one
 * JSON array, hands each batch to the config's DataHandler, then deletes the sent rows by id. When
 * nothing is stored or any step throws, the task cancels itself and clears uploading, so the next
 * execute reschedules. stop cancels the whole timer, which scheduleTask recreates on demand.
 */
package com.netease.mam.agent.handler;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.MamAgent;
import com.netease.mam.agent.db.StoredData;
import com.netease.mam.agent.net.UploadRequest;
import com.netease.mam.agent.util.AgentLogger;
import com.netease.mam.agent.util.ContextUtil;
import com.netease.mam.agent.util.ReportCodes;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传调度器
 */
public class UploadScheduler {

	private AgentConfig config;
	private Timer timer = new Timer("upload_timer", true);
	private TimerTask task;
	/**
	 * Guards execute so a second call does not reschedule while a task is active.
	 */
	private static boolean uploading = false;
	/**
	 * Only the first schedule in the process uses the short 3 second delay.
	 */
	private static boolean firstRun = true;

	private UploadScheduler(AgentConfig config) {
		this.config = config;
	}

	private static class InstanceHolder {
		/**
		 * Built on the first getInstance call, reading MamAgent's config at that moment.
		 */
		private static final UploadScheduler INSTANCE = new UploadScheduler(
				MamAgent.get().getConfig());
	}

	public static UploadScheduler getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public synchronized void execute() {
		if (ContextUtil.canUpload(MamAgent.get().getAgentContext())
				&& !uploading) {
			try {
				uploading = true;
				scheduleTask();
			} catch (Exception e) {
				AgentLogger.debug(e.getMessage());
			}
		}
	}

	public synchronized void stop() {
		uploading = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private synchronized void cancelTask() {
		uploading = false;
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	private synchronized void scheduleTask() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		task = new UploadTask();
		long delay = config.getUploadInterval();
		if (firstRun) {
			delay = 3;
			firstRun = false;
		}
		// With a 60 second interval, the first run comes at 3000 ms and later runs every 60000 ms;
		// later reschedules wait the full 60000 ms first.
		delay = delay * 1000;
		// stop drops the timer because a cancelled Timer rejects new tasks.
		if(timer == null){
			timer = new Timer("upload_timer", true);
		}
		timer.schedule(task, delay, config.getUploadInterval() * 1000);
	}

	private void uploadPending() throws Exception {
		boolean hasData = false;
		// 1.加载H类型数据，并上传
		StoredData sdH = loadBatch(ReportCodes.CODE_H,
				config.getUploadBatchSize());
		if (sdH.getContent() != null) {
			hasData = true;
			sendData(sdH);
		}

		// 2.加载D类型数据
		StoredData sdD = loadBatch(ReportCodes.CODE_D,
				config.getUploadBatchSize());
		if (sdD.getContent() != null) {
			hasData = true;
			sendData(sdD);
		}

		// 3. 加载L类型数据
		StoredData sdL = loadBatch(ReportCodes.CODE_L, 1);
		if (sdL.getContent() != null) {
			hasData = true;
			sendData(sdL);
		}

		if (!hasData) {
			// Throwing here makes UploadTask cancel itself, so polling pauses until execute is
			// called again.
			throw new Exception("database is empty now");
		}
	}

	private void sendData(StoredData sd) {
		Map<String, String> header = UploadRequest.buildCommonHeaders();
		String type = sd.getType();
		header.put("X-NAPM-DataType", type);
		config.getDataHandler().handle(header, sd.getContent());
		// Reached only if handle returns normally; a failed send keeps the rows for a later retry.
		config.getDbManager().deleteByIds(sd.getIdStr());
	}

	private StoredData loadBatch(String dataType, int batchSize) throws JSONException {
		List<StoredData> rawData = config.getDbManager().queryByType(
				dataType, batchSize);
		StoredData resultData = new StoredData(dataType, null);

		// A null content tells uploadPending this type has nothing to send.
		if (rawData.size() == 0) {
			return resultData;
		}

		// 只有一条L类型数据
		if (rawData.size() == 1
				&& ReportCodes.CODE_L.equals(dataType)) {
			// A single L row is sent as its raw content rather than wrapped in an array.
			resultData.setIdStr(rawData.get(0).getId() + "");
			resultData.setId(rawData.get(0).getId());
			resultData.setContent(rawData.get(0).getContent());
			return resultData;
		}

		// H,D类型上报数据
		JSONArray jsonArray = new JSONArray();
		for (StoredData sData : rawData) {
			jsonArray.put(new JSONObject(sData.getContent()));
			String sep = ",";
			if (resultData.getIdStr().equals("")) {
				sep = "";
			}
			// Joins ids with commas; rows 4, 7 and 9 give "4,7,9" for deleteByIds.
			resultData.setIdStr(resultData.getIdStr() + sep
					+ sData.getId());
		}
		resultData.setContent(jsonArray.toString());

		return resultData;
	}

	class UploadTask extends TimerTask {
		@Override
		public void run() {
			try {
				uploadPending();
			} catch (Throwable e) {
				// Catching Throwable also covers the RuntimeException thrown by the data handler.
				AgentLogger.debug(e
						.getMessage());
				cancelTask();
			}
		}
	}
}
