/*
 * Callback contract for handling a reply frame with its request and job container.
 */
package com.jalratro.econnect.session;

public interface SessionHookable {
	public void process(JobContainable jobContainable, MessageFrame requestFrame, MessageFrame replyFrame);
}
