/*
 * Wraps an untyped underlying channel object, together with a way to close it and named properties
 * read through it.
 */
package com.jalratro.econnect.session;

public interface SessionChannel {
	 
	public Object getChannel();
	 
	public void closeChannel();
	 
	public Object getProperty(String key);
}
