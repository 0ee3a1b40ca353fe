package com.netease.mam.agent.http.io;

import java.util.EventObject;

/**
 * A counting stream ended (complete) or failed (error) after the given number of bytes.
 */
public class StreamCompleteEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final long bytes;
	private final Exception exception;

	public StreamCompleteEvent(Object source, long bytes, Exception exception) {
		super(source);
		this.bytes = bytes;
		this.exception = exception;
	}

	public long getBytes() {
		return bytes;
	}

	public Exception getException() {
		return exception;
	}
}
