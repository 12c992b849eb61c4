/*
 * Serves Teller and Hidden calls inside a server session. Each method returns a plain value or
 * throws, so the client can check what crosses the session. Two static latches let a test wait for
 * or release a call: sleep counts interrupted down when its thread is interrupted, and quit blocks
 * on its latch before closing its own session.
 */
package com.jalratro.econnect.rmi;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteInputStream;
import com.jalratro.econnect.session.SessionWaiter;

/** The waiter of Teller and Hidden, mapped in the test waiter.deploy. */
public class TellerWaiter extends SessionWaiter implements Teller, Hidden {
	public static volatile CountDownLatch interrupted = new CountDownLatch(1);
	public static volatile CountDownLatch quit = new CountDownLatch(1);

	public String greet(String name, VariantHolder<Integer> visits) {
		// Writing into the holder is how the increment reaches the caller.
		visits.value = visits.value + 1;
		return "hello " + name + " from session " + getContext().getSessionId();
	}

	public void fail(String message) {
		throw new IllegalStateException(message);
	}

	public boolean inTransaction() {
		try {
			// Inside a transaction the connection has auto-commit off, so the negation is the
			// answer; exceptions are rethrown unchecked.
			return !TxUnit.getConnection("test").getAutoCommit();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean outsideTransaction() {
		return !inTransaction();
	}

	public long count(int steps, Progress progress) {
		if (steps < 0) throw new IllegalArgumentException("no steps");
		for (int i = 1; i <= steps; i++) {
			progress.step(i, "step " + i);
		}
		return steps;
	}

	public String read(RemoteInputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1000];
			// The loop reads in 1000-byte chunks until read returns zero or less, then closes the
			// remote stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.size() + ":" + out.toString("UTF-8").substring(0, 5);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public RemoteInputStream open(String text) {
		return new RemoteInputStream(new java.io.ByteArrayInputStream(text.getBytes()));
	}

	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			interrupted.countDown();
		}
	}

	public void quit() {
		try {
			quit.await();
		} catch (InterruptedException e) {
		}
		// The session is closed from inside its own handler, which ends the handler queued behind
		// it.
		getSession().close(false);
	}

	public String where() {
		return getSession().getOwner().getName();
	}

	public String secret() {
		return "secret";
	}
}
