/*
 * Callbacks the worker thread makes for each request: a veto check first, then onDiagnoFinished,
 * which receives null when the check vetoed or probing threw.
 */
package com.netease.mam.agent.netdiagno;

public interface NetworkDiagnoListener {
	/**
	 * 开始诊断网络前的一次检测. 返回fasle 则不进行诊断
	 */
	boolean onPreDiagnoseStartCheck(DiagnoRequest req);
	void onDiagnoFinished(DiagnoResult result);
}
