/*
 * Runs one end of a frame-based link: it numbers outgoing MessageFrames, hands them to the sender,
 * and sorts incoming frames by type in frameReceived. Request and reply are matched by frame id
 * through the hooks table. Synchronous calls such as exchange and request block on a
 * SynchroSessionHook until frameReceived notifies it, while asynchronous requests and incoming
 * REQUEST/POST frames run on pooled hooks and handlers taken from the owner. The shared status
 * object holds the ESTABLISHING→IDLE/RUNNING→CLOSING→CLOSED lifecycle and is also the monitor that
 * checkReady waits on. The session also keeps per-session topics, local and remote input streams,
 * HMAC-stamped cowork frames, queued orphan exceptions, and a reference count used while it is
 * lent out as an isolated link.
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides the calls that request's redirect path makes on a JobContainable link (isolate,
 * request, setObjectParserType, removeRef, recall), so a session can itself serve as such a link.
 */
public class Session implements JobContainable {
    //==========
    //Consts
    //==========
    public static final String TYPE_CLIENT = "CLIENT";
    public static final String TYPE_SERVER = "SERVER";

    /**
     * Status values are compared with equals. ESTABLISHING lasts until a READY frame arrives or
     * selfReady is called. IDLE and RUNNING follow while the session is open, and close moves
     * through CLOSING to CLOSED.
     */
    public static final String ST_ESTABLISHING = "ESTABLISHING";
    public static final String ST_IDLE = "IDLE";
    public static final String ST_RUNNING = "RUNNING";
    public static final String ST_CLOSING = "CLOSING";
    public static final String ST_CLOSED = "CLOSED";

    //==========
    //Variables
    //==========
    private static Random random = new Random();
    private SessionContainable owner;
    private SessionChannel channel;
    private DataController dataController = new DataController();
    /**
     * The isolation fields are read and written only inside the synchronized isolation methods, so
     * they share the object monitor with the lazy setup in registerCowork.
     */
    private boolean isolated = false;
    private String isolationKey;
    private int refCount = 0;
    /**
     * Drawn once per instance from the shared static Random and returned by hashCode. equals is
     * not overridden, so identity still decides equality.
     */
    private int hashSeed = random.nextInt();

    protected String sessionId;
    /**
     * Holds the value in an AtomicReference; the Status object itself is the monitor for every
     * wait and notifyAll on the lifecycle.
     */
    protected Status status = new Status();
    protected Date whenConnected = new Date();
    /**
     * Null until set; passed as is to ObjectParserFactory by fetchPeerEnvironment,
     * recoverPeerEnvironment and the redirect path.
     */
    protected String objectParserType = null;
    protected boolean trace = false;
    /**
     * Open only while trace is true; setTrace creates, truncates and closes it.
     */
    protected RandomAccessFile traceFile;
    /**
     * The empty string means signed out. isSignIn treats null the same way, and signIn leaves null
     * here when params has no "user".
     */
    protected String user = "";
    protected String family = null;
    protected String application = null;
    protected Locale locale = null;
    protected boolean isServiceLink = false;
    protected boolean isAdministrator = false;

    /**
     * Guards only nextFrameId. Ids start at 0 and wrap to negative after Integer.MAX_VALUE.
     */
    private Object frameIdLock = new Object();
    private int nextFrameId = 0;
    /**
     * Send and receive statistics are updated without a lock. A NOP frame refreshes only
     * lastHeartBeatAt and leaves the counters and last-frame times alone.
     */
    private int frameSentCount = 0;
    private Date lastFrameSentAt = null;
    private int frameReceivedCount = 0;
    private Date lastFrameReceivedAt = null;
    private Date lastHeartBeatAt = null;

    /**
     * send does nothing while sender is null. A reply hook is stored only when receiver is
     * non-null, since without a receiver no reply could ever be matched.
     */
    SessionSendable sender;
    SessionReceivable receiver;
    /**
     * Maps a request frame id to the hook waiting for its RESPOND, ERROR or REDIRECT frame;
     * frameReceived removes the entry before delivering the reply.
     */
    private Hashtable<Integer, SessionHook> hooks = new Hashtable<Integer, SessionHook>();
    /**
     * Handlers serving incoming REQUEST/POST frames. When this empties, handlerDone moves the
     * status from RUNNING back to IDLE.
     */
    private Vector<SessionHandler> handlers = new Vector<SessionHandler>();
    private Pool<SessionHandler> handlerPool;
    private Vector<AsynchroSessionHook> asynchroHooks = new Vector<AsynchroSessionHook>();
    private Pool<AsynchroSessionHook> hookPool;
    private Vector<SessionClerk> clerks = new Vector<SessionClerk>();
    private Pool<SessionClerk> clerkPool;

    //==========
    //For CoWork
    //==========
    private ArrayList<Object[]> coworkFrames;
    /**
     * Created once, lazily, in registerCowork as a random 32-byte HMAC-SHA256 key that lives only
     * in this session. It signs tokens so that deregisterCowork accepts only tokens this session
     * issued.
     */
    private SecretKeySpec coworkKey;

    //==========
    //For InputStream Management
    //==========
    private int localStreamCounter = 0;
    /**
     * Each value is {InputStream, Date of last access}; getLocalInputStream refreshes the date.
     */
    private HashMap<Integer, Object[]> localInputStreams = new HashMap<Integer, Object[]>();
    private HashSet<RemoteInputStream> remoteInputStreams = new HashSet<RemoteInputStream>();

    //==========
    //For Exception Management
    //==========
    private Vector<Throwable> orphanExceptions = new Vector<Throwable>();
    /**
     * While any listener is registered, orphan exceptions go to the listeners and are not queued
     * in orphanExceptions.
     */
    private Vector<OrphanExceptionListener> orphanListeners = new Vector<OrphanExceptionListener>();

    //==========
    //Resources
    //==========
    static private ResourceBundle messages = ResourceBundle.getBundle(
            Session.class.getPackage().getName() + ".Res");

    //==========
    //Resource Container
    //==========
    private Context context;

    //==========
    //Constructors
    //==========
    public Session(SessionContainable owner, SessionChannel channel) {
        // owner is dereferenced immediately to fetch the three pools, so it must not be null. The
        // pools are read once here and reused for the session's whole life.
        this.owner = owner;

        handlerPool = owner.getHandlerPool();
        hookPool = owner.getHookPool();
        clerkPool = owner.getClerkPool();

        this.channel = channel;

        this.context = new ContextImpl();
    }

    //==========
    //ContextImpl 内部类
    //==========
    // Scope values: 0 = thread and shared, 1 = shared, 2 = thread
    private class ContextImpl implements Context {
        /**
         * Visible to every thread using this session and guarded by its own monitor. threadTopics
         * gives each calling thread a separate map.
         */
        private HashMap<String, Object> sharedTopics =
                new HashMap<String, Object>();
        private ThreadLocal<HashMap<String, Object>> threadTopics =
                new ThreadLocal<HashMap<String, Object>>();

        public String getSessionId() {
            return sessionId;
        }

        public String getUser() {
            return user;
        }

        public Locale getLocale() {
            return locale;
        }

        public void registerTopic(String name, Object topic) {
            // Without a scope, a topic is registered for the calling thread only.
            registerTopic(name, topic, 2);
        }

        public void registerTopic(String name, Object topic, int scope) {
            // Scope 0 writes both stores. A value outside 0–2 matches neither branch and stores
            // nothing.
            if (scope == 2 || scope == 0) {
                HashMap<String, Object> topics = threadTopics.get();
                if (topics == null) {
                    topics = new HashMap<String, Object>();
                    threadTopics.set(topics);
                }
                topics.put(name, topic);
            }
            if (scope == 1 || scope == 0) {
                synchronized (sharedTopics) {
                    sharedTopics.put(name, topic);
                }
            }
        }

        public void deregisterTopic(String topic) {
            deregisterTopic(topic, 2);
        }

        public void deregisterTopic(String topic, int scope) {
            if (scope == 2 || scope == 0) {
                HashMap<String, Object> topics = threadTopics.get();
                if (topics != null) {
                    topics.remove(topic);
                    // An emptied thread map is dropped so that a thread with no topics holds no
                    // map at all.
                    if (topics.size() == 0)
                        threadTopics.set(null);
                }
            }
            if (scope == 1 || scope == 0) {
                synchronized (sharedTopics) {
                    sharedTopics.remove(topic);
                }
            }
        }

        public Object getTopic(String name) {
            // Without a scope, lookup checks the thread map first and falls back to the shared
            // map.
            return getTopic(name, 0);
        }

        public Object getTopic(String name, int scope) {
            Object result = null;
            if (scope == 2 || scope == 0) {
                HashMap<String, Object> topics = threadTopics.get();
                // containsKey, not a null check, decides a hit. A thread topic stored with a null
                // value therefore hides the shared one: thread "a"→null and shared "a"→X return
                // null.
                if (topics != null && topics.containsKey(name)) {
                    return topics.get(name);
                }
            }
            if (scope == 1 || scope == 0) {
                synchronized (sharedTopics) {
                    result = sharedTopics.get(name);
                }
            }

            return result;
        }

        /**
         * Any scope other than 2 returns the shared names; scope 0 does not merge the two stores.
         * A thread that has no topics has no names.
         */
        public String[] getTopicNames(int scope) {
            if (scope == 2) {
                HashMap<String, Object> topics = threadTopics.get();
                return topics != null ? topics.keySet().toArray(new String[0]) : new String[0];
            }
            synchronized (sharedTopics) {
                return sharedTopics.keySet().toArray(new String[0]);
            }
        }

        /**
         * Scope 2 clears only the map of the calling thread. Maps held by other threads stay until
         * those threads clear them.
         */
        public void clear(int scope) {
            if (scope == 1 || scope == 0) {
                synchronized (sharedTopics) {
                    sharedTopics.clear();
                }
            }
            if (scope == 2 || scope == 0) {
                HashMap<String, Object> topics = threadTopics.get();
                if (topics != null) {
                    topics.clear();
                }
                threadTopics.set(null);
            }
        }
    }

    //==========
    //SimpleRequestEncoder Implementation
    //==========
    private class SimpleRequestEncoder implements RequestEncoder {
        /**
         * encode returns the same array on every call. Because isSessionDependent returns false,
         * request's redirect path never calls redirect on this encoder.
         */
        private byte[] bytes;

        public SimpleRequestEncoder(JobContainable jobContainer,
                byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] encode() {
            return bytes;
        }

        public boolean isSessionDependent() {
            return false;
        }

        public void redirect(JobContainable jobContainer) {
        }
    }

    //==========
    //Status Implementation
    //==========
    class Status {
        /**
         * Starts in ESTABLISHING. Reads and writes are atomic without the monitor, but code that
         * must wake waiters takes the monitor and calls notifyAll itself.
         */
        private AtomicReference<String> value = new AtomicReference<String>(ST_ESTABLISHING);

        public String get() {
            return value.get();
        }

        public void set(String status) {
            value.set(status);

            return;
        }

        /**
         * Changes the value only while it is still from, without the monitor.
         */
        public boolean change(String from, String to) {
            return value.compareAndSet(from, to);
        }
    }

    //=====
    //Gets & Sets
    //=====
    public SessionContainable getOwner() {
        return owner;
    }

    public SessionChannel getChannel() {
        return channel;
    }

    public DataController getDataController() {
        return dataController;
    }

    public String getStatus() {
        return status.get();
    }

    public Date getWhenConnected() {
        return whenConnected;
    }

    public String getObjectParserType() {
        return objectParserType;
    }

    public void setObjectParserType(String objectParserType) {
        this.objectParserType = objectParserType;
    }

    public boolean isServiceLink() {
        return isServiceLink;
    }

    public boolean isAdministrator() {
        return isAdministrator;
    }

    public String getFamily() {
        return family;
    }

    public String getApplication() {
        return application;
    }

    public boolean getTrace() {
        return trace;
    }

    /**
     * trace stays false while the file is being opened, so trace() writes nothing until the file
     * is ready. The name is owner name + ".trace." + sessionId + ".log", for example
     * "srv.trace.42.log", resolved through LaunchDirectory and truncated to zero length. An open
     * failure is printed and trace stays off; no IOException reaches the caller.
     */
    public void setTrace(boolean trace)
            throws IOException {
        if (trace == this.trace)
            return;

        if (trace) {
            this.trace = false;

            String fileName = getOwner().getName() + ".trace." +
                    sessionId + ".log";

            try {
                traceFile = new RandomAccessFile(new File(LaunchDirectory.
                        getFileName(fileName)), "rw");
                traceFile.setLength(0);
            } catch (IOException e) {
                System.out.println(e.getMessage());
                return;
            }

            this.trace = true;
        } else {
            try {
                traceFile.close();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
            traceFile = null;
            this.trace = false;
        }
    }

    /**
     * Does nothing unless tracing is on. std also echoes the text to standard output. The file
     * gets text.getBytes() in the platform default charset, and write failures are printed, not
     * thrown.
     */
    public void trace(String text, boolean std) {
        if (!trace)
            return;

        if (std)
            System.out.println(text);

        if (traceFile != null) {
            try {
                traceFile.write(text.getBytes());
            } catch (Throwable ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    //=====
    //Session Lifetime
    //=====
    public boolean isSignIn() {
        // Signed in means user is non-null and non-empty.
        if (user != null && user.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean
            signIn(HashMap<String, Object> params, HashMap<String, Object> result,
                    VariantHolder<String> message) {
        // Takes the user name from params under "user" and clears both role flags. It does not
        // read or fill result or message and returns true in every case.
        user = (String) params.get("user");

        isServiceLink = false;
        isAdministrator = false;

        return true;
    }

    public boolean signOut(HashMap<String, Object> params,
                           VariantHolder<String> message) {
        // Resets user to the empty string, so isSignIn turns false. close calls this only when
        // isSignIn is true.
        user = "";

        isAdministrator = false;
        isServiceLink = false;

        return true;
    }

    public boolean
            bindUser(HashMap<String, Object> params, HashMap<String, Object> result,
                     VariantHolder<String> message) {
        // Behaves like signIn: stores params "user", clears both flags and returns true.
        user = (String) params.get("user");

        isServiceLink = false;
        isAdministrator = false;

        return true;
    }

    public boolean unbindUser(HashMap<String, Object> params,
                              VariantHolder<String> message) {
        // Behaves like signOut.
        user = "";

        isAdministrator = false;
        isServiceLink = false;

        return true;
    }

    //=====
    //Context
    //=====
    public Context getContext() {
        return context;
    }

    //=====
    //Sending and Receiving Frames
    //=====
    protected int getNextFrameId() {
        // Post-increment under the lock gives each caller a distinct id: 0, 1, 2, and so on.
        synchronized (frameIdLock) {
            return nextFrameId++;
        }
    }

    //=====
    //Exception Management
    //=====
    public Throwable popOrphanExceptions() {
        // Queued exceptions come out oldest first; the method returns null when none are queued.
        synchronized (orphanExceptions) {
            if (orphanExceptions.size() > 0) {
                return orphanExceptions.remove(0);
            } else {
                return null;
            }
        }
    }

    public void registerOrphanException(Throwable exception) {
        // Listeners receive each exception from an array snapshot, so a listener may remove
        // itself. Errors thrown by a listener are swallowed. Without listeners, the queue is
        // capped at 100: at 100 entries the oldest is dropped before the new one is added.
        if (orphanListeners.size() != 0) {
            OrphanExceptionListener[] listeners =
                    orphanListeners.toArray(new OrphanExceptionListener[0]);
            for (int i = 0; i < listeners.length; i++) {
                try {
                    listeners[i].processOrphanException(exception);
                } catch (Throwable t) {
                }
            }
        } else {
            synchronized (orphanExceptions) {
                if (orphanExceptions.size() >= 100) {
                    orphanExceptions.remove(0);
                }
                orphanExceptions.add(exception);
            }
        }
    }

    //=====
    //Transfers
    //=====
    public void checkReady()
            throws InterruptedException {
        // Fast path without the monitor. The loop then waits until the status is anything other
        // than ESTABLISHING, which also covers spurious wakeups. It is woken by selfReady, a READY
        // frame, the REQUEST path, the unbind methods and close.
        if (!status.get().equals(ST_ESTABLISHING))
            return;

        synchronized (status) {
            while (status.get().equals(ST_ESTABLISHING)) {
                status.wait();
            }
        }

        return;
    }

    protected void send(MessageFrame mf, SessionHook sessionHook) {
        // The local copy keeps a sender that is set to null concurrently from causing a
        // NullPointerException between the check and the call.
        SessionSendable s = sender;
        if (s == null)
            return;

        // The hook is stored before sendFrame so that a reply arriving at once still finds it.
        if (receiver != null && sessionHook != null)
            hooks.put(mf.id, sessionHook);

        s.sendFrame(this, mf);

        lastHeartBeatAt = new Date();

        // NOP frames count only as heartbeats.
        if (!mf.type.equals(MessageFrame.TYPE_NOP)) {
            ++frameSentCount;
            lastFrameSentAt = lastHeartBeatAt;
        }

        if (getTrace()) {
            String line = System.getProperty("line.separator");

            trace("Frame sent at " + new Date() + line, false);
            trace("Frame sent at " + new Date() + line, false);
            trace("ID: " + Integer.toString(mf.id) + line, false);
            trace("Type: " + mf.type + line, false);
            trace("Protocol: " + mf.protocol + line, false);
            trace("Data Length: " + (mf.data == null ? 0 : mf.data.length) +
                    line, false);
            trace("Data: " + line, false);
            if (mf.data != null) {
                trace(StringUtilities.encodeHexString(mf.data) + line, false);
            }
        }
    }

    /**
     * Skips checkReady because a READY frame is what lets the peer leave ESTABLISHING. It
     * registers no hook and returns the frame id.
     */
    public int ready(byte[] data) {
        MessageFrame mf = new MessageFrame(getNextFrameId(),
                MessageFrame.TYPE_READY, MessageFrame.PROTOCOL_RAW, data);

        send(mf, null);

        return mf.id;
    }

    /**
     * Waits for readiness first. If interrupted it returns 0 without sending anything.
     */
    public int synchronize(byte[] data) {
        try {
            checkReady();
        } catch (InterruptedException ex) {
            return 0;
        }

        MessageFrame mf = new MessageFrame(getNextFrameId(),
                MessageFrame.TYPE_SYN, MessageFrame.PROTOCOL_RAW,
                data);

        send(mf, null);

        return mf.id;
    }

    /**
     * Sends an EXCHANGE frame and blocks for the matching reply.
     */
    public byte[] exchange(byte[] data)
            throws InterruptedException, RemoteException {
        checkReady();

        MessageFrame mf = new MessageFrame(getNextFrameId(),
                MessageFrame.TYPE_EXCHANGE, MessageFrame.PROTOCOL_RAW, data);

        SynchroSessionHook hook = new SynchroSessionHook(mf);

        // Holding the hook's monitor from before send until wait releases it means frameReceived,
        // which must take the same monitor to notify, cannot deliver the reply before this thread
        // is waiting.
        synchronized (hook) {
            send(mf, hook);

            if (receiver != null) {
                try {
                    // The wait ends when the hook reports a reply or close moves the status to
                    // CLOSING or CLOSED. close notifies every pending hook so this loop rechecks.
                    while (!status.get().equals(ST_CLOSING) &&
                            !status.get().equals(ST_CLOSED) &&
                            !hook.getReturned())
                        hook.wait();
                } catch (InterruptedException ex) {
                    // On interrupt a CANCEL frame for this id is sent before rethrowing. The
                    // finally block always drops the hook so the table does not keep it.
                    cancel(mf.id);

                    throw ex;
                } finally {
                    hooks.remove(mf.id);
                }
            }
        }

        // A missing reply, such as after close or when no receiver exists, becomes a communication
        // error. An ERROR frame's data becomes the exception message; any other reply returns its
        // data.
        if (hook.frameReply == null) {
            throw new RemoteException(messages.getString("MSG_COMMUNICATON_ERROR"));
        } else if (hook.frameReply.type.equals(MessageFrame.TYPE_ERROR)) {
            throw new RemoteException(new String(hook.frameReply.data));
        } else {
            return hook.frameReply.data;
        }
    }

    /**
     * Serializes the command string "fetch_env" with the session's parser type, exchanges it, and
     * reads one map back from the reply. RemoteException and InterruptedException pass through
     * unchanged; any other failure is wrapped in a RemoteException with its cause.
     */
    public HashMap<String, Object> fetchPeerEnvironment()
            throws InterruptedException, RemoteException {
        try {
            ObjectSerializer serializer = ObjectParserFactory.
                    getSerializer(getObjectParserType());

            serializer.open();
            serializer.writeObject("fetch_env");
            byte[] data = serializer.export();
            serializer.close();

            byte[] result = exchange(data);

            ObjectDeserializer deserializer = ObjectParserFactory.
                    getDeserializer(getObjectParserType());

            deserializer.prepare(result);
            @SuppressWarnings("unchecked")
            HashMap<String, Object> peerEnv = (HashMap<String, Object>) deserializer.
                    readObject();
            deserializer.close();

            return peerEnv;
        } catch (Throwable t) {
            if (t instanceof RemoteException)
                throw (RemoteException) t;
            if (t instanceof InterruptedException)
                throw (InterruptedException) t;
            throw new RemoteException(t.getMessage(), t);
        }
    }

    /**
     * Sends "recover_env" followed by the map in one exchange and discards the reply. Errors are
     * mapped as in fetchPeerEnvironment.
     */
    public void recoverPeerEnvironment(HashMap<String, Object> peerEnv)
            throws InterruptedException, RemoteException {
        try {
            ObjectSerializer serializer = ObjectParserFactory.
                    getSerializer(getObjectParserType());

            serializer.open();
            serializer.writeObject("recover_env");
            serializer.writeObject(peerEnv);
            byte[] data = serializer.export();
            serializer.close();

            exchange(data);
        } catch (Throwable t) {
            if (t instanceof RemoteException)
                throw (RemoteException) t;
            if (t instanceof InterruptedException)
                throw (InterruptedException) t;
            throw new RemoteException(t.getMessage(), t);
        }
    }

    /**
     * Sends an empty NOP frame without waiting for readiness. Both ends count it only as a
     * heartbeat.
     */
    public int nop() {
        MessageFrame mf = new MessageFrame(getNextFrameId(),
                MessageFrame.TYPE_NOP, MessageFrame.PROTOCOL_RAW, new byte[0]);

        send(mf, null);

        return mf.id;
    }

    /**
     * Blocking request: waits the same way as exchange and then acts on the reply type.
     */
    public byte[] request(String protocol, RequestEncoder encoder,
                          ResultDecoder decoder)
            throws InterruptedException, RemoteException {
        checkReady();

        MessageFrame requestFrame = new MessageFrame(getNextFrameId(),
                MessageFrame.TYPE_REQUEST, protocol, encoder.encode());

        SynchroSessionHook hook = new SynchroSessionHook(requestFrame);

        synchronized (hook) {
            send(requestFrame, hook);

            if (receiver != null) {
                try {
                    while (!status.get().equals(ST_CLOSING) &&
                            !status.get().equals(ST_CLOSED) &&
                            !hook.getReturned())
                        hook.wait();
                } catch (InterruptedException ex) {
                    cancel(requestFrame.id);

                    throw ex;
                } finally {
                    hooks.remove(requestFrame.id);
                }
            }
        }

        JobContainable link = null;
        String linkKey = null;

        if (hook.frameReply == null) {
            throw new RemoteException(messages.getString("MSG_COMMUNICATON_ERROR"));
        } else if (hook.frameReply.type.equals(MessageFrame.TYPE_ERROR)) {
            throw new RemoteException(new String(hook.frameReply.data));
        } else if (hook.frameReply.type.equals(MessageFrame.TYPE_REDIRECT)) {
            // The peer redirects the request to another host
            CoworkToken token = new CoworkToken();
            token.unmarshal(hook.frameReply.data);
            // ACTION_SUBMIT is what the token carries when it is replayed on the redirect link.
            token.action = CoworkToken.ACTION_SUBMIT;

            // Links are pooled by the text host + ":" + port; host "hostA" and port 7000 give
            // "hostA:7000".
            linkKey = token.destinationHost + ":" + token.destinationPort;

            try {

                Properties config = new Properties();
                config.put("host", token.destinationHost);
                config.put("port", Integer.valueOf(token.destinationPort).toString());

                // Borrows a link from the owner's pool; isolate then sets its reference count to 1
                // under linkKey.
                link = getOwner().popLink(linkKey, config);

                link.isolate(linkKey);

                boolean success = false;
                try {
                    if (encoder.isSessionDependent())
                        encoder.redirect(link);
                    // The replayed token goes out as a blocking PROTOCOL_COWORK request on the
                    // link. Streams the decoder registers on the link add references that keep it
                    // isolated after this call.
                    byte[] result = link.request(MessageFrame.PROTOCOL_COWORK,
                            token.marshal());

                    if (decoder != null) {
                        link.setObjectParserType(getObjectParserType());
                        decoder.decode(result, link);
                    }

                    success = true;

                    return result;
                } finally {
                    // Success drops this call's reference; the link goes back to the pool only
                    // when no stream still holds one. Failure recalls it at once. Any exception is
                    // rethrown as a RemoteException carrying only its message.
                    if (success)
                        link.removeRef();
                    else
                        link.recall();
                }
            } catch (Exception e) {
                throw new RemoteException(e.getMessage());
            }
        } else {
            // A plain RESPOND reply is decoded against this session, when a decoder is given, and
            // its data returned.
            if (decoder != null)
                decoder.decode(hook.frameReply.data, this);
            return hook.frameReply.data;
        }

    }

    /**
     * Sends fixed bytes with no result decoder.
     */
    public byte[] request(String protocol, byte[] data)
            throws InterruptedException, RemoteException {
        return request(protocol, new SimpleRequestEncoder(this, data),
                (ResultDecoder) null);
    }

    /**
     * Non-blocking request: returns the frame id at once, and the hook popped from the owner's
     * pool later runs the callback from frameReceived. It returns 0 without sending when
     * interrupted or when the pool cannot supply a hook.
     */
    public int request(String protocol, RequestEncoder encoder,
                       final SessionHookable hook) {
        try {
            checkReady();
        } catch (InterruptedException ex) {
            return 0;
        }

        MessageFrame requestFrame = new MessageFrame(getNextFrameId(),
                MessageFrame.TYPE_REQUEST, protocol, encoder.encode());

        AsynchroSessionHook asynchroHook = null;
        try {
            asynchroHook = hookPool.pop();
        } catch (Throwable t) {
            return 0;
        }
        asynchroHook.prepare(this, hook, requestFrame);

        send(requestFrame, asynchroHook);

        return requestFrame.id;
    }

    public int request(String protocol, byte[] data, final SessionHookable hook) {
        return request(protocol,
                new SimpleRequestEncoder(this, data), hook);
    }

    /**
     * One-way frame with no reply hook. It returns 0 without sending if interrupted while waiting
     * for readiness.
     */
    public int post(String protocol, byte[] data) {
        try {
            checkReady();
        } catch (InterruptedException ex) {
            return 0;
        }

        MessageFrame mf = new MessageFrame(getNextFrameId(),
                MessageFrame.TYPE_POST, protocol, data);

        send(mf, null);

        return mf.id;
    }

    /**
     * The target id travels as decimal text, so id 17 becomes the bytes "17"; the peer parses it
     * in its CANCEL branch and kills the handler serving that id. No readiness wait.
     */
    public void cancel(int id) {
        MessageFrame mf = new MessageFrame(getNextFrameId(),
                MessageFrame.TYPE_CANCEL, MessageFrame.PROTOCOL_RAW,
                String.valueOf(id).getBytes());

        send(mf, null);
    }

    /**
     * A negative key allocates the next counter value; an explicit key raises the counter so later
     * allocated keys do not collide with it. Example: counter 3, register key 10, then key -1
     * gives 11. Reusing a key replaces its entry and closes the stream it held, if another; the
     * entry keeps the isolated reference it took.
     */
    public int registerLocalInputStream(int key, InputStream in) {
        Object[] previous;

        synchronized (localInputStreams) {
            if (key < 0)
                key = ++localStreamCounter;
            else
                localStreamCounter = Math.max(key, localStreamCounter);

            previous = localInputStreams.put(key, new Object[] {
                    in, new Date()
            });
        }

        // The replaced stream is closed outside the lock, unless the same stream object is
        // registered again.
        if (previous != null && previous[0] != in)
            try {
                ((InputStream) previous[0]).close();
            } catch (IOException e) {
            }

        // Only a new key adds a reference, which matches the single removeRef in
        // deregisterLocalInputStream.
        if (isIsolated() && previous == null)
            addRef();

        return key;
    }

    /**
     * Returns the stream without closing it; the caller then owns it. An unknown key returns null
     * and leaves the reference count unchanged.
     */
    public InputStream deregisterLocalInputStream(int key) {
        Object[] entry = null;

        synchronized (localInputStreams) {
            entry = localInputStreams.remove(key);
        }

        if (entry == null)
            return null;

        if (isIsolated())
            removeRef();

        return (InputStream) entry[0];
    }

    /**
     * Closes and removes streams last used at or before the deadline; a null time removes all of
     * them.
     * Iterates over a snapshot of keys so that removing entries during the loop is allowed.
     */
    public void clearLocalInputStream(java.util.Date deadline) {
        Object[] ids;

        synchronized (localInputStreams) {
            ids = localInputStreams.keySet().toArray(new Integer[0]);
        }

        for (Object id : ids) {
            Object[] entry;

            synchronized (localInputStreams) {
                entry = localInputStreams.get((Integer) id);
            }

            if (entry == null)
                continue;

            Date lastAccess = (Date) entry[1];

            // && binds tighter than ||, so a null deadline matches every entry, while otherwise an
            // entry without a time is kept.
            if (deadline == null || lastAccess != null &&
                    deadline.compareTo(lastAccess) >= 0) {
                // Deregistering first also drops the reference an isolated session took for this
                // stream, before it is closed.
                InputStream is = deregisterLocalInputStream((Integer) id);
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
            }
        }

        return;
    }

    /**
     * Reading a stream refreshes its access time, so clearLocalInputStream treats it as recently
     * used. The date is written outside the lock.
     */
    public InputStream getLocalInputStream(int key) {
        Object[] entry;

        synchronized (localInputStreams) {
            entry = localInputStreams.get(key);
        }

        if (entry == null)
            return null;

        entry[1] = new Date();

        return (InputStream) entry[0];
    }

    /**
     * Set semantics: registering the same stream twice adds the isolation reference only once.
     */
    public void registerRemoteInputStream(RemoteInputStream ris) {
        boolean added=false;
        synchronized (remoteInputStreams) {
            added=remoteInputStreams.add(ris);
        }

        if (added) {
            if (isIsolated())
                addRef();
        }

        return;
    }

    /**
     * The return value tells the caller whether this call was the one that removed the stream, and
     * only then is a reference dropped.
     */
    public boolean deregisterRemoteInputStream(RemoteInputStream ris) {
        boolean removed=false;
        
        synchronized (remoteInputStreams) {
            removed=remoteInputStreams.remove(ris);
        }

        if (removed) {
            if (isIsolated())
                removeRef();
        }

        return removed;
    }

    public void clearRemoteInputStream(java.util.Date deadline) {
        RemoteInputStream[] risArray =
                remoteInputStreams.toArray(new RemoteInputStream[0]);

        for (RemoteInputStream ris : risArray) {
            Date lastAccess = ris.getLastRemoteAccessTime();

            // Same rule as for local streams: a null deadline clears everything; otherwise a stream
            // is cleared when its last remote access is at or before the deadline.
            if (deadline == null || lastAccess != null &&
                    deadline.compareTo(lastAccess) >= 0) {
                // Only the caller that actually removed the stream closes it, so two concurrent
                // clears do not close it twice.
                if (deregisterRemoteInputStream(ris)) {
                    try {
                        ris.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        return;
    }

    /**
     * Creates the frame list and the key lazily, re-checking both under the object monitor. It
     * then stamps the token with this session's id, the frame id and an HMAC key code, and stores
     * the frame with the time it was registered.
     */
    public void registerCowork(CoworkToken token, MessageFrame coworkFrame) {
        if (coworkFrames == null || coworkKey == null) {
            //~~~~~ Synchronized Block ~~~~~//
            synchronized (this) {
                if (coworkFrames == null)
                    coworkFrames = new ArrayList<Object[]>();

                if (coworkKey == null) {
                    Random random = new SecureRandom();
                    byte[] keyBytes = new byte[32];
                    random.nextBytes(keyBytes);
                    coworkKey = new SecretKeySpec(keyBytes, "HmacSHA256");
                }
            }
        }

        token.sourceSessionId = sessionId;
        token.sourceFrameId = coworkFrame.id;
        token.keyCode = computeCoworkKeyCode(token);

        //##### Synchronized Block #####//
        synchronized (coworkFrames) {
            coworkFrames.add(new Object[] {
                    coworkFrame, new Date()
            });
        }

        return;
    }

    /**
     * Recomputes the HMAC and compares it with MessageDigest.isEqual. A missing key, missing list,
     * null key code or mismatch returns null. A match removes and returns the newest stored frame
     * whose id equals the token's source frame id.
     */
    public MessageFrame deregisterCowork(CoworkToken token) {
        MessageFrame frame = null;

        if (coworkKey == null)
            return frame;

        String keyCode = computeCoworkKeyCode(token);

        if (token.keyCode == null || !MessageDigest.isEqual(
                keyCode.getBytes(), token.keyCode.getBytes()))
            return frame;

        if (coworkFrames == null)
            return frame;

        //~~~~~ Synchronized Block ~~~~~//
        synchronized (coworkFrames) {
            for (int i = coworkFrames.size() - 1; i >= 0; --i) {
                if (((MessageFrame) coworkFrames.get(i)[0]).id ==
                        token.sourceFrameId) {
                    frame = (MessageFrame) coworkFrames.remove(i)[0];
                    break;
                }
            }
        }

        return frame;
    }

    /**
     * HMAC-SHA256 over the bytes of the token's gene string, hex-encoded, so 32 MAC bytes give 64
     * characters. coworkKey must already exist. Any crypto failure is rethrown as
     * IllegalStateException.
     */
    private String computeCoworkKeyCode(CoworkToken token) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(coworkKey);
            return StringUtilities.encodeHexString(
                    mac.doFinal(token.getGeneString().getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Entries are appended in time order, so removing from the front until an entry newer than
     * the deadline is found drops all expired ones. A null time drops them all.
     */
    public void clearCowork(Date deadline) {
        if (coworkFrames == null)
            return;

        synchronized (coworkFrames) {
            if (deadline != null) {
                // Example: entries stamped 10:00, 10:05 and 10:10 with a 10:05 deadline lose the
                // first two and keep the third.
                while (coworkFrames.size() > 0 &&
                        ((Date) coworkFrames.get(0)[1]).compareTo(deadline) <= 0)
                    coworkFrames.remove(0);
            } else {
                coworkFrames.clear();
            }
        }

        return;
    }

    /**
     * Runs under the status monitor when a READY frame arrives during ESTABLISHING. Anything it
     * throws is ignored, and the status still becomes IDLE.
     */
    protected void peerReady(MessageFrame requestFrame)
            throws Exception {
        return;
    }

    /**
     * Called for each SYN frame once the session is ready; anything it throws is ignored.
     */
    protected void peerSynchronize(MessageFrame requestFrame)
            throws Exception {
        return;
    }

    /**
     * The default reply reuses the request id with null data, so the peer's exchange call returns
     * null.
     */
    protected MessageFrame peerExchange(MessageFrame requestFrame)
            throws Exception {
        return new MessageFrame(requestFrame.id,
                MessageFrame.TYPE_RESPOND, MessageFrame.PROTOCOL_RAW, null);
    }

    /**
     * Leaves ESTABLISHING locally without receiving a READY frame and wakes any thread blocked in
     * checkReady.
     */
    public void selfReady() {
        synchronized (status) {
            if (status.get().equals(ST_ESTABLISHING))
                status.set(ST_IDLE);
            status.notifyAll();
        }

        return;
    }

    /**
     * Updates the statistics and trace, then dispatches by frame type.
     */
    protected void frameReceived(MessageFrame mf)
            throws InterruptedException {
        lastHeartBeatAt = new Date();
        if (!mf.type.equals(MessageFrame.TYPE_NOP)) {
            ++frameReceivedCount;
            lastFrameReceivedAt = lastHeartBeatAt;
        }

        if (trace) {
            String line = System.getProperty("line.separator");

            trace("Frame received at " + new Date() + line, false);
            trace("ID: " + Integer.toString(mf.id) + line, false);
            trace("Type: " + mf.type + line, false);
            trace("Protocol: " + mf.protocol + line, false);
            trace("Data Length: " + (mf.data == null ? 0 : mf.data.length) +
                    line, false);
            trace("Data: " + line, false);
            if (mf.data != null) {
                trace(StringUtilities.encodeHexString(mf.data) + line, false);
            }

        }

        if (mf.type.equals(MessageFrame.TYPE_READY)) {
            synchronized (status) {
                // Only the first READY frame runs peerReady; later ones just notify waiters again.
                if (status.get().equals(ST_ESTABLISHING)) {
                    try {
                        peerReady(mf);
                    } catch (Throwable t) {
                    }
                    status.set(ST_IDLE);
                }
                status.notifyAll();
            }
        } else if (!status.get().equals(ST_ESTABLISHING)) {
            if (mf.type.equals(MessageFrame.TYPE_SYN)) {
                try {
                    peerSynchronize(mf);
                } catch (Throwable t) {
                }
            } else {
                if (mf.type.equals(MessageFrame.TYPE_RESPOND) ||
                        mf.type.equals(MessageFrame.TYPE_ERROR) ||
                        mf.type.equals(MessageFrame.TYPE_REDIRECT)) {
                    SessionHook hook = hooks.get(mf.id);

                    if (hook != null) {
                        // Removing the hook before use means a duplicate reply with the same id
                        // finds nothing.
                        hooks.remove(mf.id);

                        if (hook instanceof AsynchroSessionHook) {
                            AsynchroSessionHook asynchroHook =
                                    (AsynchroSessionHook) hook;

                            // Tracked in asynchroHooks so close can stop it. A launch failure
                            // releases it as forced, so it does not go back to the pool, and the
                            // error is queued as an orphan exception.
                            asynchroHooks.add(asynchroHook);

                            try {
                                asynchroHook.launch(mf);
                            } catch (Throwable t) {
                                hookDone(asynchroHook, true);

                                registerOrphanException(t);
                            }
                        } else if (hook instanceof SynchroSessionHook) {
                            SynchroSessionHook synchroHook =
                                    (SynchroSessionHook) hook;

                            //~~~~~ Synchronized Block ~~~~~//
                            synchronized (synchroHook) {
                                try {
                                    synchroHook.hook(mf);
                                } catch (Throwable t) {
                                }
                                synchroHook.notify();
                            }
                            //##### Synchronized Block #####//
                        }
                    }
                } else if (mf.type.equals(MessageFrame.TYPE_REQUEST) ||
                        mf.type.equals(MessageFrame.TYPE_POST)) {
                    // The processor is chosen by the frame's protocol name. If no handler can be
                    // taken from the pool, the error is orphaned and the frame is dropped without
                    // a reply.
                    SessionHandleable processor = ProcessorFactory.
                            getProcessor(mf.protocol);

                    SessionHandler handler = null;
                    try {
                        handler = handlerPool.pop();
                    } catch (Throwable t) {
                        registerOrphanException(t);
                        return;
                    }

                    synchronized (status) {
                        if (status.get().equals(ST_IDLE))
                            status.set(ST_RUNNING);
                        status.notifyAll();
                    }

                    // The handler is added before launch so that handlerDone can find and remove
                    // it. A launch failure builds an ERROR reply with the formatted exception,
                    // which handlerDone sends back without pooling the handler.
                    handlers.add(handler);
                    try {
                        handler.launch(this, processor, mf);
                    } catch (Throwable t) {
                        handler.setFrameReply(new MessageFrame(
                                handler.getFrameRequest().id,
                                MessageFrame.TYPE_ERROR,
                                MessageFrame.PROTOCOL_RAW,
                                ExceptionFormat.format(t).getBytes()));

                        handlerDone(handler, true);
                    }
                } else if (mf.type.equals(MessageFrame.TYPE_CANCEL)) {
                    try {
                        // Malformed ids and any other failure here are ignored. Only the first
                        // handler whose request id matches is killed.
                        int targetId = Integer.parseInt(new String(mf.data));

                        SessionHandler target = null;

                        synchronized (handlers) {
                            for (int i = 0; i < handlers.size(); ++i) {
                                SessionHandler handler =
                                        handlers.elementAt(i);

                                if (handler.getFrameRequest().id == targetId) {
                                    target = handler;
                                    break;
                                }
                            }
                        }

                        if (target != null)
                            target.kill(true);
                    } catch (Throwable t) {
                    }
                } else if (mf.type.equals(MessageFrame.TYPE_EXCEPTION)) {
                    // A peer-reported exception arrives as text and is queued as an orphan
                    // exception.
                    Exception e = new Exception(new String(mf.data));

                    registerOrphanException(e);
                } else if (mf.type.equals(MessageFrame.TYPE_EXCHANGE)) {
                    // The peer's EXCHANGE is answered by peerExchange, or by an ERROR frame with
                    // the same id if it throws.
                    try {
                        MessageFrame reply = peerExchange(mf);
                        send(reply, null);
                    } catch (Throwable t) {
                        send(new MessageFrame(mf.id, MessageFrame.TYPE_ERROR,
                                MessageFrame.PROTOCOL_RAW,
                                ExceptionFormat.format(t).getBytes()), null);
                    }
                } else if (mf.type.equals(MessageFrame.TYPE_NOP)) {
                }
            }
        }

        return;
    }

    /**
     * Runs a task on a pooled clerk. A pool failure or launch failure is queued as an orphan
     * exception, and a clerk that failed to launch is released as forced.
     */
    public void launchClerk(Runnable task) {
        SessionClerk clerk = null;
        try {
            clerk = clerkPool.pop();
        } catch (Throwable t) {
            registerOrphanException(t);
            return;
        }

        clerks.add(clerk);

        try {
            clerk.launch(this, task);
        } catch (Throwable t) {
            clerkDone(clerk, true);

            registerOrphanException(t);
        }

        return;
    }

    //=====
    //Closure
    //=====
    public SessionSendable getSender() {
        return sender;
    }

    public SessionReceivable getReceiver() {
        return receiver;
    }

    /**
     * Detaches from the sender, then force-closes the session unless it is already closing or
     * closed, and wakes waiters either way.
     */
    void unbindFromSender() {
        if (sender != null)
            sender.unbindSession(this);

        synchronized (status) {
            if (!status.get().equals(ST_CLOSING) &&
                    !status.get().equals(ST_CLOSED))
                close(true);
            status.notifyAll();
        }

        return;
    }

    void unbindFromReceiver() {
        if (receiver != null)
            receiver.unbindSession(this);
        synchronized (status) {
            if (!status.get().equals(ST_CLOSING) &&
                    !status.get().equals(ST_CLOSED))
                close(true);
            status.notifyAll();
        }

        return;
    }

    /**
     * The whole cleanup runs under the status monitor while the status is not CLOSED. Each step
     * swallows its own errors so the later steps still run. It ends by setting CLOSED, telling the
     * owner, and waking all waiters.
     */
    public void close(boolean forced) {
        synchronized (status) {
            if (!status.get().equals(ST_CLOSED)) {
                status.set(ST_CLOSING);

                try {
                    if (isSignIn())
                        signOut(new HashMap<String, Object>(),
                                new VariantHolder<String>());
                } catch (Throwable t) {
                }

                try {
                    Vector<?> vecs = (Vector<?>) handlers.clone();
                    for (int i = 0; i < vecs.size(); ++i) {
                        SessionHandler handler = (SessionHandler) vecs.
                                elementAt(i);

                        // The current thread is skipped, so a handler or hook that closes its own
                        // session does not kill itself partway through the call.
                        if (handler.getThread() != Thread.currentThread()) {
                            // forced uses kill; otherwise close is used. The same choice applies
                            // to async hooks below.
                            if (forced)
                                handler.kill(true);
                            else
                                handler.close(true);
                        }
                    }
                } catch (Throwable t) {
                }

                try {
                    Vector<?> vecs = (Vector<?>) asynchroHooks.clone();
                    for (int i = 0; i < vecs.size(); ++i) {
                        AsynchroSessionHook hook = (AsynchroSessionHook)
                                vecs.elementAt(i);

                        if (hook.getThread() != Thread.currentThread()) {
                            if (forced)
                                hook.kill(true);
                            else
                                hook.close(true);
                        }
                    }
                } catch (Throwable t) {
                }

                synchronized (localInputStreams) {
                    clearLocalInputStream(null);
                }

                synchronized (remoteInputStreams) {
                    clearRemoteInputStream(null);
                }

                try {
                    // Waiters in exchange and request remove their own entries in finally, so the
                    // table is cloned before iterating. Each notify lets a waiter see CLOSING and
                    // end with a communication error.
                    Hashtable<?, ?> ht = (Hashtable<?, ?>) hooks.clone();
                    Collection<?> hs = ht.values();
                    Iterator<?> it = hs.iterator();
                    while (it.hasNext()) {
                        SessionHook hook = (SessionHook) it.next();
                        synchronized (hook) {
                            hook.notify();
                        }
                    }
                } catch (Throwable t) {
                }

                {
                    SessionChannel c = channel;
                    try {
                        if (c != null) {
                            c.closeChannel();
                            c = null;
                        }
                    } catch (Throwable t) {
                    }
                }
                {
                    SessionReceivable r = receiver;
                    try {
                        if (r != null) {
                            r.unbindSession(this);
                            r = null;
                        }
                    } catch (Throwable t) {
                    }
                }
                {
                    SessionSendable s = sender;
                    try {
                        if (s != null) {
                            s.unbindSession(this);
                            s = null;
                        }
                    } catch (Throwable t) {
                    }
                }

                try {
                    if (context != null) {
                        // Clears only the topics of the thread running close; shared topics and
                        // other threads' maps are left as they are.
                        context.clear(2);
                    }
                } catch (Throwable t) {
                }

                status.set(ST_CLOSED);

                // The owner is told while this thread still holds the status monitor.
                owner.sessionClosed(this);
            }

            status.notifyAll();
        }

        return;
    }

    /**
     * Resets the counter after removing all local streams, so new automatic keys start again at 1.
     */
    public void clear() {
        clearLocalInputStream(null);
        localStreamCounter = 0;
        clearRemoteInputStream(null);

        return;
    }

    //=====
    //Lifetime
    //=====
    public void handlerDone(Object handler, boolean forced) {
        try {
            boolean removed = handlers.remove(handler);

            // Goes back to IDLE only when no handler is still running. No thread waits on this
            // change, so it is made without the status monitor: close holds that monitor while it
            // kills handlers, and the engine calls this while holding its handler's lock.
            if (handlers.size() == 0)
                status.change(ST_RUNNING, ST_IDLE);

            // The reply is sent, and the handler cleared and pooled, only by the call that removed
            // it from the list. A forced release sends the reply but skips pooling.
            if (removed) {
                SessionHandler h = (SessionHandler) handler;
                MessageFrame sendback = h.getFrameReply();
                if (sendback != null)
                    send(sendback, null);
                if (handlerPool != null && !forced) {
                    h.clear();
                    handlerPool.push(h);
                }
            }
        } catch (Throwable t) {
        }

        return;
    }

    /**
     * Only a hook this call removed from asynchroHooks, released without force, is cleared and
     * returned to the pool.
     */
    public void hookDone(Object hook, boolean forced) {
        try {
            boolean removed = asynchroHooks.remove(hook);
            if (removed && hookPool != null && !forced) {
                AsynchroSessionHook h = (AsynchroSessionHook) hook;
                h.clear();
                hookPool.push(h);
            }
        } catch (Throwable t) {
        }

        return;
    }

    /**
     * Same rule as hookDone, for clerks.
     */
    public void clerkDone(Object clerk, boolean forced) {
        try {
            boolean removed = clerks.remove(clerk);

            if (removed && clerkPool != null && !forced) {
                SessionClerk c = (SessionClerk) clerk;
                c.clear();
                clerkPool.push(c);
            }
        } catch (Throwable t) {
        }

        return;
    }

    public int getHandlerCount() {
        return handlers.size();
    }

    public int getHookCount() {
        // Counts hooks still awaiting a reply, not async hooks already running their callback.
        return hooks.size();
    }

    public int getFrameReceivedCount() {
        return frameReceivedCount;
    }

    public Date getLastFrameReceivedAt() {
        return lastFrameReceivedAt;
    }

    public int getFrameSentCount() {
        return frameSentCount;
    }

    public Date getLastFrameSentAt() {
        return lastFrameSentAt;
    }

    public Date getLastHeartBeatAt() {
        return lastHeartBeatAt;
    }

    //=====
    //Orphan Exception Listeners
    //=====
    public void addOrphanExceptionListener(OrphanExceptionListener listener) {
        orphanListeners.add(listener);

        return;
    }

    public void removeOrphanExceptionListener(OrphanExceptionListener listener) {
        orphanListeners.remove(listener);

        return;
    }

    //=====
    //Isolation
    //=====
    public synchronized void isolate(String key) {
        // Re-isolating first recalls the session, which pushes it back to the owner under the old
        // key; it then takes the new key with a count of 1.
        if (isolated)
            recall();

        isolationKey = key;
        isolated = true;
        refCount = 1;
    }

    /**
     * Returns the session to the owner's link pool under the key it was isolated with. Does
     * nothing when not isolated.
     */
    public synchronized void recall() {
        if (!isolated)
            return;

        String key = isolationKey;

        isolated = false;
        isolationKey = null;
        refCount = 0;

        getOwner().pushLink(key, this);
    }

    public synchronized boolean isIsolated() {
        return isolated;
    }

    /**
     * Returns the new count, or 0 without counting when the session is not isolated.
     */
    public synchronized int addRef() {
        if (isolated)
            return ++refCount;
        else
            return 0;
    }

    /**
     * Example: isolate (1), register a stream (2), request succeeds and calls removeRef (1),
     * deregister the stream (0), which recalls the link. It returns 0 after the recall.
     */
    public synchronized int removeRef() {
        if (isolated) {
            --refCount;
            if (refCount == 0) {
                recall();
            }

            return refCount;
        } else {
            return 0;
        }
    }

    public synchronized int getRef() {
        return refCount;
    }

    //=====
    //Mis
    //=====
    @Override
    public int hashCode() {
        // Stays the same for the session's lifetime, consistent with the identity equality
        // inherited from Object.
        return hashSeed;
    }
}
