package com.jalratro.econnect.rmi;

import com.jalratro.econnect.session.RemoteException;

/** A waiter interface of the tests that rmi.export leaves out. */
public interface Hidden {
	/**
	 * Any call to this must fail with an illegal-access RemoteException.
	 */
	String secret() throws RemoteException;
}
