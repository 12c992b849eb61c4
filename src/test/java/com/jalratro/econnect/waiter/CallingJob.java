/*
 * Each run builds a Teller stub over the session of the scheduler that owns the current task and
 * appends "task name:greeting" to calls; RegistryTest reads the session id from the end of each
 * entry.
 */
package com.jalratro.econnect.waiter;

import java.util.List;
import java.util.Vector;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.rmi.Teller;
import com.jalratro.econnect.server.Task;

/** A job of the test schedulers: calls a waiter over the scheduler's session. */
public class CallingJob implements Runnable {
	public static final List<String> calls = new Vector<String>();

	public void run() {
		try {
			Teller teller = (Teller) new RMIProxy(Task.getCurrent().getOwner().getSession()).newStub(Teller.class);
			calls.add(Task.getCurrent().getName() + ":" + teller.greet("job", new VariantHolder<Integer>(0)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
