package com.jalratro.econnect.telnet;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalratro.econnect.Loopback;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.Session;

/**
 * A plain socket client types on a telnet console: the server end is a session bound to a
 * TelnetSocketReceiver and TelnetSocketSender, with the settings of TelnetSocketService.
 */
public class TelnetTest {
	static Server server;

	@BeforeClass
	public static void start() {
		server = new Server(true, "Test");
	}

	/**
	 * The 5 s read timeout turns a missing reply into a SocketTimeoutException instead of a hung
	 * test.
	 */
	static class Terminal {
		final Socket socket;
		final InputStream in;
		final OutputStream out;

		Terminal(Loopback service) throws Exception {
			// Connects to the port that the Loopback's server socket is bound to.
			socket = new Socket("127.0.0.1", service.server.socket().getLocalPort());
			socket.setSoTimeout(5000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			// the operator types once the session is ready, as after the greeting of the service
			for (int i = 0; i < 100 && !ready(service); i++) Thread.sleep(20);
		}

		/**
		 * Any idle session of the service counts, not necessarily the one this socket opened.
		 */
		static boolean ready(Loopback service) {
			for (JobContainable session : service.sessions.values()) {
				if (session.getStatus().equals(Session.ST_IDLE)) return true;
			}
			return false;
		}

		void type(String text) throws Exception {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/** Reads until the screen text ends with the end given. */
		String readUntil(String end) throws Exception {
			// Each byte is cast to a char, so only single-byte characters read correctly. End of
			// stream returns what was read so far.
			StringBuilder screen = new StringBuilder();
			while (!screen.toString().endsWith(end)) {
				int c = in.read();
				if (c < 0) break;
				screen.append((char) c);
			}
			return screen.toString();
		}
	}

	@Test
	public void commandLinesGetTheirOutputAndThePrompt() throws Exception {
		Terminal t = new Terminal(new Loopback("telnet", server, "telnet=T", "command_prompt=>"));
		// telnet option negotiation is dropped
		t.out.write(new byte[] { (byte) 255, (byte) 253, 1 });
		t.type("ECHO hi\r\n");
		// Output is followed by CRLF and then the prompt.
		assertEquals("hi\r\n>", t.readUntil(">"));
		t.type("?\n");
		String help = t.readUntil("\r\n>");
		assertTrue(help, help.startsWith("?  ") && help.contains("WHOAMI"));
		// The help text may hold no bare \n, so every line ends in CRLF.
		assertFalse(help, help.matches("(?s).*[^\r]\n.*"));
	}

	@Test
	public void signInIsMandatoryWhenTheServiceSaysSo() throws Exception {
		Terminal t = new Terminal(new Loopback("secure", server, "telnet=T", "mandatory_sign_in=T", "user_prompt=user:",
				"password_prompt=password:", "command_prompt=>"));
		// An empty line first brings up the user prompt.
		t.type("\r\n");
		assertEquals("user:", t.readUntil("user:"));
		t.type("boss\r\n");
		assertEquals("password:", t.readUntil("password:"));
		t.type("wrong");
		// the typed password is erased from the screen
		assertEquals("\b\b\b\b\b     \b\b\b\b\b", t.readUntil("     \b\b\b\b\b"));
		t.type("\r\n");
		// A failed sign-in goes back to the user prompt, not the password prompt.
		assertEquals("Wrong user name, password or certificate.\r\nuser:", t.readUntil("user:"));
		// a password is taken whole, spaces and all
		t.type("boss\r\n");
		assertEquals("password:", t.readUntil("password:"));
		t.type("secret typo\r\n");
		assertEquals("Wrong user name, password or certificate.\r\nuser:", t.readUntil("user:"));
		t.type("boss\r\n");
		assertEquals("password:", t.readUntil("password:"));
		t.type("secret");
		// "secret" has six characters, so each run of the erase sequence is six long.
		assertEquals("\b\b\b\b\b\b      \b\b\b\b\b\b", t.readUntil("      \b\b\b\b\b\b"));
		t.type("\r\n");
		assertEquals("Signed in.\r\n>", t.readUntil(">"));
		t.type("ECHO in\r\n");
		assertEquals("in\r\n>", t.readUntil(">"));
	}

	@Test
	public void backspacesAreAnsweredAsTheWaiterSays() throws Exception {
		Terminal t = new Terminal(new Loopback("erasing", server, "telnet=T", "command_prompt=>"));
		// The whole screen must be " \b", so the typed letters are never echoed.
		t.type("ab\b");
		assertEquals(" \b", t.readUntil(" \b"));
		t.type("\b");
		assertEquals(" \b", t.readUntil(" \b"));
		// the line is empty now: the prompt's last character comes back
		t.type("\u007f");
		assertEquals(">", t.readUntil(">"));
		t.type("GC\r\n");
		assertEquals("Command completed.\r\n>", t.readUntil(">"));
	}
}
