/*
 * Wraps an output stream and adds each successful write to a count that listeners receive once,
 * through a StreamCompleteNotifier, at close or at the first failing write, flush or close.
 * Exceptions are rethrown after listeners are told.
 */
package com.netease.mam.agent.http.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written and tells its listeners at close, or on error.
 */
public class CountingOutputStream extends OutputStream implements StreamCompleteListenerSource {
	private final OutputStream impl;
	private final StreamCompleteNotifier notifier = new StreamCompleteNotifier();
	private long count = 0;

	public CountingOutputStream(OutputStream impl) {
		this.impl = impl;
	}

	@Override
	public void addStreamCompleteListener(StreamCompleteListener listener) {
		notifier.add(listener);
	}

	@Override
	public void removeStreamCompleteListener(StreamCompleteListener listener) {
		notifier.remove(listener);
	}

	public long getCount() {
		return count;
	}

	@Override
	public void write(int b) throws IOException {
		try {
			impl.write(b);
			// Counted only after impl.write returns, so a failed write adds nothing.
			count++;
		} catch (IOException e) {
			notifier.error(this, count, e);
			throw e;
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		try {
			impl.write(buffer, offset, length);
			// Adds the requested length, e.g. 512 for write(buf, 0, 512).
			count += length;
		} catch (IOException e) {
			notifier.error(this, count, e);
			throw e;
		}
	}

	@Override
	public void flush() throws IOException {
		try {
			// flush writes nothing new, so the count is unchanged.
			impl.flush();
		} catch (IOException e) {
			notifier.error(this, count, e);
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			impl.close();
			notifier.complete(this, count);
		} catch (IOException e) {
			notifier.error(this, count, e);
			throw e;
		}
	}
}
