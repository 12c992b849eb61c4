/*
 * Checks that the console refuses the SQL command when its settings file disables it: the test
 * writes that file, starts a loopback console service, signs in and expects the refusal text.
 */
package com.jalratro.econnect.waiter;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

import com.jalratro.econnect.Loopback;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.homeintf.CommandHome;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.server.ServerTest;
import com.jalratro.econnect.util.LaunchDirectory;

/** console.ctl with disable_sql=T, read when the console first loads in this test's JVM. */
public class SqlDisabledTest {
	static final File settings = new File(LaunchDirectory.getFileName("console.ctl"));

	@AfterClass
	public static void removeSettings() {
		// Runs once after every test in the class, so the settings file is not left in the launch
		// directory.
		settings.delete();
	}

	@Test
	public void sqlIsRefused() throws Exception {
		// Written before the service is built, so the setting is in place when the console loads.
		ServerTest.write(settings.getName(), "disable_sql=T\n");
		Loopback service = new Loopback("console", new Server(true, "Test"));
		CommandHome admin = ConsoleTest.commands(Consumer.getDefaultConsumer().connect(service.clientProperties()));
		assertEquals("Signed in.", ConsoleTest.run(admin, "SIGNIN -U boss -P secret"));
		assertEquals("!The SQL command is disabled.", ConsoleTest.run(admin, "SQL select 1"));
	}
}
