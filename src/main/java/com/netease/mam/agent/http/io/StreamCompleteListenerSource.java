/*
 * Registration of listeners on a counting input or output stream.
 */
package com.netease.mam.agent.http.io;

public interface StreamCompleteListenerSource {
	void addStreamCompleteListener(StreamCompleteListener listener);

	void removeStreamCompleteListener(StreamCompleteListener listener);
}
