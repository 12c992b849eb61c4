package com.jalratro.econnect.server;

import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.session.SessionChannel;
import com.jalratro.econnect.session.SessionContainable;

/**
 * The server end of a session, with the id its service gives it.
 */
public class ServerSession extends Session {
	public ServerSession(SessionContainable owner, SessionChannel channel, String sessionId) {
		super(owner, channel);
		this.sessionId = sessionId;
	}
}
