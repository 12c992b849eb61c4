package com.jalratro.econnect.session;

import com.jalratro.econnect.plant.WaiterFactory;

/**
 * The base of the waiters: it keeps the session that it serves, the one bound to the thread that
 * made it, so that other threads it starts can still use the session and its context.
 */
public class SessionWaiter {
	/**
	 * Taken once on the creating thread; may be null, in which case getContext returns null.
	 */
	private final JobContainable session = WaiterFactory.getSession();

	public JobContainable getSession() {
		return session;
	}

	public Context getContext() {
		return session != null ? session.getContext() : null;
	}
}
