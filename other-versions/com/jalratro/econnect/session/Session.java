/*
 * Runs one end of a framed message link. Outgoing calls wrap payloads in MessageFrame objects,
 * give each an id from a locked counter and hand it to the bound sender. frameReceived routes each
 * incoming frame by its type string to peer callbacks, waiting hooks, pooled handlers or handler
 * cancellation. A Status object holds the lifecycle state and is also the monitor that checkReady,
 * selfReady, frameReceived, handlerDone and close use to wait and notify. Isolation with a
 * reference count lets the session be lent out as a link and pushed back to its owner when the
 * count reaches zero.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.ObjectDeserializer;
import com.jalratro.econnect.util.ObjectParserFactory;
import com.jalratro.econnect.util.ObjectSerializer;
import com.jalratro.econnect.util.Pool;
import com.jalratro.econnect.util.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Session implements JobContainable {
	static public final String TYPE_CLIENT = "CLIENT";
	static public final String TYPE_SERVER = "SERVER";
	static public final String ST_ESTABLISHING = "ESTABLISHING";
	static public final String ST_IDLE = "IDLE";
	static public final String ST_RUNNING = "RUNNING";
	static public final String ST_CLOSING = "CLOSING";
	static public final String ST_CLOSED = "CLOSED";

	/**
	 * Shared by every instance only to seed hashSeed, so each session gets a fixed random hash
	 * code unrelated to its contents.
	 */
	private static Random random = new Random();

	private SessionContainable owner;
	private SessionChannel channel;
	private DataController dataController = new DataController();

	/**
	 * The isolation fields are read and written only inside the synchronized methods isolate,
	 * recall, isIsolated, addRef, removeRef and getRef, so the instance monitor guards them
	 * together.
	 */
	private boolean isolated = false;
	private String isolationKey;
	private int refCount = 0;
	private int hashSeed = Session.random.nextInt();

	protected String sessionId;
	/**
	 * The field never changes, so the object is a stable monitor; every call to Status.set happens
	 * inside synchronized(this.status), though some reads of the state do not take the lock.
	 */
	protected Status status = new Status();
	protected Date whenConnected = new java.util.Date();
	protected String objectParserType = null;
	protected boolean trace = false;
	protected RandomAccessFile traceFile;
	/**
	 * An empty or null user means signed out; isSignIn checks for both.
	 */
	protected String user = "";
	protected String family = null;
	protected String application = null;
	protected Locale locale = null;
	protected boolean isServiceLink = false;
	protected boolean isAdministrator = false;

	/**
	 * Mutable holder for the lifecycle string, used so waiters can block on one fixed object while
	 * the state moves from ESTABLISHING through IDLE and RUNNING to CLOSING and CLOSED.
	 */
	class Status {
		private String current = ST_ESTABLISHING;

		public String get() {
			return this.current;
		}
		public void set(String status) {
			this.current = status;
		}
	}

	// Frame dispatching mechinism
	private Object frameIdLock = new Object();
	/**
	 * Guarded by frameIdLock in getNextFrameId; starts at 0, so the first frame a session sends
	 * has id 0.
	 */
	private int nextFrameId = 0;
	/**
	 * Frames of type "NP" are not counted and do not move lastSentAt or lastReceivedAt, but every
	 * frame sent or received refreshes lastHeartBeatAt.
	 */
	private int frameSentCount = 0;
	private Date lastSentAt = null;
	private int frameReceivedCount = 0;
	private Date lastReceivedAt = null;
	private Date lastHeartBeatAt = null;
	/**
	 * send throws when no sender is bound, and when a hook is given but no receiver is bound,
	 * because without a receiver no reply could reach the hook.
	 */
	SessionSendable sender;
	SessionReceivable receiver;
	/**
	 * Keyed by the id of the outgoing frame; a reply carries the same id, and frameReceived
	 * removes the hook on the first matching reply, so later duplicates find nothing.
	 */
	private Hashtable<Integer, SessionHook> hooks = new Hashtable<Integer, SessionHook>();

	// Session handler & frame processor factory
	private Vector<SessionHandler> handlers = new Vector<SessionHandler>();
	/**
	 * Taken from the owner in the constructor; frameReceived pops one handler per "RQ" or "PS"
	 * frame and handlerDone pushes it back unless forceDestroy is set.
	 */
	private Pool<SessionHandler> handlerPool;
	// Frame dispatching mechinism (end)

	// About Asynchronous Session Hook
	private Vector<AsynchroSessionHook> asynchroHooks = new Vector<AsynchroSessionHook>();
	private Pool<AsynchroSessionHook> asynchroHookPool;

	// About Session Clerk
	private Vector<SessionClerk> clerks = new Vector<SessionClerk>();
	private Pool<SessionClerk> clerkPool;

	// About co-working session
	private ArrayList<Object[]> coworkFrames;
	/**
	 * Both are created lazily on first registerCowork. coworkFrames holds {MessageFrame, Date
	 * registered} pairs in insertion order, and coworkKey is a 32-byte random HMAC key kept for
	 * the life of the session.
	 */
	private byte[] coworkKey;

	// Stream data cache
	private HashMap<String, Object[]> localStreams = new HashMap<String, Object[]>();
	/**
	 * Set semantics: registering the same stream twice adds no second reference in
	 * registerRemoteInputStream.
	 */
	private HashSet<RemoteInputStream> remoteStreams = new HashSet<RemoteInputStream>();

	// About orphan exceptions
	private Vector<Throwable> orphanExceptions = new Vector<Throwable>();
	/**
	 * Exceptions are buffered in orphanExceptions only while this list is empty; with listeners
	 * present they go straight to the listeners and are not kept.
	 */
	private Vector<OrphanExceptionListener> orphanListeners = new Vector<OrphanExceptionListener>();

	/**
	 * Message texts for the IOException and RemoteException errors come from a bundle named after
	 * this package plus ".Res".
	 */
	static private ResourceBundle resources =
		ResourceBundle.getBundle(Session.class.getPackage().getName()
				+ ".Res");

	// Thread level global data topics
	static private ThreadLocal<HashMap<String, Object>> topics = new ThreadLocal<HashMap<String, Object>>();
	/**
	 * Topics in the thread-level scope live in the static ThreadLocal, so every session used on a
	 * thread sees the same thread map, while ContextImpl keeps a separate per-session map.
	 */
	private Context context;

	/**
	 * owner must be non-null because its three pools are read here once; sessionId is not set by
	 * this constructor.
	 */
	public Session(SessionContainable owner, SessionChannel channel) {
		this.owner = owner;
		this.handlerPool = owner.getHandlerPool();
		this.asynchroHookPool = owner.getHookPool();
		this.clerkPool = owner.getClerkPool();
		this.channel = channel;

		this.context = new ContextImpl();
	}

	public SessionContainable getOwner() {
		return this.owner;
	}
	public SessionChannel getChannel() {
		return this.channel;
	}
	public DataController getDataController() {
		return this.dataController;
	}
	public String getStatus() {
		return this.status.get();
	}
	public Date getWhenConnected() {
		return this.whenConnected;
	}
	public String getObjectParserType() {
		return this.objectParserType;
	}
	public void setObjectParserType(String objectParserType) {
		this.objectParserType = objectParserType;
	}
	public boolean isServiceLink() {
		return this.isServiceLink;
	}

	public boolean isAdministrator() {
		return this.isAdministrator;
	}

	public String getFamily() {
		return this.family;
	}

	public String getApplication() {
		return this.application;
	}

	public boolean getTrace() {
		return this.trace;
	}
	/**
	 * trace stays false while the file is opened, so trace() writes nothing meanwhile. On an
	 * IOException the message is printed and tracing stays off. The file name is owner name +
	 * ".trace." + sessionId + ".log", for example "srv.trace.7.log", resolved through
	 * LaunchDirectory and truncated to length 0.
	 */
	public void setTrace(boolean enabled) throws IOException {
		if (enabled == this.trace) return;

		if (enabled) {
			this.trace = false;

			String filename = this.getOwner().getName() + ".trace." + this.sessionId + ".log";
			try {
				this.traceFile = new RandomAccessFile(new File(LaunchDirectory.getFileName(filename)), "rw");
				this.traceFile.setLength(0);
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
				return;
			}

			this.trace = true;
		} else {
			// The early return above means this branch runs only when tracing was on, which is the
			// only state in which traceFile was opened.
			try {
				this.traceFile.close();
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
			}
			this.traceFile = null;
			this.trace = false;
		}
	}
	/**
	 * Writes the text as the platform's default-charset bytes with no separator added, so callers
	 * append line.separator themselves; write errors are printed, not thrown.
	 */
	public void trace(String text, boolean console) {
		if (!this.trace) return;

		if (console) System.out.println(text);

		if (this.traceFile != null) {
			try {
				this.traceFile.write(text.getBytes());
			} catch(Throwable t) {
				System.out.println(t.getMessage());
			}
		}
	}

	public boolean isSignIn() {
		if (this.user != null && this.user.length() > 0) return true;
		return false;
	}
	/**
	 * Takes "user" from params as is; if the key is missing, user becomes null and isSignIn
	 * reports false. It clears both privilege flags, never writes error, ignores topics and always
	 * returns true.
	 */
	public boolean signIn(HashMap<String, Object> params, HashMap<String,
			Object> topics, VariantHolder<String> error) {
		this.user = (String)params.get("user");
		this.isServiceLink = false;
		this.isAdministrator = false;
		return true;
	}
	/**
	 * Resets the same three fields signIn sets, leaving the session signed out; close calls this
	 * when a user is signed in.
	 */
	public boolean signOut(HashMap<String, Object> params,
			VariantHolder<String> error) {
		this.user = "";
		this.isAdministrator = false;
		this.isServiceLink = false;
		return true;
	}
	/**
	 * Same effect as signIn: the user name comes from params and both privilege flags are cleared.
	 */
	public boolean bindUser(HashMap<String, Object> params,
			HashMap<String, Object> topics, VariantHolder<String> error) {
		this.user = (String)params.get("user");
		this.isServiceLink = false;
		this.isAdministrator = false;
		return true;
	}
	public boolean unbindUser(HashMap<String, Object> params,
			VariantHolder<String> error) {
		this.user = "";
		this.isAdministrator = false;
		this.isServiceLink = false;
		return true;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Post-increment under the lock gives concurrent callers distinct ids; after Integer.MAX_VALUE
	 * the counter overflows to negative values.
	 */
	protected int getNextFrameId() {
		synchronized(this.frameIdLock) {
			return this.nextFrameId++;
		}
	}

	/**
	 * Returns the oldest buffered exception first, or null when the buffer is empty.
	 */
	public Throwable popOrphanExceptions() {
		synchronized(this.orphanExceptions) {
			if (this.orphanExceptions.size() > 0)
				return this.orphanExceptions.remove(0);
			else
				return null;
		}
	}
	/**
	 * Listeners are copied to an array so one may be added or removed during dispatch, and an
	 * exception thrown by one listener does not stop the rest. With no listeners the buffer keeps
	 * at most 100 entries by dropping the oldest.
	 */
	public void registerOrphanException(Throwable throwable) {
		if(this.orphanListeners.size() != 0) {
			OrphanExceptionListener[] listeners =
				this.orphanListeners.toArray(new OrphanExceptionListener[0]);
			for(int i = 0; i < listeners.length; i++) {
				try {
					listeners[i].processOrphanException(throwable);
				} catch(Throwable t) {
				}
			}
		} else
			synchronized(this.orphanExceptions) {
				// Constrain this stack size !
				if (this.orphanExceptions.size() >= 100)
					this.orphanExceptions.remove(0);
				this.orphanExceptions.add(throwable);
			}
	}

	/**
	 * The first check skips locking once the session is established. The loop waits until
	 * selfReady, an incoming "RD" frame or close moves the state off ESTABLISHING, and it
	 * re-checks after each wakeup.
	 */
	public void checkReady() throws InterruptedException {
		if (this.status.get().equals(ST_ESTABLISHING)) {
			synchronized(this.status) {
				while (this.status.get().equals(ST_ESTABLISHING)) this.status.wait();
			}
		}
	}
	/**
	 * sender is copied to a local so a concurrent unbind cannot null it between the check and
	 * sendFrame.
	 */
	protected void send(MessageFrame frame, SessionHook hook) throws IOException {
		SessionSendable sender = this.sender;
		if (sender == null) {
			throw new IOException(
				Session.resources.getString("MSG_SESSION_HAS_NO_SENDER_BOUND"));
		}
		if (hook != null) {
			if (this.receiver == null) {
				throw new IOException(
					Session.resources.getString("MSG_SESSION_HAS_NO_RECEIVER_BOUND"));
			}
			// The hook is stored before the frame goes out so a reply that arrives at once still
			// finds it.
			this.hooks.put(frame.id, hook);
		}

		sender.sendFrame(this, frame);

		// Reached only after sendFrame returns, so a failed send leaves the counters and
		// timestamps unchanged.
		this.lastHeartBeatAt = new Date();
		if (!frame.type.equals("NP")) {
			this.frameSentCount++;
			this.lastSentAt = this.lastHeartBeatAt;
		}

		if (this.getTrace()) {
			String linesep = System.getProperty("line.separator");
			this.trace("Frame sent at " + new java.util.Date() + linesep, false);
			this.trace("ID: " + Integer.toString(frame.id) + linesep, false);
			this.trace("Type: " + frame.type + linesep, false);
			this.trace("Protocol: " + frame.protocol + linesep, false);
			this.trace("Data Length: " + (frame.data == null ? 0 : frame.data.length) + linesep, false);
			this.trace("Data: " + linesep, false);
			if (frame.data != null)
				this.trace(StringUtilities.encodeHexString(frame.data) + linesep, false);
		}
	}
	/**
	 * Sends an "RD" frame without calling checkReady, since it is sent while the link is still
	 * being established; the peer's frameReceived moves its state from ESTABLISHING to IDLE.
	 */
	public int ready(byte[] data) throws IOException {
		MessageFrame frame = new MessageFrame(this.getNextFrameId(),
			"RD", "RAW", data);
		this.send(frame, null);
		return frame.id;
	}
	/**
	 * Waits for the link to be ready, then sends "SY" with no reply expected; on interruption it
	 * returns 0 and sends nothing.
	 */
	public int synchronize(byte[] data) throws IOException {
		try {
			this.checkReady();
		} catch (InterruptedException ex) {
			return 0;
		}
		MessageFrame frame = new MessageFrame(this.getNextFrameId(),
			"SY", "RAW", data);
		this.send(frame, null);
		return frame.id;
	}
	/**
	 * Sends an "EH" frame and blocks for the reply. The peer answers through peerExchange, which
	 * by default returns an "RP" frame with the same id.
	 */
	public byte[] exchange(byte[] data) throws InterruptedException,
			RemoteException, IOException
	{
		this.checkReady();

		MessageFrame frame = new MessageFrame(this.getNextFrameId(),
			"EH", "RAW", data);
		SynchroSessionHook hook = new SynchroSessionHook(frame);

		// The hook's monitor is held from before the send until wait releases it, so the receiving
		// thread, which must take the same monitor to notify, cannot signal before this thread is
		// waiting.
		synchronized(hook) {
			try {
				this.send(frame, hook);
			} catch (IOException e) {
				// A frame that was not sent leaves no hook behind.
				this.hooks.remove(Integer.valueOf(frame.id));
				throw e;
			}
			// The wait ends when the hook reports a reply or the state reaches CLOSING or CLOSED;
			// close notifies each stored hook for that case. On interruption a "CL" frame asks the
			// peer to stop, and finally drops the hook either way.
			if (this.receiver != null) {
				try {
					while (!(this.status.get().equals(ST_CLOSING) ||
							this.status.get().equals(ST_CLOSED))) {
						if (hook.getReturned()) break;
						hook.wait();
					}
				} catch (InterruptedException ex) {
					this.cancel(frame.id);
					throw ex;
				} finally {
					this.hooks.remove(Integer.valueOf(frame.id));
				}
			}
		}

		// A missing reply, as after close, becomes a RemoteException with the bundle message; an
		// "ER" reply carries the peer's exception text as its data.
		if (hook.frameReply == null) {
			throw new RemoteException(
				Session.resources.getString("MSG_COMMUNICATON_ERROR"));
		}
		if (hook.frameReply.type.equals("ER")) {
			throw new RemoteException(
				new String(hook.frameReply.data));
		}
		return hook.frameReply.data;
	}
	/**
	 * Serializes the single command string "fetch_env" with this session's parser type, runs it
	 * through exchange and reads one map back. RemoteException and InterruptedException pass
	 * through, and any other Throwable is wrapped in a RemoteException.
	 */
	public HashMap<String, Object> fetchPeerEnvironment()
			throws InterruptedException, RemoteException
	{
		try {
			ObjectSerializer serializer =
				ObjectParserFactory.getSerializer(this.getObjectParserType());
			serializer.open();
			serializer.writeObject("fetch_env");
			byte[] data = serializer.export();
			serializer.close();

			byte[] resultData = this.exchange(data);

			ObjectDeserializer deserializer =
				ObjectParserFactory.getDeserializer(this.getObjectParserType());
			deserializer.prepare(resultData);
			@SuppressWarnings("unchecked")
			HashMap<String, Object> env =
				(HashMap<String, Object>) deserializer.readObject();
			deserializer.close();

			return env;
		} catch (Throwable t) {
			if (t instanceof RemoteException)
				throw (RemoteException) t;
			else if (t instanceof InterruptedException)
				throw (InterruptedException) t;
			else
				throw new RemoteException(t.getMessage(), t);
		}
	}
	/**
	 * Sends "recover_env" followed by the map in one exchange; the reply data is discarded, so
	 * success means only that no error came back.
	 */
	public void recoverPeerEnvironment(HashMap<String, Object> env)
			throws InterruptedException, RemoteException
	{
		try {
			ObjectSerializer serializer =
				ObjectParserFactory.getSerializer(this.getObjectParserType());
			serializer.open();
			serializer.writeObject("recover_env");
			serializer.writeObject(env);
			byte[] data = serializer.export();
			serializer.close();

			this.exchange(data);
		} catch (Throwable t) {
			if (t instanceof RemoteException)
				throw (RemoteException) t;
			else if (t instanceof InterruptedException)
				throw (InterruptedException) t;
			else
				throw new RemoteException(t.getMessage(), t);
		}
	}
	/**
	 * Sends an empty "NP" frame without waiting for readiness. It refreshes lastHeartBeatAt but is
	 * not counted in the sent counter on either side.
	 */
	public int nop() throws IOException {
		MessageFrame frame = new MessageFrame(this.getNextFrameId(),
			"NP", "RAW", new byte[0]);
		this.send(frame, null);
		return frame.id;
	}
	/**
	 * Sends an "RQ" frame for the given protocol and blocks like exchange. encode runs only after
	 * checkReady, so the payload is built once the link is ready.
	 */
	public byte[] request(String protocol, RequestEncoder encoder,
			ResultDecoder decoder)
	throws InterruptedException, IOException, RemoteException {
		this.checkReady();

		MessageFrame frame = new MessageFrame(
			this.getNextFrameId(),
			"RQ",
			protocol,
			encoder.encode()
		);
		SynchroSessionHook hook = new SynchroSessionHook(frame);

		synchronized(hook) {
			this.send(frame, hook);
			if (this.receiver != null) {
				try {
					while (!(this.status.get().equals(ST_CLOSING) ||
							this.status.get().equals(ST_CLOSED))) {
						if (hook.getReturned()) break;
						hook.wait();
					}
				} catch (InterruptedException ex) {
					this.cancel(frame.id);
					throw ex;
				} finally {
					this.hooks.remove(Integer.valueOf(frame.id));
				}
			}
		}

		if (hook.frameReply == null) {
			throw new RemoteException(
				Session.resources.getString("MSG_COMMUNICATON_ERROR"));
		}
		if (hook.frameReply.type.equals("ER")) {
			throw new RemoteException(
				new String(hook.frameReply.data));
		}
		// An "RT" reply is a redirection. The token is unmarshalled, its action set to 1, and the
		// work is run on a link taken from the owner by name: the destinations string if present,
		// else host + ":" + port.
		if (hook.frameReply.type.equals("RT")) {
			CoworkToken token = new CoworkToken();
			token.unmarshal(hook.frameReply.data);
			token.action = 1;

			String name = token.destinations != null ?
				token.destinations :
				token.destinationHost + ":" + token.destinationPort;
			try {
				Properties bindOptions = new Properties();
				if (token.destinations != null)
					bindOptions.put("peers", token.destinations);
				else {
					bindOptions.put("host", token.destinationHost);
					bindOptions.put("port",
							Integer.valueOf(token.destinationPort).toString());
				}
				JobContainable link = this.getOwner().popLink(name, bindOptions);
				// isolate sets the link's reference count to 1. On success removeRef drops it to
				// 0, which recalls the link to the owner; on any failure recall runs directly.
				link.isolate(name);
				boolean success = false;
				try {
					// A session-dependent encoder is redirected to the link before the request,
					// and the link gets this session's parser type before the decoder reads the
					// reply through it.
					if (encoder.isSessionDependent()) encoder.redirect(link);
					byte[] reply = link.request("CWK", token.marshal());
					if(decoder != null) {
						 link.setObjectParserType(this.getObjectParserType());
						 decoder.decode(reply, link);
					}
					success = true;
					// The link's reply is returned instead of the original "RT" data; the finally
					// block still releases the link first.
					return reply;
				} finally {
					if (success)
						link.removeRef();
					else
						link.recall();
				}
			} catch (Throwable t) {
				// Any failure, including those from decode or the link, is rethrown as a
				// RemoteException that keeps only the message.
				throw new RemoteException(t.getMessage());
			}
		} else {
			// A direct reply is decoded against this session, and its raw data is returned in
			// every case.
			if(decoder != null) {
				decoder.decode(hook.frameReply.data, this);
			}
		}

		return hook.frameReply.data;
	}
	/**
	 * Wraps a fixed byte array. The container argument is not kept, and since the encoder is never
	 * session-dependent, redirect does nothing.
	 */
	private class SimpleRequestEncoder implements RequestEncoder
	{
		private byte[] data;

		public SimpleRequestEncoder(JobContainable container, byte[] data) {
			this.data = data;
		}
		public byte[] encode() {
			return this.data;
		}
		public boolean isSessionDependent() {
			return false;
		}
		public void redirect(JobContainable redirected) {}
	}
	public byte[] request(String protocol, byte[] data)
			throws InterruptedException, IOException, RemoteException
	{
		return this.request(protocol,
				new SimpleRequestEncoder(this, data), (ResultDecoder) null);
	}
	/**
	 * Non-blocking request that returns the frame id, or 0 when interrupted while waiting for
	 * readiness or when the pool cannot supply a hook. The popped hook is prepared before send so
	 * frameReceived can launch it when the reply arrives.
	 */
	public int request(String protocol, RequestEncoder encoder,
			AsynchroSessionProcessable processor) throws IOException
	{
		try {
			this.checkReady();
		} catch (InterruptedException ex) {
			return 0;
		}

		MessageFrame frame = new MessageFrame(
			this.getNextFrameId(),
			"RQ",
			protocol,
			encoder.encode()
		);
		AsynchroSessionHook hook = null;
		try {
			hook = this.asynchroHookPool.pop();
		} catch (Throwable t) {
			return 0;
		}
		hook.prepare(this, processor, frame, encoder);
		this.send(frame, hook);

		return frame.id;
	}
	public int request(String protocol, byte[] data,
			AsynchroSessionProcessable processor) throws IOException
	{
		return this.request(protocol,
				new SimpleRequestEncoder(this, data), processor);
	}
	/**
	 * Sends a "PS" frame with no hook, so no reply is awaited; the peer still runs a handler for
	 * it as it does for "RQ".
	 */
	public int post(String protocol, byte[] data) throws IOException {
		try {
			this.checkReady();
		} catch (InterruptedException ex) {
			return 0;
		}
		MessageFrame frame = new MessageFrame(this.getNextFrameId(),
			"PS", protocol, data);
		this.send(frame, null);
		return frame.id;
	}
	/**
	 * Sends a "CL" frame whose data is the decimal text of the target id, for example id 17
	 * becomes the bytes of "17"; the peer parses it and kills the handler whose request frame has
	 * that id.
	 */
	public void cancel(int id) throws IOException {
		MessageFrame frame = new MessageFrame(this.getNextFrameId(),
			"CL", "RAW",
				String.valueOf(id).getBytes());
		this.send(frame, null);
	}

	/**
	 * Stores the stream with the current time as its last access. While isolated, each
	 * registration adds a reference so the link is not recalled while streams remain.
	 */
	public void registerLocalInputStream(String guid, InputStream inputStream)
	{
		synchronized(this.localStreams) {
			this.localStreams.put(guid,
				new Object[] { inputStream, new java.util.Date() });
		}
		if (this.isIsolated()) this.addRef();
	}
	/**
	 * Returns null without touching references when the guid is unknown; otherwise it drops the
	 * reference the registration added.
	 */
	public InputStream deregisterLocalInputStream(String guid) {
		Object[] objs = null;
		synchronized(this.localStreams) {
			objs = this.localStreams.remove(guid);
		}
		if (objs == null) return null;

		if (this.isIsolated()) this.removeRef();
		return (InputStream) objs[0];
	}
	/**
	 * Iterates over a copy of the keys because entries are removed inside the loop. With a null
	 * cutoff every stream is closed; otherwise a stream is kept when its access time is null or
	 * later than the cutoff. Example: cutoff 10:00 keeps a stream read at 10:05 and closes one
	 * read at 09:55. Close errors are ignored.
	 */
	public void clearLocalInputStream(java.util.Date accessedBefore) {
		for (String guid : this.localStreams.keySet().toArray(new String[0])) {
			Object[] objs = this.localStreams.get(guid);
			if (objs == null) continue;

			java.util.Date accessedAt = (java.util.Date)objs[1];
			if (accessedBefore != null && (accessedAt == null ||
					accessedBefore.compareTo(accessedAt) < 0)) continue;

			InputStream inputStream = this.deregisterLocalInputStream(guid);
			if (inputStream == null) continue;
			try {
				inputStream.close();
			} catch (IOException ex) {
			}
		}
	}
	/**
	 * Refreshes the access time, which keeps the stream from being cleared by a cutoff earlier
	 * than this call.
	 */
	public InputStream getLocalInputStream(String guid) {
		Object[] objs = this.localStreams.get(guid);

		if (objs == null) return null;
		objs[1] = new java.util.Date();

		return (InputStream) objs[0];
	}

	/**
	 * A reference is added only when the set actually grew, so repeated registration of one stream
	 * counts once.
	 */
	public void registerRemoteInputStream(RemoteInputStream inputStream) {
		boolean isAdded = false;
		synchronized (this.remoteStreams) {
			isAdded = this.remoteStreams.add(inputStream);
		}
		if (isAdded && this.isIsolated()) this.addRef();
	}
	public boolean deregisterRemoteInputStream(RemoteInputStream inputStream) {
		boolean isRemoved = false;
		synchronized(this.remoteStreams) {
			isRemoved = this.remoteStreams.remove(inputStream);
		}
		if(isRemoved && this.isIsolated()) this.removeRef();
		return isRemoved;
	}
	/**
	 * Closes a stream when the cutoff is null, or when its remote access time is non-null and not
	 * after the cutoff. Closing happens only if this call removed it, so a stream already
	 * deregistered elsewhere is not closed here.
	 */
	public void clearRemoteInputStream(java.util.Date accessedBefore) {
		for (RemoteInputStream inputStream :
				this.remoteStreams.toArray(new RemoteInputStream[0])) {
			java.util.Date accessedAt =
				inputStream.getLastRemoteAccessTime();
			if (accessedBefore == null || accessedAt != null &&
					accessedBefore.compareTo(accessedAt) >= 0) {
				if (this.deregisterRemoteInputStream(inputStream)) {
					try {
						inputStream.close();
					} catch (IOException ex) {
					}
				}
			}
		}
	}

	/**
	 * HMAC-SHA256 over the token's gene string with the per-session key; coworkKey must already
	 * exist, so callers run this after registerCowork has created it. Security-API failures become
	 * IllegalStateException.
	 */
	private byte[] signCowork(CoworkToken token) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(this.coworkKey, "HmacSHA256"));
			return mac.doFinal(token.getGeneString().getBytes());
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Double-checked lazy setup under the instance monitor creates the list and a 32-byte
	 * SecureRandom key at most once.
	 */
	public void registerCowork(CoworkToken token, MessageFrame frame) {
		if (this.coworkFrames == null || this.coworkKey == null) {
			synchronized (this) {
				if (this.coworkFrames == null)
					this.coworkFrames = new ArrayList<Object[]>();
				if (this.coworkKey == null) {
					SecureRandom rand = new SecureRandom();
					byte[] keyCode = new byte[32];
					rand.nextBytes(keyCode);
					this.coworkKey = keyCode;
				}
			}
		}

		// The source ids are set before signing, so the signature is computed over the token with
		// these values in place, and the hex signature is stored back in keyCode.
		token.sourceSessionId = this.sessionId;
		token.sourceFrameId = frame.id;

		token.keyCode = StringUtilities.encodeHexString(this.signCowork(token));

		synchronized (this.coworkFrames) {
			this.coworkFrames.add(new Object[] {frame, new java.util.Date()});
		}
	}
	/**
	 * Returns null when no key exists yet, when the token has no keyCode, or when its signature
	 * does not match. MessageDigest.isEqual compares the hex strings' bytes in time that does not
	 * depend on where they differ.
	 */
	public MessageFrame deregisterCowork(CoworkToken token) {
		MessageFrame frame = null;
		if (this.coworkKey == null) return frame;

		byte[] keyCode = this.signCowork(token);
		String key = StringUtilities.encodeHexString(keyCode);
		if (token.keyCode == null ||
				!MessageDigest.isEqual(key.getBytes(), token.keyCode.getBytes()))
			return frame;

		if(this.coworkFrames != null) {
			synchronized(this.coworkFrames) {
				// Searches newest first and removes only the first frame whose id matches the
				// token's source frame id.
				for(int i = this.coworkFrames.size() - 1; i >= 0; i--) {
					if(((MessageFrame) this.coworkFrames.get(i)[0]).id
							== token.sourceFrameId) {
						frame =
							(MessageFrame) this.coworkFrames.remove(i)[0];
						break;
					}
				}
			}
		}

		return frame;
	}
	/**
	 * Entries are in registration order, so it pops from the front while the registration time is
	 * at or before the cutoff and stops at the first later one. Example: times 09:00, 09:30 and
	 * 10:15 with cutoff 10:00 leave only 10:15. A null cutoff clears everything.
	 */
	public void clearCowork(java.util.Date accessedBefore) {
		if (this.coworkFrames == null) return;

		synchronized(this.coworkFrames) {
			if (accessedBefore != null) {
				while (this.coworkFrames.size() > 0) {
					java.util.Date accessedAt = (java.util.Date)this.coworkFrames.get(0)[1];
					if(accessedAt.compareTo(accessedBefore) > 0) break;
					this.coworkFrames.remove(0);
				}
			} else
				this.coworkFrames.clear();
		}
	}

	/**
	 * Hooks for subclasses, empty by default; frameReceived calls them and ignores anything they
	 * throw.
	 */
	protected void peerReady(MessageFrame frame) throws Exception {
	}
	protected void peerSynchronize(MessageFrame frame) throws Exception {
	}
	/**
	 * Default reply to an "EH" frame: an "RP" frame with the request's id and null data, so the
	 * caller of exchange receives null.
	 */
	protected MessageFrame peerExchange(MessageFrame frame) throws Exception {
		return new MessageFrame(frame.id, "RP",
			"RAW", null);
	}

	/**
	 * Moves ESTABLISHING to IDLE and wakes checkReady waiters; it notifies even when the state had
	 * already moved on.
	 */
	public void selfReady() {
		synchronized (this.status) {
			if (this.status.get().equals(ST_ESTABLISHING))
				this.status.set(ST_IDLE);
			this.status.notifyAll();
		}
	}

	/**
	 * "RD" is handled in any state; every other frame type is ignored while the state is still
	 * ESTABLISHING.
	 */
	protected void frameReceived(MessageFrame frame) {
		this.lastHeartBeatAt = new Date();
		if (!frame.type.equals("NP")) {
			this.frameReceivedCount++;
			this.lastReceivedAt = this.lastHeartBeatAt;
		}

		if (this.trace) {
			String linesep = System.getProperty("line.separator");
			this.trace("Frame received at " + new java.util.Date() + linesep, false);
			this.trace("ID: " + Integer.toString(frame.id) + linesep, false);
			this.trace("Type: " + frame.type + linesep, false);
			this.trace("Protocol: " + frame.protocol + linesep, false);
			this.trace("Data Length: " + (frame.data == null ? 0 : frame.data.length) + linesep, false);
			this.trace("Data: " + linesep, false);
			if (frame.data != null)
				this.trace(StringUtilities.encodeHexString(frame.data) + linesep, false);
		}

		// peerReady errors are swallowed and the state still becomes IDLE, so a failing hook
		// cannot leave callers stuck in checkReady.
		if (frame.type.equals("RD")) {
			synchronized (this.status) {
				if (this.status.get().equals(ST_ESTABLISHING)) {
					try {
						this.peerReady(frame);
					} catch(Throwable t) {
					}
					this.status.set(ST_IDLE);
				}
				this.status.notifyAll();
			}
		} else if (!this.status.get().equals(ST_ESTABLISHING)) {
			if (frame.type.equals("SY")) {
				try {
					this.peerSynchronize(frame);
				} catch(Throwable t) {
				}
			} else if (frame.type.equals("RP") ||
					frame.type.equals("ER") ||
					frame.type.equals("RT")) {
				SessionHook hook = this.hooks.get(Integer.valueOf(frame.id));
				if (hook != null) {
					this.hooks.remove(Integer.valueOf(frame.id));
					// Async hooks are tracked in asynchroHooks so close can kill them. If launch
					// throws, hookDone destroys the hook instead of pooling it and the error is
					// recorded as orphaned.
					if (hook instanceof AsynchroSessionHook) {
						AsynchroSessionHook aHook = (AsynchroSessionHook) hook;
						this.asynchroHooks.add(aHook);
						try {
							if (this.getTrace()) {
								String linesep = System.getProperty("line.separator");
								this.trace("Launch asynchronous hook at " + new java.util.Date() + linesep, false);
								this.trace("Frame ID: " + Integer.toString(frame.id) + linesep, false);
							}
							aHook.launch(frame);
						} catch(Throwable t) {
							this.hookDone(aHook, true);
							this.registerOrphanException(t);
						}
					} else if (hook instanceof SynchroSessionHook) {
						// hook records the reply under the hook's monitor, and notify wakes the
						// one thread waiting in exchange or request.
						SynchroSessionHook sHook = (SynchroSessionHook) hook;
						synchronized(sHook) {
							try {
								sHook.hook(frame);
							} catch(Throwable t) {
							}
							sHook.notify();
						}
					}
				}
			} else if (frame.type.equals("RQ") ||
					frame.type.equals("PS")) {
				// The processor comes from ProcessorFactory by the frame's protocol. If it or a
				// pooled handler cannot be had, the error is recorded and no reply is sent.
				SessionHandleable handler = null;
				SessionHandler sessionHandler = null;
				try {
					handler = ProcessorFactory.getProcessor(frame.protocol);
					sessionHandler = this.handlerPool.pop();
				} catch (Throwable e) {
					// Don't push an orphan handler back into pool
					this.registerOrphanException(e);
					return;
				}

				// The first running handler moves IDLE to RUNNING; handlerDone moves it back when
				// the last one finishes.
				synchronized (this.status) {
					if (this.status.get().equals(ST_IDLE))
						this.status.set(ST_RUNNING);
					this.status.notifyAll();
				}
				// Tracked so "CL" frames and close can find it; on launch failure an "ER" reply
				// carrying the formatted exception is built with the request id, and handlerDone
				// sends it and destroys the handler.
				this.handlers.add(sessionHandler);

				try {
					if (this.getTrace()) {
						String linesep = System.getProperty("line.separator");
						this.trace("Launch handler at " + new java.util.Date() + linesep, false);
						this.trace("Frame ID: " + Integer.toString(frame.id) + linesep, false);
					}
					sessionHandler.launch(this, handler, frame);
				} catch (Throwable e) {
					// Reply with exception data instead
					sessionHandler.setFrameReply(
						new MessageFrame(sessionHandler.getFrameRequest().id,
							"ER", "RAW",
							(ExceptionFormat.format(e)).getBytes()));
					this.handlerDone(sessionHandler, true);
				}
			} else if (frame.type.equals("CL")) {
				// Linear search by request id under the vector's lock; a parse failure or an
				// unknown id is silently ignored.
				try {
					int id = Integer.parseInt(new String(frame.data));
					SessionHandler handler = null;
					synchronized(this.handlers) {
						for (int i = 0; i < this.handlers.size(); i++) {
							SessionHandler sessionHandler =
								(SessionHandler)(this.handlers.elementAt(i));
							if (sessionHandler.getFrameRequest().id == id) {
								handler = sessionHandler;
								break;
							}
						}
					}
					if (handler != null) handler.kill(true);
				} catch(Throwable t) {
				}
			} else if (frame.type.equals("EX")) {
				// Remote exceptions arrive as plain text and are recorded as orphaned exceptions.
				this.registerOrphanException(
					new Exception(new String(frame.data)));
			} else if (frame.type.equals("EH")) {
				// The peerExchange reply is sent without a hook; a failure there is dropped, so
				// the caller of exchange on the other side waits until its session closes or it is
				// interrupted.
				try {
					this.send(this.peerExchange(frame), null);
				} catch(Throwable t) {
				}
			} else if (frame.type.equals("NP")) {
			}
		}
	}
	/**
	 * Runs the task on a pooled clerk tracked in clerks. A pool failure records an orphan, and a
	 * launch failure destroys the clerk through clerkDone.
	 */
	public void launchClerk(Runnable object) {
		SessionClerk clerk = null;
		try {
			clerk = this.clerkPool.pop();
		} catch(Throwable t) {
			// Don't push an orphan clerk back into pool
			this.registerOrphanException(t);
			return;
		}
		this.clerks.add(clerk);

		try {
			if (this.getTrace()) {
				String linesep = System.getProperty("line.separator");
				this.trace("Launch clerk at " + new java.util.Date() + linesep, false);
			}
			clerk.launch(this, object);
		} catch(Throwable t) {
			this.clerkDone(clerk, true);
			registerOrphanException(t);
		}
	}
	public SessionSendable getSender() {
		return this.sender;
	}
	public SessionReceivable getReceiver() {
		return this.receiver;
	}
	/**
	 * Unbinds from the sender and then closes forcibly unless closing is already under way;
	 * unbindFromReceiver mirrors this.
	 */
	void unbindFromSender() {
		if (this.sender != null) this.sender.unbindSession(this);
		if (!this.status.get().equals(ST_CLOSING) && !this.status.get().equals(ST_CLOSED))
			this.close(true);
	}
	void unbindFromReceiver() {
		if (this.receiver != null) this.receiver.unbindSession(this);
		if (!this.status.get().equals(ST_CLOSING) && !this.status.get().equals(ST_CLOSED))
			this.close(true);
	}

	/**
	 * The whole teardown runs while holding the status monitor, so a repeated call only notifies
	 * and returns. always picks kill over close for handlers and hooks; those running on the
	 * calling thread are skipped so close from inside a handler does not kill itself.
	 */
	public void close(boolean always) {
		synchronized (this.status) {
			if (this.status.get().equals(ST_CLOSING) || this.status.get().equals(ST_CLOSED)) {
				this.status.notifyAll();
				return ;
			}

			this.status.set(ST_CLOSING);

			// sign out the current user
			try {
				if(this.isSignIn()) {
					this.signOut(new HashMap<String, Object>(),
							new VariantHolder<String>());
				}
			} catch (Throwable t) {
			}

			// clear handlers.
			try {
				for (SessionHandler handler :
						this.handlers.toArray(new SessionHandler[0])) {
					if (handler.getThread() != Thread.currentThread()) {
						if (always)
							handler.kill(true);
						else
							handler.close(true);
					}
				}
			} catch (Throwable t) {
			}

			// clear asynchronous hooks.
			try {
				for (AsynchroSessionHook hook :
						this.asynchroHooks.toArray(new AsynchroSessionHook[0])) {
					if (hook.getThread() != Thread.currentThread()) {
						if (always)
							hook.kill(true);
						else
							hook.close(true);
					}
				}
			} catch(Throwable t) {
			}

			// clear local input stream mappings.
			synchronized(this.localStreams) {
				// These clears take the same locks their register methods use; Java monitors are
				// reentrant, so the nested locking in deregister works.
				this.clearLocalInputStream(null);
			}

			// clear remote input stream mappings.
			synchronized(this.remoteStreams) {
				this.clearRemoteInputStream(null);
			}

			// wake up all hooks waiting for frame replies.
			try {
				// Waiters in exchange and request wake here, see CLOSING and leave with no reply.
				for (SessionHook hook :
						this.hooks.values().toArray(new SessionHook[0])) {
					synchronized(hook) {
						hook.notify();
					}
				}
			} catch (Throwable t) {
			}

			// channel may be null
			SessionChannel channel = this.channel;
			try {
				if (channel != null) {
					channel.closeChannel();
					channel = null;
				}
			} catch (Throwable t) {
			}

			// receiver may be null
			SessionReceivable receiver = this.receiver;
			try {
				if (receiver != null) {
					receiver.unbindSession(this);
					receiver = null;
				}
			} catch(Throwable t) {
			}

			// sender may be null
			SessionSendable sender = this.sender;
			try {
				if (sender != null) {
					sender.unbindSession(this);
					sender = null;
				}
			} catch(Throwable t) {
			}

			// clear thread level topics
			try {
				// Clears only the thread-level topics of the thread running close, not those of
				// other threads.
				if (this.context != null) this.context.clear(2);
			} catch(Throwable t) {
			}

			// CLOSED is set before the owner is told, and the final notifyAll wakes checkReady
			// waiters and repeated close callers.
			this.status.set(ST_CLOSED);
			this.owner.sessionClosed(this);
			this.status.notifyAll();
		}
	}

	public void clear() {
		this.clearLocalInputStream(null);
		this.clearRemoteInputStream(null);
	}

	/**
	 * remove returns true only once per handler, so the reply is sent and the handler pooled at
	 * most once. The state returns to IDLE when the last handler leaves RUNNING. All errors,
	 * including send failures, are swallowed.
	 */
	public void handlerDone(Object handler, boolean forceDestroy) {
		try {
			boolean done = this.handlers.remove(handler);
			synchronized(this.status) {
				if (this.status.get().equals(ST_RUNNING) && this.handlers.size() == 0) {
					this.status.set(ST_IDLE);
				}
				this.status.notifyAll();
			}
			if (done) {
				SessionHandler sessionHandler = (SessionHandler)handler;
				MessageFrame frame = sessionHandler.getFrameReply();
				if (frame != null) this.send(frame, null);
				if (this.handlerPool != null && !forceDestroy) {
					sessionHandler.clear();
					this.handlerPool.push(sessionHandler);
				}
			}
		} catch(Throwable t) {
		}
	}

	/**
	 * Like handlerDone without a reply: a removed hook is cleared and pooled unless forceDestroy
	 * is set.
	 */
	public void hookDone(Object hook, boolean forceDestroy) {
		try {
			boolean done = this.asynchroHooks.remove(hook);
			if (done && this.asynchroHookPool != null && !forceDestroy) {
				AsynchroSessionHook asynchroHook = (AsynchroSessionHook)hook;
				asynchroHook.clear();
				this.asynchroHookPool.push(asynchroHook);
			}
		} catch(Throwable t) {
		}
	}

	/**
	 * A clerk is cleared and pooled only if it was still tracked and forceDestroy is false.
	 */
	public void clerkDone(Object clerk, boolean forceDestroy) {
		try {
			boolean done = this.clerks.remove(clerk);
			if (done && this.clerkPool != null && !forceDestroy) {
				SessionClerk sessionClerk = (SessionClerk)clerk;
				sessionClerk.clear();
				this.clerkPool.push(sessionClerk);
			}
		} catch (Throwable t) {
		}
	}

	public int getHandlerCount() {
		return this.handlers.size();
	}
	public int getHookCount() {
		return this.hooks.size();
	}
	public int getFrameReceivedCount() {
		return this.frameReceivedCount;
	}
	public Date getLastFrameReceivedAt() {
		return this.lastReceivedAt;
	}
	public int getFrameSentCount() {
		return this.frameSentCount;
	}
	public Date getLastFrameSentAt() {
		return this.lastSentAt;
	}
	public Date getLastHeartBeatAt() {
		return this.lastHeartBeatAt;
	}

	public void addOrphanExceptionListener(OrphanExceptionListener listener) {
		this.orphanListeners.add(listener);
	}
	public void removeOrphanExceptionListener(OrphanExceptionListener listener)
	{
		this.orphanListeners.remove(listener);
	}

	/**
	 * Re-isolating first recalls the session under its old key, then starts a new lease with one
	 * reference.
	 */
	public synchronized void isolate(String key) {
		if(this.isolated) recall();
		this.isolationKey = key;
		this.isolated = true;
		this.refCount = 1;
	}
	/**
	 * The fields are reset before pushLink, so the session is no longer isolated once the owner
	 * gets it back.
	 */
	public synchronized void recall() {
		if(!this.isolated) return;
		String key = this.isolationKey;

		this.isolated = false;
		this.isolationKey = null;
		this.refCount = 0;

		this.getOwner().pushLink(key, this);
	}
	public synchronized boolean isIsolated() {
		return this.isolated;
	}
	/**
	 * Returns the new count, or 0 without change when not isolated.
	 */
	public synchronized int addRef() {
		if (this.isolated)
			return ++this.refCount;
		else
			return 0;
	}
	/**
	 * Example: count 2 returns 1; at count 1 it drops to 0, recall returns the session to its
	 * owner and 0 is returned.
	 */
	public synchronized int removeRef() {
		if (this.isolated) {
			--this.refCount;
			if(this.refCount == 0) this.recall();
			return this.refCount;
		}
		else
			return 0;
	}
	public synchronized int getRef() {
		return this.refCount;
	}
	/**
	 * Returns the random per-instance seed, which stays fixed for the life of the object.
	 */
	@Override
	public int hashCode() {
		return this.hashSeed;
	}

	// Topic scopes: 2 = thread level topics, 1 = session local topics, 0 = both
	private class ContextImpl implements Context {
		/**
		 * Per-session map guarded by its own monitor; the thread-level map needs no lock because
		 * only its own thread reaches it.
		 */
		private HashMap<String, Object> localTopics =
			new HashMap<String, Object>();

		public String getSessionId() {
			return Session.this.sessionId;
		}
		public String getUser() {
			return Session.this.user;
		}
		public Locale getLocale() {
			return Session.this.locale;
		}
		public void registerTopic(String name, Object value) {
			this.registerTopic(name, value, 2);
		}
		/**
		 * Scope 2 creates the thread map on first use; scope 0 writes the value to both maps.
		 */
		public void registerTopic(String name, Object value, int scope) {
			if(scope == 2 || scope == 0) {
				HashMap<String, Object> topics = Session.topics.get();
				if (topics == null) {
					topics = new HashMap<String, Object>();
					Session.topics.set(topics);
				}
				topics.put(name, value);
			}
			if(scope == 1 || scope == 0) {
				synchronized(this.localTopics) {
					this.localTopics.put(name, value);
				}
			}
		}
		public void deregisterTopic(String name) {
			this.deregisterTopic(name, 2);
		}
		/**
		 * When the thread map becomes empty the ThreadLocal is reset to null, so later lookups see
		 * no map.
		 */
		public void deregisterTopic(String name, int scope) {
			if (scope == 2 || scope == 0) {
				HashMap<String, Object> topics = Session.topics.get();
				if (topics != null) {
					topics.remove(name);
					if(topics.size() == 0) Session.topics.set(null);
				}
			}
			if (scope == 1 || scope == 0) {
				synchronized(this.localTopics) {
					this.localTopics.remove(name);
				}
			}
		}
		public Object getTopic(String name) {
			return this.getTopic(name, 0);
		}
		/**
		 * With scope 0 the thread level wins, and containsKey lets a stored null there hide a
		 * local value. Scopes other than 0, 1 and 2 return null.
		 */
		public Object getTopic(String name, int scope) {
			if (scope == 2 || scope == 0) {
				HashMap<String, Object> topics = Session.topics.get();
				if (topics != null && topics.containsKey(name))
					return topics.get(name);
			}
			if (scope == 1 || scope == 0) {
				synchronized(this.localTopics) {
					return this.localTopics.get(name);
				}
			}

			return null;
		}

		/**
		 * Any scope other than 2, including 0, lists only the session-local names.
		 */
		public String[] getTopicNames(int scope) {
			HashMap<String, Object> topics;

			if (scope == 2)
				topics = Session.topics.get();
			else
				topics = this.localTopics;

			if (topics == null) return new String[0];
			return topics.keySet().toArray(new String[0]);
		}

		public void clear(int scope) {
			if (scope == 1 || scope == 0) {
				synchronized(this.localTopics) {
					this.localTopics.clear();
				}
			}
			if (scope == 2 || scope == 0) {
				HashMap<String, Object> topics = Session.topics.get();
				if (topics != null) topics.clear();
				// remove drops the thread's map entirely, so the next registerTopic at thread
				// level creates a fresh one.
				Session.topics.remove();
			}
		}
	}
}
