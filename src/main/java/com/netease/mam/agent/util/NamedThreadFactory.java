package com.netease.mam.agent.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	private final AtomicInteger threadCounter;
	private final String namePrefix;
	private final ThreadGroup threadGroup;

	public NamedThreadFactory(String name) {
		this.threadCounter = new AtomicInteger(1);

		SecurityManager securityManager = System.getSecurityManager();
		this.threadGroup = securityManager != null ? securityManager
				.getThreadGroup() : Thread.currentThread().getThreadGroup();
		// Threads are named "NR_<name>-1", "NR_<name>-2" and so on; the counter starts at 1.
		this.namePrefix = "NR_" + name + "-";
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(this.threadGroup, runnable, this.namePrefix
				+ this.threadCounter.getAndIncrement(), 0L);
		// A new thread takes daemon status and priority from the thread that creates it. These
		// lines reset it to non-daemon and normal priority.
		if (thread.isDaemon()) {
			thread.setDaemon(false);
		}
		if (thread.getPriority() != Thread.NORM_PRIORITY) {
			thread.setPriority(Thread.NORM_PRIORITY);
		}
		return thread;
	}
}
