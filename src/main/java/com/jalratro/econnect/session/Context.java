package com.jalratro.econnect.session;

import java.util.Locale;

/**
 * The resources of a session that its waiters share: its id, user and locale, and named topics.
 * A topic belongs to the session (scope 1, shared by all threads) or to the calling thread
 * (scope 2); scope 0 looks at both, the thread's first.
 */
public interface Context {
	public String getSessionId();

	public String getUser();

	public Locale getLocale();

	/** Registers a topic of the calling thread. */
	public void registerTopic(String name, Object topic);

	/**
	 * Scope 1 is the session and scope 2 the calling thread; see the interface comment.
	 */
	public void registerTopic(String name, Object topic, int scope);

	/** Removes a topic of the calling thread. */
	public void deregisterTopic(String name);

	public void deregisterTopic(String name, int scope);

	/** The topic of the calling thread, else of the session. */
	public Object getTopic(String name);

	public Object getTopic(String name, int scope);

	/**
	 * CoworkProcessor sends scope 1 names to another server and clears scopes 2 and 1 before
	 * loading them.
	 */
	public String[] getTopicNames(int scope);

	public void clear(int scope);
}
