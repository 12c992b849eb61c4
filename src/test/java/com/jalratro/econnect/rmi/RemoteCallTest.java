/*
 * Runs Teller calls through a real client and server pair. A Loopback starts a "teller" service,
 * the default Consumer connects to it, and an RMIProxy stub turns Teller calls into requests that
 * TellerWaiter serves inside the server session. The shared session and stub are built once for
 * the class. Tests that need other settings, or a session they will close, open their own Loopback
 * and close it in finally. Some tests coordinate with the waiter through its static latches and
 * replace a latch before the call.
 */
package com.jalratro.econnect.rmi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jalratro.econnect.Loopback;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.ConsumerListener;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.RemoteInputStream;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.LaunchDirectory;

/**
 * Two sessions over a loopback TCP connection: a Consumer's client session calls the waiters
 * behind the server end.
 */
public class RemoteCallTest {
	/**
	 * The server half of a session is found in service.sessions under the client's session id.
	 */
	static Loopback service;
	static ClientSession session;
	static Teller teller;

	@BeforeClass
	public static void connect() throws Exception {
		service = new Loopback("teller", null, "default_data_source=test");
		session = Consumer.getDefaultConsumer().connect(service.clientProperties());
		teller = (Teller) new RMIProxy(session).newStub(Teller.class);
	}

	@AfterClass
	public static void close() throws Exception {
		service.close();
	}

	@Test
	public void handshakesSetUpBothEnds() throws Exception {
		// Each set is a handshake variant: none, ZIP compression, DES encryption with the
		// UNIVERSAL object parser, and both compression and encryption.
		for (String[] settings : new String[][] { {}, { "compress_arithmetic=ZIP" },
				{ "encrypt_arithmetic=DES", "object_parser=UNIVERSAL" },
				{ "compress_arithmetic=ZIP", "encrypt_arithmetic=DES" } }) {
			Loopback other = new Loopback("other", null, settings);
			try {
				java.util.Properties properties = other.clientProperties();
				// The client sends application, family and locale, and the server session must
				// report them, checked as till-app/retail/fr_FR.
				properties.setProperty("application", "till-app");
				properties.setProperty("family", "retail");
				properties.setProperty("locale", "fr_FR");
				ClientSession client = Consumer.getDefaultConsumer().connect(properties);
				assertEquals(Session.ST_IDLE, client.getStatus());
				assertEquals(other.getParameters().getProperty("object_parser"), client.getObjectParserType());
				Session server = (Session) other.sessions.get(client.getContext().getSessionId());
				server.checkReady();
				assertEquals(Session.ST_IDLE, server.getStatus());
				assertEquals("till-app/retail/fr_FR", server.getApplication() + "/" + server.getFamily() + "/" + server.getContext().getLocale());
				// A payload of 70000 bytes with a nonzero last byte shows that the RAW echo
				// returns every byte up to the end.
				byte[] big = new byte[70000];
				big[69999] = 7;
				assertArrayEquals(big, client.request("RAW", big));
				Teller t = (Teller) new RMIProxy(client).newStub(Teller.class);
				assertTrue(t.greet("ann", new VariantHolder<Integer>(0)).startsWith("hello ann"));
				client.close(false);
			} finally {
				other.close();
			}
		}
	}

	@Test
	public void topicsAreKeptForTheThreadAndShared() throws Exception {
		com.jalratro.econnect.session.Context context = session.getContext();
		// Removing the topic under 2 leaves the entry under 1, and the last line removes that
		// entry so other tests start without it.
		context.registerTopic("t", 1, 0);
		context.deregisterTopic("t", 2);
		assertEquals(0, context.getTopicNames(2).length);
		assertEquals("[t]", java.util.Arrays.toString(context.getTopicNames(1)));
		context.deregisterTopic("t", 1);
	}

	@Test
	public void synchronousCallsCarryArgumentsResultsAndErrors() throws Exception {
		// VariantHolder carries a value both ways: the waiter raises 41 to 42 and the caller's
		// holder sees the new value.
		VariantHolder<Integer> visits = new VariantHolder<Integer>(41);
		assertEquals("hello ann from session " + session.getContext().getSessionId(), teller.greet("ann", visits));
		assertEquals(Integer.valueOf(42), visits.value);
		try {
			// The IllegalStateException thrown by the waiter reaches the caller as a
			// RemoteException with the same message.
			teller.fail("no money");
			fail();
		} catch (RemoteException e) {
			assertEquals("no money", e.getMessage());
		}
		try {
			((Hidden) new RMIProxy(session).newStub(Hidden.class)).secret();
			fail();
		} catch (RemoteException e) {
			assertEquals("Illegal access to interface com.jalratro.econnect.rmi.Hidden.", e.getMessage());
		}
		// Teller's TxMode(1) makes calls run in a transaction with auto-commit off, while
		// outsideTransaction carries TxMode(0) and sees auto-commit on.
		assertTrue(teller.inTransaction());
		assertTrue(teller.outsideTransaction());
	}

	@Test
	public void asynchronousCallsReplayCallbacks() throws Exception {
		final List<String> notes = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(3);
		// count returns its request id at once, while the Progress callbacks are replayed on the
		// client; the latch waits for all three steps.
		long id = teller.count(3, new Teller.Progress() {
			public void step(int step, String note) {
				notes.add(step + "=" + note);
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("[1=step 1, 2=step 2, 3=step 3]", notes.toString());
		assertTrue(teller.count(0, (step, note) -> { }) > id);

		final CountDownLatch failed = new CountDownLatch(1);
		// With -1 steps the waiter throws "no steps", and because no caller waits on an
		// asynchronous reply, the error goes to the orphan listener as the fourth note.
		session.addOrphanExceptionListener(t -> {
			notes.add(t.getMessage());
			failed.countDown();
		});
		teller.count(-1, (step, note) -> { });
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		assertTrue(notes.toString(), notes.get(3).contains("no steps"));
	}

	@Test
	public void remoteInputStreamsAreReadAcrossTheSession() throws Exception {
		// The 100000 bytes cycle through the alphabet, so the waiter's reply of size and first
		// five characters is 100000:abcde.
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) ('a' + i % 26);
		assertEquals("100000:abcde", teller.read(new RemoteInputStream(new ByteArrayInputStream(data))));
		// A stream returned by the waiter is read on the client, where one read fetches all 8
		// bytes of "returned".
		RemoteInputStream in = teller.open("returned");
		byte[] buffer = new byte[20];
		assertEquals("returned", new String(buffer, 0, in.read(buffer)));
		// a source that fails without a message is told as its exception
		try {
			teller.read(new RemoteInputStream(new java.io.InputStream() {
				public int read() throws java.io.IOException {
					throw new java.io.IOException();
				}
			}));
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("java.io.IOException"));
		}
	}

	@Test
	public void aCancelledCallStopsTheWaiterAndTheCallerGetsTheError() throws Exception {
		TellerWaiter.interrupted = new CountDownLatch(1);
		final Throwable[] error = new Throwable[1];
		Thread caller = new Thread() {
			public void run() {
				try {
					teller.sleep(20000);
				} catch (Throwable t) {
					error[0] = t;
				}
			}
		};
		caller.start();
		// Half a second lets the call reach the waiter. Interrupting the caller then cancels the
		// request: the caller gets a RemoteException, and the waiter's interrupted sleep counts
		// the latch down.
		Thread.sleep(500);
		caller.interrupt();
		caller.join(5000);
		assertTrue(error[0] instanceof RemoteException);
		assertTrue(TellerWaiter.interrupted.await(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 20000)
	public void aHandlerQueuedBehindOneThatClosesItsSessionIsToldDone() throws Exception {
		// max_handlers=1 lets the second call wait in the queue behind quit.
		Loopback other = new Loopback("queue", null, "max_handlers=1");
		try {
			ClientSession client = Consumer.getDefaultConsumer().connect(other.clientProperties());
			final Teller t = (Teller) new RMIProxy(client).newStub(Teller.class);
			Session server = (Session) other.sessions.get(client.getContext().getSessionId());
			TellerWaiter.quit = new CountDownLatch(1);
			// Each caller is started only after the server counts its handler, so quit runs first
			// and where is queued behind it.
			for (final int handlers : new int[] { 1, 2 }) {
				Thread caller = new Thread(() -> {
					try {
						if (handlers == 1) t.quit(); else t.where();
					} catch (Throwable e) {
					}
				});
				caller.setDaemon(true);
				caller.start();
				while (server.getHandlerCount() < handlers) Thread.sleep(10);
			}
			// the running handler closes its session, which stops the queued one that its engine takes over
			TellerWaiter.quit.countDown();
			// Polls for up to five seconds until no handler is left.
			for (int i = 0; i < 500 && server.getHandlerCount() > 0; i++) Thread.sleep(10);
			assertEquals(0, server.getHandlerCount());
		} finally {
			other.close();
		}
	}

	@Test
	public void tracingWritesTheTraceFile() throws Exception {
		Session server = (Session) service.sessions.get(session.getContext().getSessionId());
		// The trace must show a request, a reply and the payload bytes in hex.
		server.setTrace(true);
		session.request("RAW", "ping".getBytes());
		server.setTrace(false);
		// The trace file is named after the service and the session id, in the launch folder.
		File trace = new File(LaunchDirectory.getFileName("teller.trace." + session.getContext().getSessionId() + ".log"));
		String text = new String(java.nio.file.Files.readAllBytes(trace.toPath()));
		assertTrue(text, text.contains("Type: RQ") && text.contains("Type: RP") && text.contains("70696E67"));
	}

	@Test
	public void closingTheConnectionClosesBothSessionsAndTellsTheListener() throws Exception {
		Loopback other = new Loopback("other", null);
		try {
			// A fresh Consumer makes its listener and session list see only this session.
			Consumer consumer = new Consumer("closing");
			final CountDownLatch closed = new CountDownLatch(1);
			consumer.addListener(new ConsumerListener() {
				public void processConsumerEvent(ClientSession s, int type) {
					if (type == ConsumerListener.SESSION_CLOSED) closed.countDown();
				}
			});
			ClientSession client = consumer.connect(other.clientProperties());
			Session server = (Session) other.sessions.get(client.getContext().getSessionId());
			// Closing from the server end must reach the client as SESSION_CLOSED, move it to
			// ST_CLOSED and remove it from the consumer's sessions.
			server.close(false);
			assertTrue(closed.await(5, TimeUnit.SECONDS));
			assertEquals(Session.ST_CLOSED, client.getStatus());
			assertTrue(consumer.getSessions().isEmpty());
		} finally {
			other.close();
		}
	}
}
