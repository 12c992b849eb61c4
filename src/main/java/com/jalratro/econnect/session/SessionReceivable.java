package com.jalratro.econnect.session;

import java.io.IOException;

/**
 * Reads the frames of the sessions bound to it and hands them on to them; the receive-side twin
 * of SessionSendable.
 */
public interface SessionReceivable {
	/**
	 * Implementations may throw IOException when the session's channel cannot be registered.
	 */
	public void bindSession(Session session) throws IOException;

	public void unbindSession(Session session);

	public boolean isAlive();

	public void close();

	public int getSessionCount();

	/** The number of frames received and not delivered yet. */
	public int getJobCount();
}
