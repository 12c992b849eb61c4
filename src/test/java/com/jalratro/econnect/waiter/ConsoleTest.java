/*
 * Runs console commands against one Server with a loopback service named console, registered in
 * the server's services, whose admin session signs in as boss once before any test. Each test
 * sends command lines through a CommandHome stub built by commands, and run folds the outcome into
 * one string so success and failure are asserted alike. The admin session and the user store are
 * shared by all tests, so leftovers are removed first, as with RMUSER ann and the dropped table.
 * SHUTDOWN is tried on a second Server so this one stays up.
 */
package com.jalratro.econnect.waiter;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalratro.econnect.Loopback;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.CommandHome;
import com.jalratro.econnect.intf.Console;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.LaunchDirectory;

/**
 * The console behind the licence: a real Server whose services are refused, and calls arriving
 * over a server session, through intf.Console and as CommandWaiter text lines.
 */
public class ConsoleTest {
	static Server server;
	static Loopback service;
	static CommandHome admin;
	static ClientSession adminSession;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(true, "Test");
		service = new Loopback("console", server);
		server.getServices().put("console", service);
		adminSession = Consumer.getDefaultConsumer().connect(service.clientProperties());
		admin = commands(adminSession);
		// The admin-only commands in the tests need this sign-in, and a failure here fails every
		// test.
		assertEquals("Signed in.", run(admin, "SIGNIN -U boss -P secret"));
	}

	static CommandHome commands(ClientSession session) {
		return (CommandHome) new RMIProxy(session).newStub(CommandHome.class);
	}

	/**
	 * Returns the output on success and the message prefixed with ! on failure, e.g. "!Unknown
	 * service: nosuch"; the attributes holder is passed but never read.
	 */
	static String run(CommandHome commands, String line) {
		VariantHolder<String> output = new VariantHolder<String>();
		VariantHolder<String> message = new VariantHolder<String>();
		boolean done = commands.execute(line, output, new VariantHolder<HashMap<String, Object>>(), message);
		return done ? output.value : "!" + message.value;
	}

	@Test
	public void plainCommandsAndTheirErrors() throws Exception {
		String help = run(admin, "?");
		// The help lists 45 lines joined by the platform line separator, starting with the ?
		// command itself.
		assertEquals(45, help.split(System.getProperty("line.separator")).length);
		assertTrue(help.startsWith("?  "));
		assertEquals("hi there", run(admin, "echo hi there"));
		assertEquals("Command completed.", run(admin, "GC"));
		String whoami = run(admin, "WHOAMI");
		assertTrue(whoami, whoami.contains("console") && whoami.contains("boss"));
		String info = run(admin, "SVRINFO");
		assertTrue(info, info.contains("test-server") && info.contains("EC_VERSION"));
		VariantHolder<RecordSet> about = new VariantHolder<RecordSet>();
		assertTrue(((Console) new RMIProxy(adminSession).newStub(Console.class)).serverInformation(about, new VariantHolder<String>()));
		// getSystemLoadAverage is negative where the platform has no load average, and exactly
		// then the SYSTEM_LOAD field must be null.
		assertEquals(java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage() < 0,
				about.value.getRecord(0).getField("SYSTEM_LOAD").isNull());
		// The unknown word is upper-cased in the message and the rest of the line is ignored.
		assertEquals("!Unknown command: FLY. Type ? for the list of commands.", run(admin, "fly away"));
		assertTrue(run(admin, "RMUSER").startsWith("!Invalid command. Usage: RMUSER user"));
		assertTrue(run(admin, "ADDUSER -U x").startsWith("!Invalid command. Usage: ADDUSER"));
		assertEquals("!Unknown service: nosuch", run(admin, "PAUSESV nosuch"));
		assertEquals("!Unknown service: nosuch", run(admin, "TRACESV nosuch"));
		assertEquals("!Unknown service: nosuch", run(admin, "SSNINFO 1@nosuch"));

		// The same console is also reachable as intf.Console over RMI, not only through command
		// lines.
		Console console = (Console) new RMIProxy(adminSession).newStub(Console.class);
		VariantHolder<String> echo = new VariantHolder<String>();
		assertTrue(console.echo("over rmi", echo, new VariantHolder<String>()));
		assertEquals("over rmi", echo.value);
	}

	@Test
	public void usersSignInAndOnlyTheAdministratorAdministers() throws Exception {
		// Removing ann first, ignoring the result, keeps a user left over from an earlier run from
		// making ADDUSER fail.
		run(admin, "RMUSER ann");
		assertEquals("Command completed.", run(admin, "ADDUSER -U ann -P pw -R clerk"));
		assertEquals("!User ann exists already.", run(admin, "ADDUSER -U ann -P pw -R clerk"));
		String users = run(admin, "LISTUSER");
		// ann and her role clerk must appear separated only by spaces.
		assertTrue(users, users.matches("(?s).*ann +clerk.*"));

		ClientSession annSession = Consumer.getDefaultConsumer().connect(service.clientProperties());
		CommandHome ann = commands(annSession);
		assertEquals("!Wrong user name, password or certificate.", run(ann, "SIGNIN -U ann -P nope"));
		assertEquals("Signed in.", run(ann, "SIGNIN -U ann -P pw"));
		// A signed-in non-administrator is refused admin commands with the same message.
		assertEquals("!Only an administrator may do this.", run(ann, "CLOSESCH idle"));
		assertEquals("!Only an administrator may do this.", run(ann, "PAUSESV console"));
		// The server end is fetched before QUIT so that its sign-in state can be checked after it
		// closes.
		Session annEnd = (Session) service.sessions.get(annSession.getContext().getSessionId());
		try {
			assertEquals("Command completed.", run(ann, "QUIT"));
		} catch (java.lang.reflect.UndeclaredThrowableException e) {
			// the session may close before the reply leaves
		}
		// Polls up to 50 times at 100 ms, about 5 s, for the client to see the close.
		for (int i = 0; i < 50 && !annSession.getStatus().equals(Session.ST_CLOSED); i++) Thread.sleep(100);
		assertEquals(Session.ST_CLOSED, annSession.getStatus());
		// Closing the session also drops its sign-in.
		assertFalse(annEnd.isSignIn());

		assertEquals("Command completed.", run(admin, "RMUSER ann"));
		assertFalse(run(admin, "LISTUSER").contains("ann"));
		Console console = (Console) new RMIProxy(adminSession).newStub(Console.class);
		VariantHolder<RecordSet> list = new VariantHolder<RecordSet>();
		assertTrue(console.listUser(list, new VariantHolder<String>()));
		// locate gives -1 when no record has NAME ann.
		assertEquals(-1, list.value.locate(0, "NAME", "ann", 0));
	}

	@Test(timeout = 60000)
	public void quitClosesItsSessionEveryTimeWithoutDeadlock() throws Exception {
		// Thirty sessions in a row, each quitting itself, with the 60 s timeout catching a hang.
		for (int n = 0; n < 30; n++) {
			ClientSession client = Consumer.getDefaultConsumer().connect(service.clientProperties());
			Session end = (Session) service.sessions.get(client.getContext().getSessionId());
			try {
				run(commands(client), "QUIT");
			} catch (java.lang.reflect.UndeclaredThrowableException e) {
				// the session may close before the reply leaves
			}
			// Up to 50 polls of 20 ms, about 1 s per session.
			for (int i = 0; i < 50 && !end.getStatus().equals(Session.ST_CLOSED); i++) Thread.sleep(20);
			assertEquals(Session.ST_CLOSED, end.getStatus());
		}
		// findDeadlockedThreads returns null when no threads are deadlocked.
		assertNull(java.lang.management.ManagementFactory.getThreadMXBean().findDeadlockedThreads());
	}

	@Test
	public void schedulersAndServicesStartAndClose() throws Exception {
		assertEquals("Command completed.", run(admin, "STARTSCH idle"));
		// A second start of a running scheduler is refused.
		assertEquals("!Scheduler idle is running already.", run(admin, "STARTSCH idle"));
		assertTrue(run(admin, "LISTSCH").contains("idle"));
		assertEquals("Command completed.", run(admin, "CLOSESCH idle"));
		assertEquals("!Unknown scheduler: nosuch", run(admin, "CLOSESCH nosuch"));
		// The refused service has no licence, so STARTSV fails with that reason.
		assertEquals("!No licence found for service refused: the service is refused.", run(admin, "STARTSV refused"));
	}

	@Test
	public void dataSourcesAndSql() throws Exception {
		assertTrue(run(admin, "LISTDS").contains("test"));
		assertEquals("!Unknown data source: nowhere", run(admin, "SETDS nowhere"));
		assertEquals("Command completed.", run(admin, "SETDS test"));
		assertEquals("test", run(admin, "DSNOW"));
		// Dropping first lets the test run again; the outputs of these two lines are not checked.
		run(admin, "SQL drop table if exists fruit");
		run(admin, "SQL create table fruit (id int, name varchar(10))");
		assertEquals("2 row(s) affected.", run(admin, "SQL insert into fruit values (1, 'apple'), (2, 'pear')"));
		String table = run(admin, "SQL select id, name from fruit order by id");
		// Column headers, a row of = runs under them, then the rows in id order.
		assertTrue(table, table.matches("(?s)\\s*id name.*\\n=+ =+.*1 apple.*\\n.*2 pear.*"));
		VariantHolder<Integer[]> counts = new VariantHolder<Integer[]>();
		// Two statements split by ; give one update count each, [1, 1], in counts.
		assertTrue(((Console) new RMIProxy(adminSession).newStub(Console.class)).sql("insert into fruit values (3, 'fig'); "
				+ "insert into fruit values (4, 'lime')", new VariantHolder<RecordSet[]>(), counts, new VariantHolder<String>()));
		assertEquals("[1, 1]", java.util.Arrays.toString(counts.value));
		assertEquals("Command completed.", run(admin, "CLEARDS test"));
		assertEquals("Command completed.", run(admin, "RESETDS test"));
		assertEquals("!Unknown data source: nowhere", run(admin, "CLEARDS nowhere"));
	}

	@Test
	public void externalCommandsRunTheClassOfTheCommandMap() throws Exception {
		// HelloCommand gets the upper-cased name HELLO and the rest of the line as its arguments.
		assertEquals("HELLO says hello to you all", run(admin, "EC hello you all"));
		// a failed external command gives its message as its output
		assertEquals("Unknown external command: BYE", run(admin, "EC bye"));
	}

	@Test
	public void sessionsAreTracedAndKilled() throws Exception {
		ClientSession other = Consumer.getDefaultConsumer().connect(service.clientProperties());
		String id = other.getContext().getSessionId();
		// TRACE starts a per-session log named console.trace.<id>.log, and the RAW request in
		// between must leave it non-empty.
		assertEquals("Command completed.", run(admin, "TRACE " + id));
		other.request("RAW", "traced".getBytes());
		assertEquals("Command completed.", run(admin, "UNTRACE " + id));
		assertTrue(new File(LaunchDirectory.getFileName("console.trace." + id + ".log")).length() > 0);
		// KILL of the caller's own session is refused.
		assertEquals("!A session can not kill itself.", run(admin, "KILL " + adminSession.getContext().getSessionId()));
		assertEquals("Command completed.", run(admin, "KILL " + id));
		// Killing the server end closes the client too, within about 5 s.
		for (int i = 0; i < 50 && !other.getStatus().equals(Session.ST_CLOSED); i++) Thread.sleep(100);
		assertEquals(Session.ST_CLOSED, other.getStatus());
	}

	@Test
	public void shutdownClosesTheServer() throws Exception {
		// A separate Server, so that SHUTDOWN leaves the shared one for the other tests.
		Server second = new Server(true, "Test");
		Loopback end = new Loopback("closing", second);
		CommandHome commands = commands(Consumer.getDefaultConsumer().connect(end.clientProperties()));
		// A fresh, unsigned session may not shut down.
		assertEquals("!Only an administrator may do this.", run(commands, "SHUTDOWN"));
		assertEquals("Signed in.", run(commands, "SIGNIN -U boss -P secret"));
		assertEquals("Command completed.", run(commands, "SHUTDOWN"));
		// Waits a second before reading Test.log for the shutdown line.
		Thread.sleep(1000);
		String log = new String(java.nio.file.Files.readAllBytes(new File(LaunchDirectory.getFileName("Test.log")).toPath()));
		assertTrue(log.contains("Server has been shut down."));
	}
}
