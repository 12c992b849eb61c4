/*
 * Runs a test server on 127.0.0.1. The constructor parses "key=value" settings, picks a sender and
 * receiver by the "tcp" and "telnet" settings, binds, and starts a daemon accept thread. Each
 * accepted channel becomes a ServerSession registered under a rising numeric id. Telnet sessions
 * are readied directly. Others get a handshake map of session id, parser, compression and
 * encryption with a fresh DES key; the session's data controller is configured, and the handshake
 * is sent through ready. As SessionContainable it gives sessions their owner, settings, pools and
 * links. close stops accepting and closes every session.
 */
package com.jalratro.econnect;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.ConsumerFactory;
import com.jalratro.econnect.server.ServerSession;
import com.jalratro.econnect.session.AsynchroSessionHook;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.session.SessionClerk;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.session.SessionHandler;
import com.jalratro.econnect.session.SessionReceivable;
import com.jalratro.econnect.session.SessionSendable;
import com.jalratro.econnect.session.SessionSocketChannel;
import com.jalratro.econnect.session.SessionSocketReceiver;
import com.jalratro.econnect.session.SessionSocketSender;
import com.jalratro.econnect.session.SessionTcpChannel;
import com.jalratro.econnect.session.SessionTcpReceiver;
import com.jalratro.econnect.session.SessionTcpSender;
import com.jalratro.econnect.telnet.TelnetSocketReceiver;
import com.jalratro.econnect.telnet.TelnetSocketSender;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.BusinessHall;
import com.jalratro.econnect.util.Pool;
import com.jalratro.econnect.util.StringUtilities;

/**
 * The listening end of the tests: what a licensed Service sets going after its licence lines. It
 * accepts on a loopback port, wraps each channel in a server session bound to a real sender and
 * receiver, with real pools and halls, and sends the handshake RD.
 */
public class Loopback implements SessionContainable, Runnable {
	public final String name;
	public final Properties parameters;
	public final MeetingContainable meeting;
	/**
	 * Keyed by the id string from run. sessionClosed removes entries, so the table holds only
	 * sessions still open.
	 */
	public final Hashtable<String, JobContainable> sessions = new Hashtable<String, JobContainable>();
	public final ServerSocketChannel server;
	final boolean tcp;
	/** With the settings of TelnetSocketService: no handshake and no object parser. */
	final boolean telnet;
	final SessionSendable sender;
	final SessionReceivable receiver;
	/**
	 * Not final because its limit comes from the parsed settings. The handlerPool factory reads
	 * this field each time it creates a handler, so it sees the queue the constructor builds.
	 */
	BusinessHall<SessionHandler> handlerQueue;
	final BusinessHall<AsynchroSessionHook> hookQueue = new BusinessHall<AsynchroSessionHook>("Hook", -1, -1);
	final BusinessHall<SessionClerk> clerkQueue = new BusinessHall<SessionClerk>("Clerk", -1, -1);
	/**
	 * Each pool is created with -1 for both limits. Handlers and clerks are disposed with
	 * close(true); hooks have no disposer.
	 */
	final Pool<SessionHandler> handlerPool = new Pool<SessionHandler>(-1, -1, () -> new SessionHandler(handlerQueue),
			o -> ((SessionHandler) o).close(true));
	final Pool<AsynchroSessionHook> hookPool = new Pool<AsynchroSessionHook>(-1, -1,
			() -> new AsynchroSessionHook(hookQueue), null);
	final Pool<SessionClerk> clerkPool = new Pool<SessionClerk>(-1, -1, () -> new SessionClerk(clerkQueue),
			o -> ((SessionClerk) o).close(true));
	/**
	 * Touched only by the accept thread. Ids start at "1".
	 */
	private int nextId = 0;

	public Loopback(String name, MeetingContainable meeting, String... settings) throws IOException {
		this.name = name;
		this.meeting = meeting;
		this.parameters = new Properties();
		for (String setting : settings) {
			// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". A setting with no
			// '=' makes substring(0, -1) throw.
			parameters.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		handlerQueue = new BusinessHall<SessionHandler>("Handler", Integer.parseInt(parameters.getProperty("max_handlers", "-1")), -1);
		// If both "tcp" and "telnet" are "T", tcp wins, both here and in newSession.
		tcp = "T".equals(parameters.getProperty("tcp"));
		telnet = "T".equals(parameters.getProperty("telnet"));
		sender = tcp ? new SessionTcpSender() : telnet ? new TelnetSocketSender(8192) : new SessionSocketSender();
		receiver = tcp ? new SessionTcpReceiver() : telnet ? new TelnetSocketReceiver(8192) : new SessionSocketReceiver();
		server = ServerSocketChannel.open();
		// Port 0, the default, lets the system choose. clientProperties then reports the real
		// port.
		server.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(parameters.getProperty("port", "0"))));
		Thread thread = new Thread(this, name);
		thread.setDaemon(true);
		// Started last, after every field is set, because run uses them. Daemon, so a test that
		// forgets close doesn't keep the JVM alive.
		thread.start();
	}

	public Properties clientProperties() {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", Integer.toString(server.socket().getLocalPort()));
		return p;
	}

	public Session newSession(SocketChannel channel, String id) {
		// Tcp mode wraps the plain socket; otherwise the NIO channel itself is used.
		return new ServerSession(this, tcp ? new SessionTcpChannel(channel.socket()) : new SessionSocketChannel(channel), id);
	}

	public void run() {
		// close() closes the server channel. The blocked accept then throws, the catch stays quiet
		// because the channel is no longer open, and the loop ends.
		while (server.isOpen()) {
			try {
				SocketChannel channel = server.accept();
				String id = Integer.toString(++nextId);
				Session session = newSession(channel, id);
				String parser = parameters.getProperty("object_parser");
				// null when no object_parser setting was given.
				session.setObjectParserType(parser);
				sender.bindSession(session);
				receiver.bindSession(session);
				// Registered before the handshake, so close() also reaches a session whose
				// handshake failed.
				sessions.put(id, session);
				if (telnet) {
					session.selfReady();
					continue;
				}
				// the handshake of Service
				HashMap<String, Object> handshake = new HashMap<String, Object>();
				if (parser != null) handshake.put("object_parser_type", parser);
				handshake.put("session_id", id);
				String compress = parameters.getProperty("compress_arithmetic", "NONE");
				String encrypt = parameters.getProperty("encrypt_arithmetic", "NONE");
				handshake.put("compress_arithmetic", compress);
				byte[] key = null;
				if (encrypt.equals("DES")) {
					key = new byte[8];
					// A fresh 8-byte key per connection, only for "DES". It travels as "DES:" plus
					// its hex. Any other setting sends the name with an empty key, for example
					// "NONE:".
					new SecureRandom().nextBytes(key);
				}
				handshake.put("encrypt_arithmetic", encrypt + ":" + (key != null ? StringUtilities.encodeHexString(key) : ""));
				// The server side is set to the same compression and key before ready sends the
				// handshake.
				session.getDataController().setCompressArithmetic(compress);
				session.getDataController().setEncryptDes(encrypt, key);
				session.ready(ClientSession.writeHandshake(handshake, parser));
			} catch (Exception e) {
				// A failure on one connection is printed and the loop goes on to the next accept.
				if (server.isOpen()) e.printStackTrace();
			}
		}
	}

	public void close() throws IOException {
		server.close();
		// Iterates over an array copy, so entries that sessionClosed removes during close leave
		// the loop undisturbed.
		for (JobContainable session : sessions.values().toArray(new JobContainable[0])) {
			session.close(true);
		}
	}

	public MeetingContainable getOwner() {
		return meeting;
	}

	public String getName() {
		return name;
	}

	public Properties getParameters() {
		return parameters;
	}

	public Hashtable<String, JobContainable> getSessions() {
		return sessions;
	}

	public SessionReceivable[] getReceivers() {
		return new SessionReceivable[] { receiver };
	}

	public SessionSendable[] getSenders() {
		return new SessionSendable[] { sender };
	}

	public Pool<SessionHandler> getHandlerPool() {
		return handlerPool;
	}

	public Pool<AsynchroSessionHook> getHookPool() {
		return hookPool;
	}

	public Pool<SessionClerk> getClerkPool() {
		return clerkPool;
	}

	public Hashtable<Thread, Date> getTransientZone() {
		// A new empty table on every call, so nothing recorded in it is kept.
		return new Hashtable<Thread, Date>();
	}

	/** The link properties of Service: those of the file &lt;name&gt;$&lt;link&gt;.rso. */
	Properties linkProperties(String link, Properties properties) throws IOException {
		// Properties given by the caller are used as they stand. Only when none are given is the
		// resource "<name>$<link>.rso" read.
		if (properties != null) return properties;
		Properties rso = new Properties();
		InputStream in = ResourceLocater.loadStream(name + "$" + link + ".rso");
		if (in == null) throw new IOException("no link " + link);
		rso.load(in);
		in.close();
		Properties p = new Properties();
		p.setProperty("host", rso.getProperty("host"));
		// The .rso key port_no becomes "port". The user sent is this loopback's name, '@', and the
		// meeting's name.
		p.setProperty("port", rso.getProperty("port_no"));
		p.setProperty("user", name + "@" + meeting.getName());
		p.setProperty("certificate", rso.getProperty("certificate"));
		return p;
	}

	public JobContainable getLink(String link, Properties properties) throws IOException {
		return links().getLink(link, linkProperties(link, properties));
	}

	public JobContainable popLink(String link, Properties properties) throws IOException {
		return links().popLink(link, linkProperties(link, properties));
	}

	public void pushLink(String link, JobContainable session) {
		// Cleared before it goes back to the consumer's pool for reuse.
		session.clear();
		links().pushLink(link, session);
	}

	Consumer links() {
		try {
			// The consumer is looked up by this loopback's name on every call. Checked failures
			// are rethrown unchecked.
			return ConsumerFactory.getConsumer(null, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void sessionClosed(JobContainable session) {
		// Removes the entry whose value is this session, whatever its id.
		sessions.values().remove(session);
	}

	/**
	 * Messages are discarded.
	 */
	public void log(String message, boolean raiseHigh) {
	}
}
