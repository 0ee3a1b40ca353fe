package com.netease.mam.agent.netdiagno;

/**
 * The app's callback for a diagnosis it asked for; the result comes as JSON text.
 */
public interface OnNetDiagnoListener {
	void onDiagnoFinished(String result);
}
