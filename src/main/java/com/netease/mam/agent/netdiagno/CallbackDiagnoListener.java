/*
 * Listener for requests made on demand: it never vetoes a request. On completion it hands the
 * caller's OnNetDiagnoListener the result as a JSON string, and also reports the result through
 * DebugReporter when one exists.
 */
package com.netease.mam.agent.netdiagno;

import com.netease.mam.agent.report.DebugReporter;
import com.netease.mam.agent.util.CompressUtil;

import org.json.JSONException;

public class CallbackDiagnoListener implements NetworkDiagnoListener {
	private OnNetDiagnoListener callback;

	public CallbackDiagnoListener(OnNetDiagnoListener callback) {
		this.callback = callback;
	}
	@Override
	public boolean onPreDiagnoseStartCheck(DiagnoRequest req) {
		return true;
	}

	@Override
	public void onDiagnoFinished(DiagnoResult result) {
		if (result == null)
			return;
		if (callback != null) {
			// If JSON conversion fails, the callback still fires, with the exception text prefixed
			// by "error: ".
			String info = "";
			try {
				info = CompressUtil.diagnoResultToJson(result);
			} catch (JSONException ex) {
				info = "error: " + ex.toString();
			}
			callback.onDiagnoFinished(info);
		}
		if (DebugReporter.getInstance() != null) {
			DebugReporter.getInstance().report(result);
		}
	}
}
