package com.jalratro.econnect.rmi;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.RemoteInputStream;

/** A waiter interface of the tests, exported in the test rmi.export. */
@TxMode(1)
public interface Teller {
	/**
	 * The waiter calls step once for each step, from 1 up to the step count given to count.
	 */
	interface Progress {
		void step(int step, String note);
	}

	/**
	 * The waiter adds one to visits, so the holder carries a value both in and out.
	 */
	String greet(String name, VariantHolder<Integer> visits) throws RemoteException;

	void fail(String message) throws RemoteException;

	/** Whether a connection of the data source "test" is inside a transaction. */
	boolean inTransaction() throws RemoteException;

	/**
	 * This overrides the interface-wide TxMode(1) for this one method.
	 */
	@TxMode(0)
	boolean outsideTransaction() throws RemoteException;

	/** Asynchronous: the caller gets the id of its request. */
	long count(int steps, Progress progress) throws RemoteException;

	String read(RemoteInputStream in) throws RemoteException;

	RemoteInputStream open(String text) throws RemoteException;

	void sleep(long millis) throws RemoteException;

	/** Closes the calling session once TellerWaiter.quit lets it. */
	void quit() throws RemoteException;

	/** The name of the service that answers. */
	String where() throws RemoteException;
}
