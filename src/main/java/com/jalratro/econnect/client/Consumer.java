package com.jalratro.econnect.client;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.AsynchroSessionHook;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.SessionChannel;
import com.jalratro.econnect.session.SessionClerk;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.session.SessionHandler;
import com.jalratro.econnect.session.SessionReceivable;
import com.jalratro.econnect.session.SessionSendable;
import com.jalratro.econnect.session.SessionSocketChannel;
import com.jalratro.econnect.session.SessionSocketReceiver;
import com.jalratro.econnect.session.SessionSocketSender;
import com.jalratro.econnect.util.BusinessHall;
import com.jalratro.econnect.util.Pool;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The client side of the server's services: it connects client sessions to them and owns those
 * sessions, with the handlers, hooks and clerks that serve what the server sends them. It also
 * keeps one idle link session a name, for the links between services.
 */
public class Consumer implements SessionContainable {
	private static Consumer defaultConsumer;

	private final String name;
	private final Properties parameters = new Properties();
	/**
	 * Connected sessions by session id; links holds at most one idle link per link name.
	 */
	private final Hashtable<String, JobContainable> sessions = new Hashtable<String, JobContainable>();
	private final Hashtable<String, JobContainable> links = new Hashtable<String, JobContainable>();
	private final Hashtable<Thread, Date> transientZone = new Hashtable<Thread, Date>();
	private final Vector<ConsumerListener> listeners = new Vector<ConsumerListener>();
	private SessionSendable sender;
	private SessionReceivable receiver;
	private final BusinessHall<SessionHandler> handlerQueue = new BusinessHall<SessionHandler>("Handler", -1, -1);
	private final BusinessHall<AsynchroSessionHook> hookQueue = new BusinessHall<AsynchroSessionHook>("Hook", -1, -1);
	private final BusinessHall<SessionClerk> clerkQueue = new BusinessHall<SessionClerk>("Clerk", -1, -1);
	/**
	 * Each pool makes workers bound to its own queue and closes them with close(true) when it
	 * drops them.
	 */
	private final Pool<SessionHandler> handlerPool = new Pool<SessionHandler>(-1, -1,
			() -> new SessionHandler(handlerQueue), o -> ((SessionHandler) o).close(true));
	private final Pool<AsynchroSessionHook> hookPool = new Pool<AsynchroSessionHook>(-1, -1,
			() -> new AsynchroSessionHook(hookQueue), o -> ((AsynchroSessionHook) o).close(true));
	private final Pool<SessionClerk> clerkPool = new Pool<SessionClerk>(-1, -1,
			() -> new SessionClerk(clerkQueue), o -> ((SessionClerk) o).close(true));

	public Consumer(String name) {
		this.name = name;
	}

	public static synchronized Consumer getDefaultConsumer() {
		// Created lazily under the class lock, so only one default instance is ever made, named
		// "Consumer".
		if (defaultConsumer == null) {
			defaultConsumer = new Consumer(Consumer.class.getSimpleName());
		}
		return defaultConsumer;
	}

	public ClientSession connect(Properties properties) throws IOException {
		return connect(null, properties);
	}

	/**
	 * Connects to the service at the properties "host" and "port" and waits for the handshake;
	 * "application", "family" and "locale" go to the service in the answer. With a "certificate",
	 * the session then signs in as the service link "user".
	 * 
	 * @param name who connects, told in the log of a failed handshake
	 */
	public ClientSession connect(String name, Properties properties) throws IOException {
		SessionChannel channel = new SessionSocketChannel(properties);
		ClientSession session = new ClientSession(this, channel, properties);
		try {
			// All sessions share one sender and one receiver; the lock keeps concurrent connects
			// from starting two, and one whose thread has died is replaced.
			synchronized (this) {
				if (sender == null || !sender.isAlive()) sender = new SessionSocketSender();
				if (receiver == null || !receiver.isAlive()) receiver = new SessionSocketReceiver();
			}
			sender.bindSession(session);
			receiver.bindSession(session);
			session.checkReady();
		} catch (InterruptedException e) {
			// A failed bind or handshake closes the session before the error is thrown, so it is
			// never registered.
			session.close(true);
			throw new IOException(e.getMessage());
		} catch (IOException e) {
			session.close(true);
			throw e;
		}
		// checkReady can also return when the session closes; only ST_IDLE means the handshake
		// finished.
		if (!session.getStatus().equals(ClientSession.ST_IDLE)) {
			log((name != null ? name : getName()) + ": the connection closed before its handshake.", true);
			throw new IOException(session.getStatus());
		}
		// The session is registered before sign-in; a refused sign-in closes it and throws.
		sessions.put(session.getContext().getSessionId(), session);
		if (properties.getProperty("certificate") != null) {
			signInAsServiceLink(session, properties);
		}
		return session;
	}

	/**
	 * Signs a link in to the registry of the service as the service link "user" with its
	 * "certificate".
	 */
	private void signInAsServiceLink(ClientSession session, Properties properties) throws IOException {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("user", properties.getProperty("user"));
		info.put("certificate", properties.getProperty("certificate"));
		info.put("isServiceLink", true);
		VariantHolder<String> message = new VariantHolder<String>();
		boolean signedIn;
		try {
			signedIn = ((Registry) new RMIProxy(session).newStub(Registry.class)).signIn(info,
					new VariantHolder<HashMap<String, Object>>(), message);
		} catch (RemoteException e) {
			// A remote failure is treated like a refusal and its message is thrown.
			message.value = e.getMessage();
			signedIn = false;
		}
		if (!signedIn) {
			session.close(true);
			throw new IOException(message.value);
		}
	}

	public void addListener(ConsumerListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return the idle link of the name, shared, or a new one
	 */
	public synchronized JobContainable getLink(String linkName, Properties properties) throws IOException {
		JobContainable link = links.get(linkName);
		// A closing or closed link is replaced by a new connection under the same name.
		if (link == null || !isOpen(link)) {
			link = connect(linkName, properties);
			links.put(linkName, link);
		}
		return link;
	}

	/**
	 * @return the idle link of the name, taken away from the others, or a new one
	 */
	public synchronized JobContainable popLink(String linkName, Properties properties) throws IOException {
		// Removing the link gives the caller sole use of it until pushLink returns it.
		JobContainable link = links.remove(linkName);
		return link != null && isOpen(link) ? link : connect(linkName, properties);
	}

	/**
	 * Keeps the link as the idle link of the name; a link the name already has is closed.
	 */
	public void pushLink(String linkName, JobContainable link) {
		boolean kept;
		synchronized (this) {
			// The link is kept only while it is open and the name has no other idle link;
			// otherwise it is closed outside the lock.
			kept = isOpen(link) && (links.get(linkName) == null || links.get(linkName) == link);
			if (kept) links.put(linkName, link);
		}
		if (!kept) link.close(false);
	}

	private static boolean isOpen(JobContainable link) {
		// Every status other than ST_CLOSING and ST_CLOSED counts as open.
		return !link.getStatus().equals(ClientSession.ST_CLOSING) && !link.getStatus().equals(ClientSession.ST_CLOSED);
	}

	public void sessionClosed(JobContainable session) {
		sessions.values().remove(session);
		synchronized (this) {
			links.values().remove(session);
		}
		// Listeners are called on a copy, so they can add listeners, and a listener that throws is
		// logged without stopping the rest.
		for (ConsumerListener listener : listeners.toArray(new ConsumerListener[0])) {
			try {
				listener.processConsumerEvent((ClientSession) session, ConsumerListener.SESSION_CLOSED);
			} catch (Throwable t) {
				log(t.getMessage(), true);
			}
		}
	}

	public void log(String message, boolean echo) {
		// Messages with echo false are dropped.
		if (echo) {
			System.out.println("[" + DateFormat.getInstance().format(new Date()) + "] " + name + ": " + message);
		}
	}

	/** A consumer belongs to no meeting. */
	public MeetingContainable getOwner() {
		return null;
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

	public synchronized SessionReceivable[] getReceivers() {
		return receiver == null ? new SessionReceivable[0] : new SessionReceivable[] { receiver };
	}

	public synchronized SessionSendable[] getSenders() {
		return sender == null ? new SessionSendable[0] : new SessionSendable[] { sender };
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
		return transientZone;
	}
}
