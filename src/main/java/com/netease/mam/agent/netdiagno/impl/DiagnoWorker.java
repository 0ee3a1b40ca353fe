/*
 * Loop of the single diagnosis thread: it takes a request, asks the request's listener whether to
 * proceed, runs NetDiagnoService, and passes the result, or null, back to that listener.
 * Exceptions from any step are logged, so one bad request does not end the loop.
 */
package com.netease.mam.agent.netdiagno.impl;

import com.netease.mam.agent.netdiagno.DiagnoRequest;
import com.netease.mam.agent.netdiagno.DiagnoResult;
import com.netease.mam.agent.netdiagno.NetDiagnoseConfig;

import java.util.concurrent.BlockingQueue;

/**
 *
 * 网络诊断的core线程.
 */
public class DiagnoWorker implements Runnable{

	private NetDiagnoseConfig config;
	private volatile boolean stopped = false;
	private BlockingQueue<DiagnoRequest> requestQueue;
	public DiagnoWorker(BlockingQueue<DiagnoRequest> requestQueue){
		this.requestQueue = requestQueue;
	}
	/**
	 * take blocks, so setting stopped alone ends the loop only after the next request is taken;
	 * NetDiagnoClient.stop also interrupts the wait.
	 */
	@Override
	public void run() {
		while(!stopped && !Thread.currentThread().isInterrupted() ){
			// Reset on each pass so that a vetoed or failed request reports null instead of a
			// previous result.
			DiagnoResult result = null;
			DiagnoRequest r = null;
			try {
				r = requestQueue.take();
				if(stopped){
					return;
				}
				if(r.listener != null){
					if(r.listener.onPreDiagnoseStartCheck(r)){
						result = this.diagno(r);
					}
				}
			} catch (InterruptedException e) {
				DiagnoLog.debug(e.getMessage());
			} catch (Exception e) {
				DiagnoLog.debug(e.getMessage());
			}

			try{
				// Checked again so that a stop during a long diagnosis suppresses the callback.
				if(stopped){
					return;
				}
				// r is still null when take was interrupted, so there is no listener to notify.
				if(r != null && r.listener != null){
					r.listener.onDiagnoFinished(result);
				}
			}catch(Exception e){
				DiagnoLog.debug(e.getMessage());
			}
		}
	}

	private DiagnoResult diagno(DiagnoRequest req){
		return NetDiagnoService.getInstance().diagno(req);
	}

	public void stop(){
		this.stopped = true;
	}
}
