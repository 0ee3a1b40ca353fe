/*
 * Wraps an input stream, optionally buffered, adding every byte read or skipped to a running
 * count. A StreamCompleteNotifier hands the count to registered listeners once: when a read
 * returns -1, when the stream closes, or when any call throws. Exceptions are reported and then
 * rethrown unchanged.
 */
package com.netease.mam.agent.http.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read and tells its listeners at the end of the stream, at close, or on error.
 */
public class CountingInputStream extends InputStream implements StreamCompleteListenerSource {
	private final InputStream impl;
	private final StreamCompleteNotifier notifier = new StreamCompleteNotifier();
	private long count = 0;

	public CountingInputStream(InputStream impl) {
		this(impl, false);
	}

	/**
	 * With enableBuffering the wrapped stream is read through a buffer.
	 */
	public CountingInputStream(InputStream impl, boolean enableBuffering) {
		this.impl = enableBuffering ? new BufferedInputStream(impl) : impl;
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
	public int read() throws IOException {
		try {
			int b = impl.read();
			// A zero-length read returns 0 and counts nothing; only -1 means end of stream.
			if (b >= 0) {
				count++;
			} else {
				// Reads past the end call complete again, but the notifier tells listeners only
				// the first time.
				notifier.complete(this, count);
			}
			return b;
		} catch (IOException e) {
			notifier.error(this, count, e);
			throw e;
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		try {
			int n = impl.read(buffer, offset, length);
			if (n >= 0) {
				count += n;
			} else {
				notifier.complete(this, count);
			}
			return n;
		} catch (IOException e) {
			notifier.error(this, count, e);
			throw e;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		try {
			long skipped = impl.skip(n);
			// skip may skip fewer bytes than asked, so the amount it returns is added.
			count += skipped;
			return skipped;
		} catch (IOException e) {
			notifier.error(this, count, e);
			throw e;
		}
	}

	@Override
	public int available() throws IOException {
		// available reads nothing, so it neither counts nor notifies.
		return impl.available();
	}

	@Override
	public void close() throws IOException {
		try {
			impl.close();
			// Closing before the end still completes, with the bytes read so far, e.g. 100 of a
			// 500-byte body.
			notifier.complete(this, count);
		} catch (IOException e) {
			notifier.error(this, count, e);
			throw e;
		}
	}
}
