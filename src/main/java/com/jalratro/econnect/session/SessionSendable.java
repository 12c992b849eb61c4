package com.jalratro.econnect.session;

import java.io.IOException;

public interface SessionSendable {
	/**
	 * Default chunk size in bytes; implementations accept 256 to 65536 and fall back to this value
	 * outside that range.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Maximum write attempts a single sender pass makes on one channel before moving to the next.
	 */
	public static final int RETRY_TIMES_PER_CHANNEL = 10;

	/**
	 * Bind a specific session to the sender, so that it can send messages users
	 * belonging to this given session. A target session can only bind to one
	 * sender at the same time, so, before the binding, it will try to unbind
	 * from other sender implicitly.
	 * 
	 * @param session
	 * @throws IOException
	 */
	public void bindSession(Session session) throws IOException;

	/**
	 * Unbind a specific session from its sender.
	 * 
	 * @param session
	 */
	public void unbindSession(Session session);

	/**
	 * Send a frame to the remote client.
	 * 
	 * @param session
	 * @param message
	 */
	public void sendFrame(Session session, MessageFrame message);

	/**
	 * Tells whether or not this channel is open or not.
	 */
	public boolean isAlive();

	/**
	 * Close the sender channel.
	 */
	public void close();

	public int getSessionCount();

	public int getJobCount();

}
