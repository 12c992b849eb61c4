package com.jalratro.econnect.session;

/**
 * The slot where the reply to a request arrives.
 */
public class SessionHook {
	protected MessageFrame frameRequest;
	protected MessageFrame frameReply;

	public SessionHook() {
	}

	/**
	 * Stores the reply.
	 */
	public void hook(MessageFrame frameReply) {
		// Overwrites any earlier reply; frameRequest is not touched here.
		this.frameReply = frameReply;
	}
}
