/*
 * Each monitor binds itself to the thread that constructs it. Code on that thread registers a
 * JobInterruptable through the static methods, and interrupt(), which any thread may call,
 * forwards to whatever is registered at that moment.
 */
package com.jalratro.econnect.job;

public class InterruptableJobMonitor {
	
	static ThreadLocal<InterruptableJobMonitor> currentMonitor = new ThreadLocal<InterruptableJobMonitor>();
	private volatile JobInterruptable interruptable;
	
	public InterruptableJobMonitor() {
		currentMonitor.set(this);
	}

	public static void register(JobInterruptable interruptable) {
		InterruptableJobMonitor m = currentMonitor.get();
		if(m != null) {
			m.interruptable = interruptable;
		}
	}
	
	public static void deregister() {
		InterruptableJobMonitor m = currentMonitor.get();
		if(m != null) {
			m.interruptable = null;
		}
	}
	
	public void interrupt() {
		JobInterruptable i = this.interruptable;
		if(i != null) {
			i.interruptJob();
		}
	}

}
