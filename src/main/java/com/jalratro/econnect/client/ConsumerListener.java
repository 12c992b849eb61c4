package com.jalratro.econnect.client;

/**
 * Told of the events of a Consumer's sessions.
 */
public interface ConsumerListener {
	/** The session has closed. */
	public static final int SESSION_CLOSED = 1;

	/**
	 * type is one of the constants above, such as SESSION_CLOSED.
	 */
	public void processConsumerEvent(ClientSession session, int type);
}
