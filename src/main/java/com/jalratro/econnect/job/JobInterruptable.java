package com.jalratro.econnect.job;

/**
 * A job that InterruptableJobMonitor can interrupt.
 */
public interface JobInterruptable {
	/**
	 * Runs on the thread that calls interrupt, which need not be the job's own thread.
	 */
	public void interruptJob();
}
