/*
 * Receives a throwable through a single callback; JobContainable has a matching
 * registerOrphanException.
 */
package com.jalratro.econnect.session;

public interface OrphanExceptionListener {
	   public void processOrphanException(Throwable t);
}
