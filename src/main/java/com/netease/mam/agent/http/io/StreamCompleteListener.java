/*
 * Callbacks for a counting stream's end, or its failure with the exception.
 */
package com.netease.mam.agent.http.io;

public interface StreamCompleteListener {
	void streamComplete(StreamCompleteEvent event);

	void streamError(StreamCompleteEvent event);
}
