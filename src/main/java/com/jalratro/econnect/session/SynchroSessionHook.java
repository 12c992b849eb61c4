/*
 * Stores a request frame. When hook is called with the response, it keeps that frame and sets the
 * flag that getReturned reports.
 */
package com.jalratro.econnect.session;

public class SynchroSessionHook extends SessionHook {
	private boolean returned = false;

	public SynchroSessionHook(MessageFrame frameRequest) {
		super();

		this.frameRequest = frameRequest;

		return;
	}

	public boolean getReturned() {
		return this.returned;
	}

	@Override
	public void hook(MessageFrame frameResponse) {
		this.frameReply = frameResponse;

		this.returned = true;

		return;
	}

}
