package com.netease.mam.agent.http.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of one counting stream. They are told once: at completion or at the first error.
 */
class StreamCompleteNotifier {
	private final List<StreamCompleteListener> listeners = new ArrayList<StreamCompleteListener>();
	private boolean notified = false;

	synchronized void add(StreamCompleteListener listener) {
		listeners.add(listener);
	}

	synchronized void remove(StreamCompleteListener listener) {
		listeners.remove(listener);
	}

	void complete(Object source, long bytes) {
		for (StreamCompleteListener listener : take()) {
			listener.streamComplete(new StreamCompleteEvent(source, bytes, null));
		}
	}

	void error(Object source, long bytes, Exception e) {
		for (StreamCompleteListener listener : take()) {
			listener.streamError(new StreamCompleteEvent(source, bytes, e));
		}
	}

	/**
	 * A copy, so a listener may remove itself while it is told.
	 */
	private synchronized List<StreamCompleteListener> take() {
		if (notified) {
			return new ArrayList<StreamCompleteListener>();
		}
		notified = true;
		return new ArrayList<StreamCompleteListener>(listeners);
	}
}
