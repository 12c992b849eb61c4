package com.jalratro.econnect.server;

/**
 * A service that can be paused, resumed and closed.
 */
public interface ServiceControllable {
	/**
	 * Each implementing service decides what force changes about the pause.
	 */
	public void pause(boolean force);

	public void resume();

	public void close();
}
