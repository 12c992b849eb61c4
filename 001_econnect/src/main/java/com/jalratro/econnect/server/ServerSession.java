package com.jalratro.econnect.server;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.session.SessionChannel;
import com.jalratro.econnect.session.SessionContainable;

import java.util.HashMap;

/**
 * The server end of a session, with the id its service gives it.
 */
public class ServerSession extends Session {
	public ServerSession(SessionContainable owner, SessionChannel channel, String sessionId) {
		super(owner, channel);
		this.sessionId = sessionId;
	}

	/**
	 * Signs the user of params in, as an administrator or a service link when params says so
	 * (the keys "isAdministrator" and "isServiceLink"), as the registry decided.
	 */
	@Override
	public boolean signIn(HashMap<String, Object> params, HashMap<String, Object> retryInfo,
			VariantHolder<String> strategyHolder) {
		boolean signedIn = super.signIn(params, retryInfo, strategyHolder);
		isAdministrator = Boolean.TRUE.equals(params.get("isAdministrator"));
		isServiceLink = Boolean.TRUE.equals(params.get("isServiceLink"));
		return signedIn;
	}
}
