/*
 * Starts one Server for the class and checks it through files in the launch folder. write creates
 * .svc, .tsk and .sch files there, and read loads the Test.log the server writes. The first test
 * shows that a service without a licence is refused and that an unknown class fails to load. The
 * second test builds a scheduler from task files, waits real seconds and counts the runs that
 * CountingJob records per task name, so its timings follow the wall clock.
 */
package com.jalratro.econnect.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalratro.econnect.util.LaunchDirectory;

public class ServerTest {
	static Server server;

	@BeforeClass
	public static void start() {
		server = new Server(true, "Test");
	}

	/** Writes a file of the launch folder. */
	public static void write(String file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(LaunchDirectory.getFileName(file));
		out.write(text.getBytes());
		out.close();
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(LaunchDirectory.getFileName(file)).toPath()));
	}

	@Test
	public void theServerStartsAndEveryServiceIsRefused() throws Exception {
		assertEquals("test-server", server.getName());
		assertTrue(server.getServices().isEmpty());
		String log = read("Test.log");
		assertTrue(log, log.contains("No licence found for service refused: the service is refused."));
		try {
			ServiceFactory.getService(server, "refused", true);
			fail();
		} catch (Exception e) {
			assertEquals("No licence found for service refused: the service is refused.", e.getMessage());
		}
		write("unknown.svc", "auto_start=F\nclass=com.x.NoSuchService\n");
		try {
			ServiceFactory.getService(server, "unknown", true);
			fail();
		} catch (ClassNotFoundException e) {
			assertEquals("com.x.NoSuchService", e.getMessage());
		}
	}

	@Test
	public void tasksRunAtTheTimesOfTheirExpressions() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		// The time soon is 1.5 s ahead in yyyyMMddHHmmss. The wildcard version replaces the first
		// twelve digits with stars and keeps only the seconds, so it matches that second of every
		// minute.
		String soon = f.format(new Date(System.currentTimeMillis() + 1500));
		write("fixed.tsk", "type=TIME\nexpression=" + soon + "\nclass=com.jalratro.econnect.server.CountingJob\n");
		write("wildcard.tsk", "type=TIME\nexpression=************" + soon.substring(12)
				+ "\nclass=com.jalratro.econnect.server.CountingJob\n");
		write("period.tsk", "type=PERIOD\nexpression=1S\nclass=com.jalratro.econnect.server.CountingJob\n");
		write("slowdelay.tsk", "type=DELAY\nexpression=1S;60S@1S\nclass=com.jalratro.econnect.server.CountingJob\n");
		// slowfast has a plain 1S delay, so it runs again even though each run sleeps 1.2 s.
		write("slowfast.tsk", "type=DELAY\nexpression=1S\nclass=com.jalratro.econnect.server.CountingJob\n");
		// The expression 5m is not accepted, so bad is not loaded, and missing has no .tsk file,
		// which leaves five of the seven tasks.
		write("bad.tsk", "type=PERIOD\nexpression=5m\nclass=com.jalratro.econnect.server.CountingJob\n");
		write("tasks.sch", "auto_start=F\ntasks=fixed;wildcard;period;slowdelay;slowfast;bad;missing\n");
		Scheduler scheduler = new Scheduler(server, "tasks", true);
		server.getSchedulers().put("tasks", scheduler);
		assertFalse(scheduler.getTasks().containsKey("bad"));
		assertFalse(scheduler.getTasks().containsKey("missing"));
		assertEquals(5, scheduler.getTasks().size());

		Thread.sleep(4500);
		assertEquals(1, CountingJob.count("fixed"));
		assertEquals(1, CountingJob.count("wildcard"));
		assertTrue(CountingJob.count("period") >= 3);
		// a run of a second or more waits 60 seconds for the next one
		assertEquals(1, CountingJob.count("slowdelay"));
		assertTrue(CountingJob.count("slowfast") >= 2);
		// The fixed-time task is dropped after its single run, while the wildcard task stays for
		// the next minute.
		assertFalse(scheduler.getTasks().containsKey("fixed"));
		assertTrue(scheduler.getTasks().containsKey("wildcard"));

		// After unloadTask the count must stay the same for 1.5 s.
		scheduler.unloadTask("period");
		int period = CountingJob.count("period");
		Thread.sleep(1500);
		assertEquals(period, CountingJob.count("period"));

		// Closing the server also stops its scheduler, so the slowfast count stays frozen for 2.5
		// s.
		server.close();
		int fast = CountingJob.count("slowfast");
		Thread.sleep(2500);
		assertEquals(fast, CountingJob.count("slowfast"));
	}
}
