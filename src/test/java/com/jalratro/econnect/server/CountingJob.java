package com.jalratro.econnect.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A job of the test tasks: counts the runs of each task, and sleeps as long as its name says. */
public class CountingJob implements Runnable {
	/**
	 * A concurrent map, because jobs count on scheduler threads while the test reads from its own
	 * thread.
	 */
	public static final Map<String, AtomicInteger> runs = new ConcurrentHashMap<String, AtomicInteger>();

	public void run() {
		String name = Task.getCurrent().getName();
		runs.computeIfAbsent(name, n -> new AtomicInteger()).incrementAndGet();
		// 1200 ms is over a second, the run length that makes slowdelay wait 60 seconds in
		// ServerTest.
		if (name.startsWith("slow")) {
			try {
				Thread.sleep(1200);
			} catch (InterruptedException e) {
			}
		}
	}

	public static int count(String task) {
		AtomicInteger n = runs.get(task);
		// A task that never ran counts 0 rather than failing.
		return n == null ? 0 : n.get();
	}
}
