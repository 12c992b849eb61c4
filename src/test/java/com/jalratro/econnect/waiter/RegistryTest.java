/*
 * Tests sign-in and linking against one Server with a loopback service named registry, checking
 * the flags of the server-side Session that matches each client. Scheduler settings and task files
 * are written with ServerTest.write before a Scheduler is built from them, and the CallingJob
 * calls list is then read to see which session each run used. Cowork is tried between two further
 * loopbacks, and the same Teller call over tcp with ZIP compression; each of these is closed in
 * finally.
 */
package com.jalratro.econnect.waiter;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalratro.econnect.Loopback;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.rmi.Teller;
import com.jalratro.econnect.server.Scheduler;
import com.jalratro.econnect.server.Server;
import static com.jalratro.econnect.server.ServerTest.write;
import com.jalratro.econnect.session.Session;

/** Sign-in, scheduler links and cowork, behind the licence: server sessions under a real Server. */
public class RegistryTest {
	static Server server;
	static Loopback service;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(true, "Test");
		service = new Loopback("registry", server);
	}

	/**
	 * Builds a map from alternating keys and values, e.g. info("user", "ann") gives {user=ann}; an
	 * odd count fails at pairs[i + 1].
	 */
	static HashMap<String, Object> info(Object... pairs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	public void usersAdministratorsAndServiceLinksSignInAndOut() throws Exception {
		VariantHolder<String> message = new VariantHolder<String>();
		KernelPlugInHome kernel = (KernelPlugInHome) WaiterFactory.getWaiter(KernelPlugInHome.class);
		// Removes ann first, ignoring the result, so a rerun starts without her.
		kernel.removeUser("ann", message);
		assertTrue(kernel.addUser(info("user", "ann", "password", "pw", "role", "clerk"), message));
		// A second add of the same name fails whatever its other fields.
		assertFalse(kernel.addUser(info("user", "ann", "password", "pw"), message));
		assertEquals("User ann exists already.", message.value);

		ClientSession client = Consumer.getDefaultConsumer().connect(service.clientProperties());
		// The server end is looked up by the client's session id so that its flags can be read.
		Session end = (Session) service.sessions.get(client.getContext().getSessionId());
		Registry registry = (Registry) new RMIProxy(client).newStub(Registry.class);
		VariantHolder<HashMap<String, Object>> meeting = new VariantHolder<HashMap<String, Object>>();

		assertFalse(registry.signIn(info("user", "ann", "password", "wrong"), meeting, message));
		assertEquals("Wrong user name, password or certificate.", message.value);
		assertFalse(end.isSignIn());
		assertTrue(registry.signIn(info("user", "ann", "password", "pw", "machineId", "m1"), meeting, message));
		assertEquals("ann", end.getContext().getUser());
		assertFalse(end.isAdministrator());
		// A client asking for isAdministrator does not get it; boss becomes an administrator below
		// without asking.
		assertTrue(registry.signIn(info("user", "ann", "password", "pw", "isAdministrator", true), meeting, message));
		assertFalse(end.isAdministrator());
		assertEquals("test-server", meeting.value.get("server_name"));
		// The sign-in with machineId m1 counts at least one machine.
		assertTrue(kernel.getMachineCount() >= 1);

		// Signing in again on the same session replaces ann with boss, who is an administrator.
		assertTrue(registry.signIn(info("user", "boss", "password", "secret"), meeting, message));
		assertTrue(end.isAdministrator());
		// A service link signs in with a certificate instead of a password, and a wrong
		// certificate is refused.
		assertFalse(registry.signIn(info("user", "x@y", "certificate", "nope", "isServiceLink", true), meeting, message));
		assertTrue(registry.signIn(info("user", "x@y", "certificate", "secret", "isServiceLink", true), meeting, message));
		assertTrue(end.isServiceLink());
		// Becoming a service link clears the administrator flag that boss had.
		assertFalse(end.isAdministrator());

		assertTrue(registry.signOut(new VariantHolder<HashMap<String, Object>>(), message));
		assertFalse(end.isSignIn());
		assertFalse(end.isServiceLink());
		assertTrue(kernel.removeUser("ann", message));
		// Removing a user that is already gone fails.
		assertFalse(kernel.removeUser("ann", message));
	}

	@Test
	public void schedulersConnectSignInAndCallWaiters() throws Exception {
		// The loopback's port goes into the scheduler files so that both schedulers connect to
		// this service.
		String port = service.clientProperties().getProperty("port");
		// keeping has keep_connection=T and closing does not; each runs one task every second that
		// calls CallingJob.
		write("keeping.sch", "auto_start=F\nconnect_to_server=T\nkeep_connection=T\nhost=127.0.0.1\nport_no=" + port
				+ "\ncertificate=secret\ntasks=keep\n");
		write("keep.tsk", "type=PERIOD\nexpression=1S\nclass=com.jalratro.econnect.waiter.CallingJob\n");
		write("closing.sch", "auto_start=F\nconnect_to_server=T\nhost=127.0.0.1\nport_no=" + port
				+ "\ncertificate=secret\ntasks=each\n");
		write("each.tsk", "type=PERIOD\nexpression=1S\nclass=com.jalratro.econnect.waiter.CallingJob\n");
		Scheduler keeping = new Scheduler(server, "keeping", true);
		Scheduler closing = new Scheduler(server, "closing", true);
		try {
			// 2.6 s covers at least two one-second runs of each task.
			Thread.sleep(2600);
			List<String> keep = sessionsOf("keep");
			assertTrue(keep.toString(), keep.size() >= 2);
			// With the connection kept, the first and the last run used the same session id.
			assertEquals(keep.get(0), keep.get(keep.size() - 1));
			Session end = (Session) service.sessions.get(keep.get(0));
			assertTrue(end.isServiceLink());
			// A scheduler signs in as its own name at the server name, keeping@test-server.
			assertEquals("keeping@test-server", end.getContext().getUser());
			List<String> each = sessionsOf("each");
			assertTrue(each.size() >= 2);
			// Without keep_connection, consecutive runs used different sessions.
			assertNotEquals(each.get(0), each.get(1));

			// a closed connection is dropped and made again
			end.close(false);
			// After 2.2 s a later run of keep has connected again, so its last id differs from the
			// first.
			Thread.sleep(2200);
			keep = sessionsOf("keep");
			assertNotEquals(keep.get(0), keep.get(keep.size() - 1));
		} finally {
			keeping.close();
			closing.close();
		}
	}

	/**
	 * Returns the session ids of a task's runs in call order, taking the text after the last space
	 * of each entry; toArray copies the Vector while jobs may still append.
	 */
	static List<String> sessionsOf(String task) {
		List<String> ids = new ArrayList<String>();
		for (String call : CallingJob.calls.toArray(new String[0])) {
			if (call.startsWith(task + ":")) ids.add(call.substring(call.lastIndexOf(' ') + 1));
		}
		return ids;
	}

	@Test
	public void redirectedCallsAreAnsweredByTheOtherEndThroughCowork() throws Exception {
		Loopback a = new Loopback("cowork-a", server);
		// b listens on the fixed port 47001, and the .rso file written next gives the host, a's
		// port and a certificate.
		Loopback b = new Loopback("cowork-b", server, "port=47001");
		try {
			write("cowork-b$cowork-a@test-server.rso", "host=127.0.0.1\nport_no="
					+ a.clientProperties().getProperty("port") + "\ncertificate=secret\n");
			ClientSession client = Consumer.getDefaultConsumer().connect(a.clientProperties());
			Teller teller = (Teller) new RMIProxy(client).newStub(Teller.class);
			// The client is connected to a, yet where reports cowork-b, the end that answered.
			assertEquals("cowork-b", teller.where());
			assertTrue(teller.greet("ann", new VariantHolder<Integer>(0)).startsWith("hello ann"));
		} finally {
			a.close();
			b.close();
		}
	}

	@Test
	public void theSameCallOverTheTcpClasses() throws Exception {
		// A loopback over the tcp classes with ZIP compression.
		Loopback tcp = new Loopback("tcp", server, "tcp=T", "compress_arithmetic=ZIP");
		try {
			ClientSession client = Consumer.getDefaultConsumer().connect(tcp.clientProperties());
			Teller teller = (Teller) new RMIProxy(client).newStub(Teller.class);
			VariantHolder<Integer> visits = new VariantHolder<Integer>(1);
			// The greeting ends with the caller's session id, and visits comes back raised from 1
			// to 2.
			assertEquals("hello ann from session " + client.getContext().getSessionId(), teller.greet("ann", visits));
			assertEquals(Integer.valueOf(2), visits.value);
			client.close(false);
			// A second client that connects and closes at once must also be cleared.
			Consumer.getDefaultConsumer().connect(tcp.clientProperties()).close(false);
			// Waits up to 5 s for the first receiver to drop both sessions; no jobs may be left
			// either.
			for (int i = 0; i < 50 && tcp.getReceivers()[0].getSessionCount() > 0; i++) Thread.sleep(100);
			assertEquals(0, tcp.getReceivers()[0].getSessionCount());
			assertEquals(0, tcp.getReceivers()[0].getJobCount());
		} finally {
			tcp.close();
		}
	}
}
