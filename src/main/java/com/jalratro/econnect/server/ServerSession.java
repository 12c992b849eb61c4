package com.jalratro.econnect.server;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.MessageFrame;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.session.SessionChannel;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.util.LocaleUtilities;

import java.util.HashMap;

/**
 * The server end of a session, with the id its service gives it.
 */
public class ServerSession extends Session {
	/**
	 * The id comes from the owning service and is set after the base constructor has run.
	 */
	public ServerSession(SessionContainable owner, SessionChannel channel, String sessionId) {
		super(owner, channel);
		this.sessionId = sessionId;
	}

	/**
	 * Takes the application, family and locale from the client's answer to the handshake.
	 */
	@Override
	protected void peerReady(MessageFrame frame) throws Exception {
		// A key missing from the handshake leaves the matching field null. The locale string is
		// passed on as given.
		HashMap<String, Object> answer = ClientSession.readHandshake(frame.data);
		application = (String) answer.get("application");
		family = (String) answer.get("family");
		locale = LocaleUtilities.getLocale((String) answer.get("locale"));
	}

	/**
	 * Signs the user of params in, as an administrator or a service link when params says so
	 * (the keys "isAdministrator" and "isServiceLink"), as the registry decided.
	 */
	@Override
	public boolean signIn(HashMap<String, Object> params, HashMap<String, Object> result,
			VariantHolder<String> message) {
		boolean signedIn = super.signIn(params, result, message);
		// Both flags are set whatever the sign-in result, and only a Boolean.TRUE value sets them.
		// A string "true" does not.
		isAdministrator = Boolean.TRUE.equals(params.get("isAdministrator"));
		isServiceLink = Boolean.TRUE.equals(params.get("isServiceLink"));
		return signedIn;
	}
}
