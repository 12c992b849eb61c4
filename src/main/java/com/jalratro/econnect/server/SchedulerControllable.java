package com.jalratro.econnect.server;

/**
 * A scheduler whose tasks can be loaded and unloaded, and that can be closed.
 */
public interface SchedulerControllable {
	/**
	 * The name identifies the task. Loading may throw, but unloading and closing declare no
	 * checked exception.
	 */
	public void loadTask(String name) throws Exception;

	public void unloadTask(String name);

	public void close();
}
