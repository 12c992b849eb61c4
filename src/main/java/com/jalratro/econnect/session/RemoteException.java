package com.jalratro.econnect.session;

/**
 * A remote call failed: the peer answered with an error, or no answer came.
 */
public class RemoteException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteException(String message) {
		super(message);
	}

	/**
	 * The underlying failure is kept as the cause.
	 */
	public RemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
