/*
 * Runs a network service whose transport comes from subclasses through accept, closeChannel,
 * createSessionChannel, createSender and createReceiver. The constructor reads the "<name>.svc"
 * parameters and a license file, builds the sender and receiver arrays and the handler, hook and
 * clerk pools, and then starts two threads. The listener queues accepted channels in the shared
 * channels vector, and the dispatcher turns each one into a ServerSession bound to the
 * least-loaded sender and receiver. Timers re-check the license, expire silent or idle sessions,
 * and interrupt threads that are past their transient-zone deadline. The status field gates every
 * thread, and close() sets it to STOPPED and tears everything down.
 */
package com.jalratro.econnect.server;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.ConsumerFactory;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordFormatTable;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.AsynchroSessionHook;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.session.SessionChannel;
import com.jalratro.econnect.session.SessionClerk;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.session.SessionHandler;
import com.jalratro.econnect.session.SessionReceivable;
import com.jalratro.econnect.session.SessionSendable;
import com.jalratro.econnect.util.ApplicationGlobal;
import com.jalratro.econnect.util.BusinessHall;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.LaunchPath;
import com.jalratro.econnect.util.MachineInformation;
import com.jalratro.econnect.util.ObjectFactory;
import com.jalratro.econnect.util.ObjectParserFactory;
import com.jalratro.econnect.util.ObjectSerializer;
import com.jalratro.econnect.util.PestDetector;
import com.jalratro.econnect.util.Pool;
import com.jalratro.econnect.util.PooledObjectCleaner;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

/**
 * The whole startup runs inside this constructor, so the abstract factory methods are called
 * before any subclass field initializers run; overrides must not rely on subclass instance fields
 * set in declarations.
 */
public abstract class Service implements SessionContainable,
		ServiceControllable {
	
	/**
	 * These property names and message patterns are held only as ciphertext and are decrypted
	 * once, when the class loads, by the static block below.
	 */
	private static String licenseFileKey;
	private static String licenseCodeKey;
	private static String licenseSignatureKey;
	private static String licenseExpiryKey;
	private static String maxUsersKey;
	private static String maxMachinesKey;
	private static String machineGeneKey;
	private static String machineGeneCheckKey;
	private static String checkMethodKey;
	private static String pestCheckKey;
	private static String cipherFileSuffix;
	private static String licenseExKeyValue;
	private static String pestDetectedMessage;
	private static String noServiceMessage;
	private static String expiredMessage;
	private static String userLimitMessage;
	private static String machineLimitMessage;
	private static String machineMismatchMessage;
	private static String geneMismatchMessage;

	static {
		// A failure here is swallowed and leaves this field and every later one null. A null
		// licenseCodeKey makes the constructor reject the service as having no license.
		try {
			licenseFileKey = Encrypter.decrypt("370272D86D7DD1D8");
			licenseCodeKey = Encrypter.decrypt("8E6252EEC93D0C65");
			licenseSignatureKey = Encrypter.decrypt("AE9E7887B053B033");
			licenseExpiryKey = Encrypter.decrypt("4E5149BD0441D44AF8F83A528ED1CA1F");
			maxUsersKey = Encrypter.decrypt("1EB883D10399E122");
			maxMachinesKey = Encrypter.decrypt("47F5C50CDDCECC0A");
			machineGeneKey = Encrypter
					.decrypt("EBD098961A324D27E3185A7FA60C5C83");
			machineGeneCheckKey = Encrypter
					.decrypt("94E3BFDF9B1F57CCC7E90A58BFB6490C");
			checkMethodKey = Encrypter.decrypt("3B630FADDA5BF18221BAB9EF839D92CF");
			pestCheckKey = Encrypter.decrypt("F4CB5FA2D463139A9993E4AD25DF2A6A");
			cipherFileSuffix = Encrypter.decrypt("9ACA01818A236CD9");
			licenseExKeyValue = Encrypter.decrypt("F88C1373BB67BE35");
			pestDetectedMessage = Encrypter
					.decrypt("47C500A45EAF0BBF52CBE579A9DA4B88E37B37139A74DF4AA2A28FD12E20640B");
			noServiceMessage = Encrypter
					.decrypt("3821BAF8F016E926BD74B16AADA5F8B7");
			expiredMessage = Encrypter
					.decrypt("C048207490CC824C27DD5284193C5ADBEDE02E763755EE60");
			userLimitMessage = Encrypter
					.decrypt("7730702B36DAC9816F5AFD4591B83CC517F1070388334A88DB0A43172049C3A1E44EAF9D74583609");
			machineLimitMessage = Encrypter
					.decrypt("692E4F821CE3838C5EC34D6AD3D7540562F6EEB246836753ADF4586ECEE1B7B02E998BA5A7B3FBDC");
			machineMismatchMessage = Encrypter
					.decrypt("05F01D6E43D0240E08EF95B8DB2D5A86172E6B41DCBB13EABA6ECE0B91AF16647A052DCAC3709FFCF2992247BC5353C72F313D5789F3B63598FBBB1DD8306FD8");
			geneMismatchMessage = Encrypter
					.decrypt("A7BB1FB219C61AE45C04E39C021C7421C73641C6933C0487F919B3E94ED0450C07842436823E9DFF30BDFD9EB2D2B0E8");
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Filled by the constructor from the license file and re-read on every guard-timer run, so its
	 * key set is what the signature is computed over.
	 */
	private Properties license = new Properties();
	/**
	 * When non-null, the guard verifies the signature with generateCkcEx using this value;
	 * otherwise it uses generateCkc.
	 */
	private String licenseExKey = null;
	
	/**
	 * The guard timer is always created. The monitor and killer timers stay null unless their
	 * intervals are enabled, and close() checks them for null.
	 */
	private Timer guardTimer;
	private Timer monitorTimer;
	private Timer killerTimer;
	
	private Object sessionIdLock = new Object();
	/**
	 * Guarded by sessionIdLock. It yields ids "1", "2", "3" and so on, in creation order.
	 */
	private int sessionIdCounter = 0;

	public Service(MeetingContainable owner, String name, boolean isDaemon)
			throws Exception {
		// A log file that can't be opened leaves logFile null, and log() then writes to the
		// console only.
		try {
			this.logFile = new RandomAccessFile(LaunchDirectory
					.getFileName(name + ".service.log"), "rw");
			// Seeking to the current length makes every later write append to earlier runs' output
			// instead of overwriting it.
			this.logFile.seek(logFile.length());
		} catch (IOException ex) {
			this.logFile = null;
			System.out.println(ex.getMessage());
		}

		this.owner = owner;
		this.name = name;
		this.isDaemon = isDaemon;

		log(MessageFormat.format(res.getString("MSG_STARTING_SERVICE"), name),
				true);

		this.startTime = new Date();

		String configFileName = name + ".svc";

		log(MessageFormat.format(res
				.getString("MSG_LOADING_SERVICE_CONFIG_FILE"), name,
				configFileName), true);

		// The "<name>.svc" file is mandatory, and construction stops with an exception if it can't
		// be found. A load error, however, is only printed, and construction goes on with whatever
		// was read.
		InputStream in = ResourceLocater.loadStream(configFileName);

		if (in != null) {
			try {
				this.parameters.load(in);
			} catch (Throwable t) {
				System.out.println(t.getMessage());
			}

			try {
				in.close();
			} catch (Throwable t) {
			}
		} else {
			throw new Exception(MessageFormat.format(res
					.getString("MSG_MISSING_CONFIG_FILE"), configFileName));
		}
		
		// The license file is optional at this step. Without it the license stays empty, and the
		// license-code check below then throws.
		String licenseFileName = (licenseFileKey != null) ? parameters.getProperty(licenseFileKey) : null;
		
		if ((licenseFileName != null) && (licenseFileName.length() > 0)) {
			// The file name's suffix alone selects the extended signature scheme, through
			// licenseExKey.
			this.licenseExKey = licenseFileName.endsWith(cipherFileSuffix) ? licenseExKeyValue : null;
			
			in = ResourceLocater.loadStream(licenseFileName);

			if (in != null) {
				// The content is taken as one read of available() bytes.
				byte[] src = new byte[in.available()];
				
				in.read(src);
				
				String c = new String(src);
				
				// Properties text always holds at least one '='. Content without any '=' is
				// treated as ciphertext and decrypted before it is parsed.
				if (c.indexOf('=') < 0)
					c = Encrypter.decrypt(c);
				
				try {
					in.close();
				} catch (Throwable t) {
				}
				
				in = new ByteArrayInputStream(c.getBytes());
				
				try {
					this.license.load(in);
				} catch (Throwable t) {
				}

				try {
					in.close();
				} catch (Throwable t) {
				}
			}
		}
		
		// The code is only checked for presence here. Its signature, expiry and limits are checked
		// later, by the guard timer.
		String licenseCode = (licenseCodeKey != null) ? this.license.getProperty(licenseCodeKey) : null;
		
		if ((licenseCode == null) || (licenseCode.length() == 0)) {
			throw new Exception(MessageFormat.format(res.getString("MSG_LICENSE_IN_SERVICE_NOT_FOUND"), name));
		}

		this.objectParserType = this.parameters.getProperty(PM_OBJECT_PARSER);

		// An empty object_parser value is treated like an absent one, so null is the single "not
		// set" marker passed to sessions.
		if ((this.objectParserType != null)
				&& this.objectParserType.length() == 0)
			this.objectParserType = null;
		
		// Accepts either a single port or a range. For example, "4010-4001" parses to 4010 and
		// 4001, which are then swapped so that the range runs from 4001 to 4010, while "4001"
		// gives 4001 to 4001.
		String s = this.parameters.getProperty(PM_PORT_NO, "4001");

		if ((s == null) || (s.length() == 0))
			throw new Exception(MessageFormat.format(res
					.getString("MSG_MISSING_PARAMETER"), PM_PORT_NO));

		try {
			String[] ss = s.split("-");
			
			if (ss.length == 2) {
				this.fromPortNo = Integer.parseInt(ss[0]);
				this.toPortNo = Integer.parseInt(ss[1]);
			} else {
				this.fromPortNo = Integer.parseInt(s);
				this.toPortNo = this.fromPortNo;
			}
			
			if (this.fromPortNo > this.toPortNo) {
				int i = this.toPortNo;
				
				this.toPortNo = this.fromPortNo;
				this.fromPortNo = i;
			}
		} catch (NumberFormatException e) {
			throw new Exception(MessageFormat.format(res
					.getString("MSG_INVALID_PARAMETER"), s, PM_PORT_NO));
		}

		// With the default of -1, the dispatcher applies no session limit, because it checks
		// maxSessions > 0.
		this.maxSessions = getIntegerParameter(PM_MAX_SESSIONS, -1);

		this.senderBufferSize = getIntegerParameter(PM_SENDER_BUFFER_SIZE,
				SessionSendable.DEFAULT_BUFFER_SIZE);
		
		int i = getIntegerParameter(PM_SENDERS, 1);
		
		// The number of sender threads must be between 1 and 16, inclusive. For example, 0 or 17
		// aborts construction.
		if ((i < 1) || (i > 16))
			throw new Exception(MessageFormat.format(res
					.getString("MSG_INVALID_PARAMETER"), i, PM_SENDERS));
		
		this.senders = new SessionSendable[i];
		
		// The index i is reused as the loop counter after its value has served as the array size.
		for (i = 0; i < senders.length; i++)
			this.senders[i] = createSender(this.senderBufferSize);

		this.receiverBufferSize = getIntegerParameter(PM_RECEIVER_BUFFER_SIZE,
				SessionSendable.DEFAULT_BUFFER_SIZE);

		i = getIntegerParameter(PM_RECEIVERS, 1);
		
		if ((i < 1) || (i > 16))
			throw new Exception(MessageFormat.format(res
					.getString("MSG_INVALID_PARAMETER"), i, PM_RECEIVERS));

		this.receivers = new SessionReceivable[i];
		
		for (i = 0; i < receivers.length; i++)
			this.receivers[i] = createReceiver(this.receiverBufferSize);

		s = this.parameters.getProperty(PM_COMPRESS_ARITHMETIC, "NONE");

		if ((s == null) || (s.length() == 0))
			throw new Exception(MessageFormat.format(res
					.getString("MSG_MISSING_PARAMETER"),
					PM_COMPRESS_ARITHMETIC));

		try {
			// Only the exact, case-sensitive values NONE and ZIP are accepted. The thrown
			// Exception is caught at once and reported as an invalid parameter.
			if (s.equals("NONE") || s.equals("ZIP"))
				this.compressArithmetic = s;
			else
				throw new Exception();
		} catch (Throwable t) {
			throw new Exception(MessageFormat.format(res
					.getString("MSG_INVALID_PARAMETER"), s,
					PM_COMPRESS_ARITHMETIC));
		}

		s = this.parameters.getProperty(PM_ENCRYPT_ARITHMETIC, "NONE");

		if ((s == null) || (s.length() == 0))
			throw new Exception(MessageFormat.format(res
					.getString("MSG_MISSING_PARAMETER"),
					PM_ENCRYPT_ARITHMETIC));

		try {
			// Only NONE and DES are accepted. DES makes the dispatcher generate a per-session key
			// during the handshake.
			if (s.equals("NONE") || s.equals("DES"))
				this.encryptArithmetic = s;
			else
				throw new Exception();
		} catch (Throwable t) {
			throw new Exception(MessageFormat.format(res
					.getString("MSG_INVALID_PARAMETER"), s,
					PM_ENCRYPT_ARITHMETIC));
		}

		int maxHandlers = getIntegerParameter(PM_MAX_HANDLERS, -1);
		int maxQueuingHandlers = getIntegerParameter(PM_MAX_QUEUING_HANDLERS,
				-1);

		int handlerPoolSize = getIntegerParameter(PM_HANDLER_POOL, -1);
		
		if (maxHandlers > 0) {
			// When a handler limit is set, the pool never exceeds it. For example, max_handlers 20
			// with handler_pool 50 gives 20, and with handler_pool -1 it also gives 20; if
			// max_handlers is not positive, handler_pool is used as configured.
			handlerPoolSize = (handlerPoolSize > 0) ? Math.min(maxHandlers,
					handlerPoolSize) : maxHandlers;
		}
				
		int handlerLifePeriod = getIntegerParameter(PM_HANDLER_LIFE_PERIOD, -1);
		
		// The queue and the pool share the same limits, and each pooled handler is bound to this
		// queue when it is created.
		this.handlerQueue = new BusinessHall<>("Handler", maxHandlers, maxQueuingHandlers);
		this.handlerPool = new Pool<>(handlerPoolSize, handlerLifePeriod,
				new ObjectFactory<SessionHandler>() {
					// The threshold fields are read each time a handler is made. Handlers created
					// after the fields are assigned further down carry the configured thresholds,
					// and non-positive thresholds are not applied.
					public SessionHandler getObjectInstance() {
						SessionHandler handler = new SessionHandler(handlerQueue);
						
						if (handlerTimeConsumedLogThreshold > 0)
							handler.setTimeConsumedLogThreshold(handlerTimeConsumedLogThreshold);
						
						if (handlerFrameRequestSizeLogThreshold > 0)
							handler.setFrameRequestSizeLogThreshold(handlerFrameRequestSizeLogThreshold);
						
						if (handlerFrameReplySizeLogThreshold > 0)
							handler.setFrameReplySizeLogThreshold(handlerFrameReplySizeLogThreshold);
						
						return handler;
					}
				}, new PooledObjectCleaner() {
					// A handler dropped by the pool is closed with close(true).
					public void clean(Object obj) {
						((SessionHandler) obj).close(true);
					}
				});

		int maxHooks = getIntegerParameter(PM_MAX_HOOKS, -1);
		int maxQueuingHooks = getIntegerParameter(PM_MAX_QUEUING_HOOKS, -1);

		int hookPoolSize = getIntegerParameter(PM_HOOK_POOL, -1);
		
		if (maxHooks > 0) {
			hookPoolSize = (hookPoolSize > 0) ? Math.min(maxHooks,
					hookPoolSize) : maxHooks;
		}
				
		int hookLifePeriod = getIntegerParameter(PM_HOOK_LIFE_PERIOD, -1);

		this.hookQueue = new BusinessHall<>("Hook", maxHooks, maxQueuingHooks);
		// Hooks are pooled with a null cleaner, unlike handlers and clerks.
		this.hookPool = new Pool<>(hookPoolSize, hookLifePeriod,
				new ObjectFactory<AsynchroSessionHook>() {
					public AsynchroSessionHook getObjectInstance() {
						return new AsynchroSessionHook(hookQueue);
					}
				}, null);

		int maxClerks = getIntegerParameter(PM_MAX_CLERKS, -1);
		int maxQueuingClerks = getIntegerParameter(PM_MAX_QUEUING_CLERKS, -1);

		int clerkPoolSize = getIntegerParameter(PM_CLERK_POOL, -1);
		
		if (maxClerks > 0) {
			clerkPoolSize = (clerkPoolSize > 0) ? Math.min(maxClerks,
					clerkPoolSize) : maxClerks;
		}
				
		int clerkLifePeriod = getIntegerParameter(PM_CLERK_LIFE_PERIOD, -1);

		this.clerkQueue = new BusinessHall<>("Clerk", maxClerks, maxQueuingClerks);
		this.clerkPool = new Pool<>(clerkPoolSize, clerkLifePeriod,
				new ObjectFactory<SessionClerk>() {
					public SessionClerk getObjectInstance() {
						return new SessionClerk(clerkQueue);
					}
				}, new PooledObjectCleaner() {
					public void clean(Object obj) {
						((SessionClerk) obj).close(true);
					}
				});

		// These values default to -1, meaning disabled. The monitor and killer timers below are
		// created only for positive values.
		this.sessionMaxIdlePeriod = getIntegerParameter(PM_SESSION_MAX_IDLE_PERIOD, -1);
		this.sessionAliveCheckingInterval = getIntegerParameter(PM_SESSION_ALIVE_CHECKING_INTERVAL, -1);
		this.transientZoneCheckingInterval = getIntegerParameter(PM_TRANSIENT_ZONE_CHECKING_INTERVAL, -1);
		this.handlerTimeConsumedLogThreshold = getIntegerParameter(PM_HANDLER_TIME_CONSUMED_LOG_THRESHOLD, -1);
		this.handlerFrameRequestSizeLogThreshold = getIntegerParameter(PM_HANDLER_FRAME_REQUEST_SIZE_LOG_THRESHOLD, -1);
		this.handlerFrameReplySizeLogThreshold = getIntegerParameter(PM_HANDLER_FRAME_REPLY_SIZE_LOG_THRESHOLD, -1);
		
		this.gcInterval = getIntegerParameter(PM_GC_INTERVAL, -1);
		
		// A positive garbage-collection interval is raised to at least 600000 ms. For example,
		// 30000 becomes 600000, while 0 or -1 leaves collection off.
		if ((this.gcInterval > 0) && (this.gcInterval < 600000))
			this.gcInterval = 600000;
		
		s = this.parameters.getProperty(PM_TRACE_SESSION_EVENT);
		
		// Only "T" or "t" turns tracing on. Any other value turns it off, and an absent key keeps
		// the default of false.
		if (s != null)
			this.traceSessionEvent = s.equalsIgnoreCase("T");

		s = this.parameters.getProperty(PM_PACKAGE_DEFINE_FILE);
		
		if ((s != null) && (s.length() > 0)) {
			this.formatTable = new RecordFormatTable(s);
			// Field specs of the form "record.field" refer to this table.
			DataModel.setDefault(new DataModel(this.formatTable));
		}
		
		// Link files are named "<service>$<link>.rso" for this service's own links and
		// "~$<link>.rso" for links shared by all services.
		for (String fname : LaunchPath.listFileNames(".rso")) {
			boolean ownLink = (fname.indexOf(getName() + "$") == 0);
			boolean sharedLink = false;
			
			if (!ownLink)
				sharedLink = (fname.indexOf("~$") == 0);
			
			if (ownLink || sharedLink) {
				// The service or "~" prefix, its '$', and the ".rso" suffix are cut away. For
				// example, for the service "svc", "svc$db.rso" becomes "db": the substring runs
				// from 4 to 10 - 4 = 6.
				String linkName = fname.substring((ownLink ? getName() : "~").length() + 1, fname.length() - 4);
				
				// An own link always goes into the table and replaces a shared one, while a shared
				// link is added only when the name is still free. The own file therefore wins,
				// whatever the listing order.
				if (!sharedLink || !linkTable.containsKey(linkName)) {
					Properties linkProps = new Properties();
					
					try {
						in = ResourceLocater.loadStream(fname);
						
						if (in != null) {
							try {
								linkProps.load(in);
								linkTable.put(linkName, linkProps);
							} catch (Throwable t) {
								System.out.println(t.getMessage());
							}
							
							try {
								in.close();
							} catch (Throwable t) {
							}
						}
					} catch (Throwable t) {
						System.out.println(t.getMessage());
					}
				}
			}
		}
		
		this.links = ConsumerFactory.getConsumer(null, name);
		
		// prepare() runs after configuration and links are loaded but before the status is set and
		// the threads start. An exception from it aborts construction with no thread running.
		prepare();
		
		// The status must be RUNNING before the threads start, because both loops end as soon as
		// they see STOPPED.
		setStatus(STATUS_RUNNING);
		
		// The dispatcher consumes the channels vector, and the dispatcher thread object itself
		// serves as the monitor that the listener and close() notify.
		this.dispatcher = new Thread(new Runnable() {
			public void run() {
				while (!status.equals(STATUS_STOPPED)) {
					while (channels.size() == 0) {
						synchronized (dispatcher) {
							try {
								// Checked again under the lock, so a notify between the two is not lost.
								if (channels.size() == 0)
									dispatcher.wait();
							} catch (InterruptedException e) {
								// An interrupt leaves the waiting loop. If the status is not
								// STOPPED, the outer loop simply waits again.
								break;
							}
						}

						if (status.equals(STATUS_STOPPED))
							break;
					}

					while (channels.size() > 0) {
						// Channels are taken first-in, first-out, in the order the listener queued
						// them.
						Object channel = channels.remove(0);
						String sessionId = null;
						ServerSession session = null;

						try {
							// When the limit is reached, the exception below routes the channel to
							// closeChannel, because no session exists yet.
							if ((maxSessions > 0)
									&& (sessions.size() >= maxSessions))
								throw new Exception(MessageFormat.format(res
										.getString("MSG_EXCEEDS_MAX_SESSIONS_LIMIT"),
										maxSessions, name));

							sessionId = fetchSessionId();

							session = new ServerSession(Service.this,
									createSessionChannel(channel), sessionId);

							session.setObjectParserType(objectParserType);

							// Picks the sender with the fewest sessions, keeping the first one on
							// ties. For example, counts [2,1,1] choose index 1, and [3,0,5] choose
							// index 1 and stop at once, because 0 can't be beaten.
							int smallestSenderSessionCount = Integer.MAX_VALUE;
							int senderIndex = -1;
							
							for (int i = 0; i < senders.length; i++) {
								// A dead sender is closed and replaced in place before its count
								// is read, so a session is never bound to a dead thread.
								if (!senders[i].isAlive()) {
									senders[i].close();
									senders[i] = createSender(senderBufferSize);
								}
								
								int sessionCount = senders[i].getSessionCount();
								
								if (sessionCount < smallestSenderSessionCount) {
									senderIndex = i;
									smallestSenderSessionCount = sessionCount;
								}
								
								if (smallestSenderSessionCount == 0)
									break;
							}
							
							if (senderIndex >= 0) {
								senders[senderIndex].bindSession(session);
							}

							// The same least-loaded choice and dead-worker replacement as for the
							// senders.
							int smallestReceiverSessionCount = Integer.MAX_VALUE;
							int receiverIndex = -1;
							
							for (int i = 0; i < receivers.length; i++) {
								if (!receivers[i].isAlive()) {
									receivers[i].close();
									receivers[i] = createReceiver(receiverBufferSize);
								}
								
								int sessionCount = receivers[i].getSessionCount();
								
								if (sessionCount < smallestReceiverSessionCount) {
									receiverIndex = i;
									smallestReceiverSessionCount = sessionCount;
								}
								
								if (smallestReceiverSessionCount == 0)
									break;
							}
							
							if (receiverIndex >= 0) {
								receivers[receiverIndex].bindSession(session);
							}

							// The session is registered before the handshake, and the failure path
							// below removes it again by its id.
							sessions.put(sessionId, session);

							if (handshakeRequired) {
								// The handshake tells the client its session id, the parser type
								// if one is set, and the compression and encryption settings.
								HashMap handshakeObjMap = new HashMap();

								if ((objectParserType != null)
										&& (objectParserType.length() > 0))
									handshakeObjMap.put(
											"object_parser_type",
											objectParserType);

								handshakeObjMap.put(
										"session_id",
										sessionId);

								handshakeObjMap.put(
										"compress_arithmetic",
										compressArithmetic);

								byte[] tk = null;
								String tkHex = "";

								if (encryptArithmetic.equals("DES")) {
									// For DES, a fresh 8-byte random key is made for each session
									// and sent as 16 hexadecimal characters after the name and a
									// ':'.
									SecureRandom sr = new SecureRandom();

									tk = new byte[8];

									sr.nextBytes(tk);

									tkHex = StringUtilities.encodeHexString(tk);
								}

								handshakeObjMap.put(
										"encrypt_arithmetic",
										encryptArithmetic + (tkHex != null ? ":" : "") + tkHex);

								byte[] handshakeObj = null;

								if ((objectParserType != null) && objectParserType.equals(ObjectParserFactory.UNIVERSAL)) { 
									// For the UNIVERSAL parser, the map is written as
									// "{key=value;key=value}" text, in HashMap iteration order,
									// instead of being serialized.
									StringBuffer sb = new StringBuffer();
	
									sb.append('{');

									for (String key : (Set<String>) handshakeObjMap.keySet()) {
										if (sb.length() > 1)
											sb.append(";");

										sb.append(key + "="
												+ ((String) handshakeObjMap.get(key)));
									}

									sb.append('}');

									handshakeObj = sb.toString().getBytes();
								} else {
									// The serializer is opened, written, exported and, in the
									// finally block, always closed, even when writing fails.
									ObjectSerializer s = ObjectParserFactory
											.getSerializer(session
													.getObjectParserType());

									try {
										s.open();
										s.writeObject(handshakeObjMap);

										handshakeObj = s.export();
									} finally {
										s.close();
									}
								}

								// The data controller receives the same compression setting and
								// DES key that were announced in the handshake, so that both ends
								// agree.
								session.getDataController()
										.setCompressArithmetic(compressArithmetic);

								if (encryptArithmetic.equals("DES")) {
									session.getDataController().setEncryptDes(
											encryptArithmetic, tk);
								} else {
									session.getDataController().setEncryptDes(
											"NONE", null);
								}

								// ready() sends the handshake object. Without a handshake,
								// selfReady() is used instead.
								session.ready(handshakeObj);
							} else {
								session.selfReady();
							}

							if (traceSessionEvent)
								log(MessageFormat.format(res
										.getString("MSG_SESSION_STARTED"),
										getName(), sessionId, session
												.getChannel().getProperty(
														"remoteAddress"),
										sessions.size()), true);
							
							if (session.getStatus().equals(Session.ST_CLOSING) ||
									session.getStatus().equals(Session.ST_CLOSED)) {
								// A session that closed during setup is routed through the cleanup
								// below. Because InterruptedException is used for this, nothing is
								// logged.
								throw new java.lang.InterruptedException();
							}
						} catch (Throwable t) {
							if (!(t instanceof java.lang.InterruptedException))
								log(t.getMessage(), true);
							
							// Once a session exists, its own channel is closed and the session is
							// unbound from whichever receiver and sender it reached. Each step is
							// wrapped separately, so that one failure does not skip the rest.
							if (session != null) {
								sessions.remove(sessionId);

								try {
									session.getChannel()
											.closeChannel();
								} catch (Throwable t1) {
								}

								try {
									session.getReceiver()
											.unbindSession(session);
								} catch (Throwable t1) {
								}

								try {
									session.getSender()
											.unbindSession(session);
								} catch (Throwable t1) {
								}
							} else {
								// A connection refused before its session exists is closed here.
								closeChannel(channel);
							}
						}
					}
				}
			}
		}, name + "_Dispatcher");

		this.dispatcher.setDaemon(isDaemon);
		this.dispatcher.start();

		// The listener accepts connections and hands them to the dispatcher. It initializes the
		// kernel plug-in before its loop and cleans it up after the loop ends.
		this.listener = new Thread(new Runnable() {
			public void run() {
				TxUnit.setDefaultDs(getParameters().getProperty(PM_DEFAULT_DATA_SOURCE));
				
				try {
					KernelPlugInHome kernelPlugInHome = (KernelPlugInHome) WaiterFactory
							.getWaiter(KernelPlugInHome.class);

					VariantHolder reason = new VariantHolder();

					// A failed initialization is only logged, and the listener still starts
					// accepting.
					if (!kernelPlugInHome.initializeService(Service.this, reason))
						throw new Exception((String) reason.value);
				} catch (Throwable t) {
					log(t.getMessage(), true);
				}

				while (status.compareTo(STATUS_STOPPED) != 0) {
					int counter = 0;
					Object[] accepted = accept();
					
					// A null result from accept() ends the loop, which then leads to
					// cleanUpService.
					if (accepted == null)
						break;

					for (Object channel : accepted) {
						// While the service is paused, each accepted channel is closed and,
						// because of the PAUSED check below, not queued.
						if (status.compareTo(STATUS_RUNNING) != 0) {
							closeChannel(channel);
						}

						if (status.compareTo(STATUS_STOPPED) == 0)
							break;

						if (status.compareTo(STATUS_PAUSED) != 0) {
							channels.add(channel);
							
							counter++;
							
							// The dispatcher is notified after every 10 queued channels, and once
							// more at the end for any remainder. For example, 23 channels give
							// notifications at 10, at 20 and, for the last 3, after the loop.
							if (counter == 10) {
								synchronized (dispatcher) {
									dispatcher.notify();
									
									counter = 0;
								}
							}
						}
					}
					
					if (counter > 0) {
						synchronized (dispatcher) {
							dispatcher.notify();
						}
					}
				}

				try {
					KernelPlugInHome kernelPlugInHome = (KernelPlugInHome) WaiterFactory
							.getWaiter(KernelPlugInHome.class);

					VariantHolder reason = new VariantHolder();

					if (!kernelPlugInHome.cleanUpService(Service.this, reason))
						log((String) reason.value, true);
				} catch (Throwable t) {
					log(t.getMessage(), true);
				}
			}
		}, name + "_Listener");

		this.listener.setDaemon(isDaemon);
		this.listener.start();
		
		// The guard's first run comes after a random delay of 600000 to 1200000 ms, that is 10 to
		// 20 minutes, and it then repeats every 3600000 ms. The timer is a daemon, so it never
		// keeps the JVM alive.
		this.guardTimer = new Timer(name + "_Guard", true);
		
		// Periodically validates the license; the service is closed when the check fails.
		this.guardTimer.schedule(new java.util.TimerTask() {
			// Once this check has passed, it is not repeated on later runs of this task.
			private boolean pestChecked = false;
			
			public void run() {
				TxUnit.setDefaultDs(getParameters().getProperty("default_data_source"));
				
				try {
					// The signed text is built from every license entry except the signature,
					// sorted by key and concatenated with no separator. For example, b=2 and a=1
					// give "a=1b=2".
					String[] keys = license.keySet().toArray(new String[0]);
					
					Arrays.sort(keys);
					
					StringBuffer buffer = new StringBuffer();

					for (String key : keys) {
						if (!key.equals(licenseSignatureKey))
							buffer.append(key + "=" + license.getProperty(key));
					}
					
					String licenseCode = license.getProperty(licenseCodeKey);
					String signature = license.getProperty(licenseSignatureKey);

					KernelPlugInHome kernelPlugInHome = (KernelPlugInHome) WaiterFactory
							.getWaiter(KernelPlugInHome.class);

					if (!pestChecked) {
						String pestCheckValue = license.getProperty(pestCheckKey);
						
						if ((pestCheckValue != null) && (pestCheckValue.length() > 0) && !PestDetector.detect(Encrypter.decrypt(pestCheckValue)))
							throw new Exception(pestDetectedMessage);
						
						pestChecked = true;
					}

					// Both the code and the signature must be present. The signature is then
					// compared with generateCkc, or with generateCkcEx when licenseExKey is set;
					// any mismatch goes to the else branch.
					if ((licenseCode != null) && (licenseCode.length() != 0) && (signature != null) && (signature.length() != 0)&&
							((licenseExKey == null) && signature.equals(Encrypter.generateCkc(licenseCode, buffer.toString())) || 
									(licenseExKey != null) && signature.equals(Encrypter.generateCkcEx(licenseCode, buffer.toString(), licenseExKey)))) {
						Date expiry = null;
						
						try {
							// The expiry date is parsed as yyyyMMdd. If it is missing or can't be
							// parsed, or if kernelPlugInHome.now fails, the expiry check is
							// skipped.
							expiry = new SimpleDateFormat("yyyyMMdd").parse(license.getProperty(licenseExpiryKey));
						} catch (Throwable t) {
						}
						
						if (expiry != null) {
							Date now = null;
							
							try {
								now = kernelPlugInHome.now(Service.this);
							} catch (Throwable t) {
							}

							if (now != null) {
								// The license is expired when the expiry is at or before the
								// kernel's current time, so a date equal to now already fails.
								if (expiry.compareTo(now) <= 0)
									throw new Exception(MessageFormat.format(expiredMessage, expiry));
							}
						}
						
						int maxUsers = -1;
						
						try {
							maxUsers = Integer.parseInt(license.getProperty(maxUsersKey));
						} catch (Throwable t) {
						}
						
						if (maxUsers > 0) {
							int i = 0;
							
							try {
								i = kernelPlugInHome.getUserCount();
							} catch (Throwable t) {
							}
							
							// The check fails only when the count is above the limit. For example,
							// a limit of 10 with 10 users passes, and with 11 users it fails; a
							// count that can't be obtained stays 0.
							if (maxUsers < i)
								throw new Exception(MessageFormat.format(userLimitMessage, maxUsers));
						}

						int maxMachines = -1;
						
						try {
							maxMachines = Integer.parseInt(license.getProperty(maxMachinesKey));
						} catch (Throwable t) {
						}

						if (maxMachines > 0) {
							int i = 0;
							
							try {
								i = kernelPlugInHome.getMachineCount();
							} catch (Exception e) {
							}
							
							if (maxMachines < i)
								throw new Exception(MessageFormat.format(machineLimitMessage, maxMachines));
						}
						
						String gene = license.getProperty(machineGeneKey);
						
						if ((gene != null) && (gene.length() > 0)) {
							// The machine gene is computed once and cached in the machineGene
							// field for later runs and later checks.
							if (machineGene == null)
								machineGene = MachineInformation.getInstance().getGene();
							
							if (!machineGene.equals(gene))
								throw new Exception(MessageFormat.format(machineMismatchMessage, getOwner().getName(), getName()));
						}

						gene = license.getProperty(machineGeneCheckKey);
						
						if ((gene != null) && (gene.length() > 0)) {
							if (machineGene == null)
								machineGene = MachineInformation.getInstance().getGene();
						
							String mg = Encrypter.decrypt(machineGene);
							
							// The decrypted gene must have the form A:X:B@C, with a first ':', a
							// second ':' and a last '@' in that order, and X must equal
							// generateCkc(A+B+C). Any other layout fails.
							int p1 = mg.indexOf(':');
							int p2 = (p1 >= 0) ? mg.indexOf(':', p1 + 1) : -1;
							int p3 = mg.lastIndexOf('@');
							
							if ((p1 < 0) || (p2 <= p1) || (p3 <= p2) || !mg.substring(p1 + 1, p2).equals(Encrypter.generateCkc(mg.substring(0, p1) + mg.substring(p2 + 1, p3) + mg.substring(p3 + 1))))
								throw new Exception(MessageFormat.format(geneMismatchMessage, getName()));
						}

						String checkMethod = license.getProperty(checkMethodKey);
						
						if ((checkMethod != null) && (checkMethod.length() > 0)) {
							// The decrypted value names "class#method". A static method(Service,
							// VariantHolder) is invoked by reflection, and only a Boolean false
							// result fails the check. Without a '#', the method name is "unknown".
							checkMethod = Encrypter.decrypt(checkMethod);
							
							String methodName = "unknown";
							
							int p = checkMethod.indexOf('#');
							
							if (p >= 0) {
								methodName = checkMethod.substring(p + 1);
								checkMethod = checkMethod.substring(0, p);
							}
							
							Class cls = Class.forName(checkMethod);
							VariantHolder reason = new VariantHolder();
							
							Method method = cls.getMethod(methodName, new Class[] {Service.class, VariantHolder.class});
							Object result = null;
							
							try {
								result = method.invoke(null, new Object[] {Service.this, reason});
							} catch (Throwable t) {
								log(t.getMessage(), true);
							}
							
							if ((result != null) && !(boolean) (Boolean) result)
								throw new Exception((String) reason.value);
						}
						
						try {
							VariantHolder reason = new VariantHolder();

							// A failed checkUpService is logged but does not close the service,
							// because its own catch block absorbs the exception.
							if (!kernelPlugInHome.checkUpService(Service.this, reason))
								throw new Exception((String) reason.value);
						} catch (Throwable t) {
							log(t.getMessage(), true);
						}
					} else {
						throw new Exception(noServiceMessage);
					}
				} catch (Throwable t) {
					// Any other failed check closes the whole service and then sleeps for up to
					// 60000 ms. close() cancels this guard timer, so the hourly repeat does not
					// run again.
					log(t.getMessage(), true);
					
					close();

					try {
						Thread.sleep(Math.round(60000.0D * Math.random()));
					} catch (InterruptedException ex) {
					}
				}
			}
			}, Math.round(600000.0D * (1.0D + Math.random())), 3600000L);
		
		if ((this.sessionAliveCheckingInterval > 0) || (this.sessionMaxIdlePeriod > 0) || (this.coworkTokenLifePeriod > 0) || (this.inputStreamMaxIdlePeriod > 0) || (this.gcInterval > 0)) {
			// The monitor period is the smallest positive interval among these settings. For
			// example, an alive interval of 30000 with the cowork and input-stream defaults of
			// 60000 gives 30000; if none is positive, 600000 is used.
			int t = sessionAliveCheckingInterval <= 0 ? Integer.MAX_VALUE : sessionAliveCheckingInterval;
			
			t = Math.min(t, sessionMaxIdlePeriod <= 0 ? Integer.MAX_VALUE : sessionMaxIdlePeriod);
			t = Math.min(t, coworkTokenLifePeriod <= 0 ? Integer.MAX_VALUE : coworkTokenLifePeriod);
			t = Math.min(t, inputStreamMaxIdlePeriod <= 0 ? Integer.MAX_VALUE : inputStreamMaxIdlePeriod);
			t = Math.min(t, gcInterval <= 0 ? Integer.MAX_VALUE : gcInterval);
			
			if (t == Integer.MAX_VALUE)
				t = 600000;
			
			this.monitorTimer = new Timer(name + "_Monitor", true);
			
			this.monitorTimer.schedule(new java.util.TimerTask() {
				// Starts at task creation, so the first collection happens only after a full
				// gcInterval has passed.
				private Date lastGcTime = new Date();
				
				public void run() {
					Date now = new Date();

					Calendar cal = Calendar.getInstance();
					
					cal.setTime(now);
					
					// Cowork tokens and input streams older than their life period are cleared.
					// With the default of 60000, the deadline is now minus 60000 ms.
					cal.add(Calendar.MILLISECOND, -coworkTokenLifePeriod);
					
					Date coworkTokenDeadline = cal.getTime();

					cal.setTime(now);
					
					cal.add(Calendar.MILLISECOND, -inputStreamMaxIdlePeriod);
					
					Date inputStreamDeadline = cal.getTime();

					try {
						// Iterating over a copy of the keys lets sessions close, and remove
						// themselves from the table, during the loop.
						for (String key : sessions.keySet().toArray(new String[0])) {
							JobContainable jobContainable = sessions.get(key);
							
							if ((jobContainable != null) && (jobContainable instanceof Session)) {
								Session session = (Session) jobContainable;
								
								if (coworkTokenLifePeriod > 0)
									session.clearCowork(coworkTokenDeadline);

								if (inputStreamMaxIdlePeriod > 0) {
									session.clearLocalInputStream(inputStreamDeadline);
									session.clearRemoteInputStream(inputStreamDeadline);
								}
								
								// Service-link sessions are exempt from expiry. Only their cowork
								// and stream state is cleared.
								if (!session.isServiceLink()) {
									String status = session.getStatus();
									
									// A session still establishing more than 60000 ms after it
									// connected is closed.
									if (status.equals(Session.ST_ESTABLISHING) && (session.getWhenConnected().getTime() + 60000L) < now.getTime()) {
										session.close(true);
									} else { 
										if (sessionAliveCheckingInterval > 0) {
											Date lastReceivedAt = session.getLastHeartBeatAt();
											
											// A session that has never sent a heartbeat is
											// measured from its connection time.
											if (lastReceivedAt == null)
												lastReceivedAt = session.getWhenConnected();
	
											if ((lastReceivedAt.getTime() + sessionAliveCheckingInterval) < now.getTime()) {
												session.close(true);
												
												continue;
											}
										}
	
										if ((sessionMaxIdlePeriod > 0) && status.equals(Session.ST_IDLE)) {
											// Idle time counts from the latest of connection, last
											// frame received and last frame sent. For example,
											// with a connection at 0 ms, a last frame at 5000 ms
											// and a period of 300000, the session closes once now
											// passes 305000.
											Date idleSince = session.getWhenConnected();
											
											Date t = session.getLastFrameReceivedAt();
											
											if ((t != null) && (t.compareTo(idleSince) > 0)) {
												idleSince = t;
											}
	
											t = session.getLastFrameSentAt();
											
											if ((t != null) && (t.compareTo(idleSince) > 0)) {
												idleSince = t;
											}
	
											if ((idleSince.getTime() + sessionMaxIdlePeriod) < now.getTime()) {
												session.close(true);
												
												continue;
											}
										}
										
										// An isolated session with no remaining references is
										// handed to recall().
										if (session.isIsolated() && (session.getRef() <= 0)) {
											session.recall();
										}
									}
								}
							}
						}
					} catch (Throwable t) {
					}
					
					// The garbage collector is requested when more than gcInterval has passed
					// since the last request, and the task's start time counts as the first one.
					if ((gcInterval > 0) && (now.getTime() > (lastGcTime.getTime() + gcInterval))) {
						try {
							System.gc();
							
							lastGcTime = now;
						} catch (Throwable t) {
						}
					}
				}
			}, t, t);
		}
		
		// The killer timer exists only for a positive interval, and it is also its period.
		if ((this.transientZoneCheckingInterval > 0)) {
			this.killerTimer = new Timer(name + "_Killer", true);
			
			// Interrupts threads whose transient-zone deadline has passed.
			this.killerTimer.schedule(new java.util.TimerTask() {
				public void run() {
					try {
						Date now = new Date();
						
						// Each registered thread whose deadline is at or before now is interrupted
						// and removed, so it is interrupted at most once per registration.
						for (Thread thread : transientZone.keySet().toArray(new Thread[0])) {
							Date expireAt = transientZone.get(thread);
							
							if ((expireAt != null) && (now.compareTo(expireAt) >= 0)) {
								thread.interrupt();

								transientZone.remove(thread);
							}
						}
					} catch (Throwable t) {
					}
				}
			}, this.transientZoneCheckingInterval, this.transientZoneCheckingInterval);
		}
		
		log(MessageFormat.format(res.getString("MSG_SERVICE_IS_ONLINE"), name), true);
	}

	/**
	 * The log file opened in the constructor is closed here, if it was opened.
	 */
	protected void finalize() throws Throwable {
		if (this.logFile != null) {
			try {
				this.logFile.close();
			} catch (Throwable t) {
			}
		}

		super.finalize();
	}

	/**
	 * The default greeting is empty.
	 */
	protected byte[] buildGreeting() {
		return new byte[0];
	}

	protected int getIntegerParameter(String key, int defaultValue)
			throws Exception {
		// A missing key falls back to the default's text and is then parsed. For example, an
		// absent key with a default of -1 returns -1, an empty value throws "missing parameter",
		// and "abc" throws "invalid parameter".
		String s = parameters.getProperty(key, Integer.toString(defaultValue));

		if ((s == null) || (s.length() == 0))
			throw new Exception(MessageFormat.format(res
					.getString("MSG_MISSING_PARAMETER"), key));

		int i = defaultValue;

		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new Exception(MessageFormat.format(res
					.getString("MSG_INVALID_PARAMETER"), s, key));
		}

		return i;
	}
	
	protected String fetchSessionId() {
		String id;
		
		synchronized(sessionIdLock) {
			// The increment and read happen under one lock, so concurrent callers never receive
			// the same id.
			id = Integer.toString(++sessionIdCounter);
		}
		
		return id;
	}

	public MeetingContainable getOwner() {
		return this.owner;
	}
	
	public String getName() {
		return this.name;
	}
	
	public Properties getParameters() {
		return this.parameters;
	}
	
	public Properties getLicense() {
		return this.license;
	}
	
	/**
	 * Returns the live table, so changes made by callers affect the dispatcher, the monitor and
	 * close().
	 */
	public Hashtable<String, JobContainable> getSessions() {
		return sessions;
	}
	
	public int getMaxSessions() {
		return maxSessions;
	}
	
	public SessionReceivable[] getReceivers() {
		return receivers;
	}

	public SessionSendable[] getSenders() {
		return senders;
	}

	public BusinessHall<SessionHandler> getHandlerQueue() {
		return handlerQueue;
	}
	
	public Pool<SessionHandler> getHandlerPool() {
		return handlerPool;
	}

	public BusinessHall<AsynchroSessionHook> getHookQueue() {
		return hookQueue;
	}

	public Pool<AsynchroSessionHook> getHookPool() {
		return hookPool;
	}

	public BusinessHall<SessionClerk> getClerkQueue() {
		return clerkQueue;
	}
	
	public Hashtable<Thread, Date> getTransientZone() {
		return transientZone;
	}

	public Pool<SessionClerk> getClerkPool() {
		return clerkPool;
	}

	public void sessionClosed(JobContainable sessionContext) {
		// Called when a session ends. It removes the session by its id, and when tracing is on it
		// logs the remote address, or "" if none is known, together with the remaining session
		// count.
		String sessionId = sessionContext.getContext().getSessionId();
		
		this.sessions.remove(sessionId);
		
		if (traceSessionEvent) {
			String channelInfo = null;
			Session s = (Session) sessionContext;
			
			if (s.getChannel() != null) {
				channelInfo = (String) s.getChannel().getProperty("remoteAddress");
			}
			
			if (channelInfo == null) {
				channelInfo = "";
			}

			log(MessageFormat.format(res.getString("MSG_SESSION_CLOSED"),
					getName(), sessionId, channelInfo, this.sessions.size()),
					true);
		}
	}
	
	/**
	 * Only RUNNING can become PAUSED. Pausing from PAUSED or STOPPED throws IllegalStateException.
	 */
	public void pause(boolean force) {
		if (status.equals(STATUS_RUNNING)) {
			setStatus(STATUS_PAUSED);
		} else {
			throw new IllegalStateException(MessageFormat.format(res
					.getString("MSG_SERVICE_CAN_NOT_BE_PAUSED"), getName()));
		}
	}

	/**
	 * Only PAUSED can become RUNNING again.
	 */
	public void resume() {
		if (status.equals(STATUS_PAUSED)) {
			setStatus(STATUS_RUNNING);
		} else {
			throw new IllegalStateException(MessageFormat.format(res
					.getString("MSG_SERVICE_CAN_NOT_BE_RESUMED"), getName()));
		}
	}

	public void close() {
		// Repeated calls do nothing once the status is STOPPED, so the guard timer and outside
		// callers can both call close().
		if (getStatus().equals(STATUS_STOPPED))
			return;

		log(MessageFormat
				.format(res.getString("MSG_CLOSING_SERVICE"), name), true);

		// STOPPED is set first, so the listener and dispatcher stop taking work while the teardown
		// below runs.
		setStatus(STATUS_STOPPED);
		
		// Wakes a dispatcher that waits for channels, so that it sees the stop and ends.
		if (this.dispatcher != null) {
			synchronized (this.dispatcher) {
				this.dispatcher.notify();
			}
		}
		
		// Removes the port entry that this service's name keys in ApplicationGlobal.
		ApplicationGlobal.remove("SERVICE." + name + ".PORT_NO");
		
		// Each session is closed with close(true), then the senders and receivers, then the pools
		// and timers; doClose() runs last, for subclass teardown.
		for (Enumeration en = this.sessions.keys(); en.hasMoreElements();) {
			JobContainable session = this.sessions.get(en
					.nextElement());

			if (session != null)
				session.close(true);
		}
		
		for (int i = 0; i < this.senders.length; i++) {
			this.senders[i].close();
		}
		
		for (int i = 0; i < this.receivers.length; i++) {
			this.receivers[i].close();
		}

		this.handlerPool.close();
		this.hookPool.close();
		this.clerkPool.close();
		this.guardTimer.cancel();
		
		if (this.monitorTimer != null)
			this.monitorTimer.cancel();
		
		if (this.killerTimer != null)
			this.killerTimer.cancel();
		
		doClose();

		log(MessageFormat.format(res.getString("MSG_SERVICE_HAS_BEEN_CLOSED"),
				this.name), true);
	}

	/**
	 * A hook for subclasses. It runs once in the constructor, before the status is RUNNING and
	 * before the threads start.
	 */
	protected void prepare() throws Exception {
	}

	/**
	 * Returns the next batch of accepted channels. Returning null ends the listener loop.
	 */
	protected abstract Object[] accept();

	protected abstract void closeChannel(Object channel);

	protected void doClose() {
	}

	protected abstract SessionSendable createSender(int senderBufferSize);

	protected abstract SessionReceivable createReceiver(int receiverBufferSize);

	protected abstract SessionChannel createSessionChannel(Object channel);

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		// Values other than the three status constants are silently ignored.
		synchronized (status) {
			if (status.equals(STATUS_RUNNING) || status.equals(STATUS_PAUSED)
					|| status.equals(STATUS_STOPPED))
				this.status = status;
		}
	}
	
	public Date getStartTime() {
		return this.startTime;
	}
	
	public RecordFormatTable getFormatTable() {
		return formatTable;
	}

	public boolean getTrace() {
		return traceSessionEvent;
	}

	public void setTrace(boolean trace) throws IOException {
		this.traceSessionEvent = trace;
	}
	
	/**
	 * Connects with no explicit options and returns null instead of throwing when the link is
	 * unknown or the connection fails.
	 */
	public Session getLink(String linkName) {
		try {
			return (Session) getLink(linkName, null);
		} catch (java.io.IOException e) {
			return null;
		}
	}
	
	private Properties resolveLinkProperties(String linkName, Properties connectOptions) throws IOException {
		// Link attributes come from the .rso files loaded in the constructor. Null options are
		// allowed only when such an entry exists; otherwise an IOException is thrown.
		Properties linkAttrib = linkTable.get(linkName);
		
		if (connectOptions == null) {
			if (linkAttrib != null) {
				connectOptions = new Properties();
			} else {
				throw new IOException(MessageFormat.format(res.getString("MSG_LINK_TO_REMOTE_SERVICE_NOT_FOUND"), linkName));
			}
		}
		
		// An entry that the link file lacks is left to the connect options.
		if (linkAttrib != null) {
			if (linkAttrib.getProperty(PM_RSO_HOST) != null)
				connectOptions.setProperty("host", linkAttrib.getProperty(PM_RSO_HOST));
			if (linkAttrib.getProperty(PM_RSO_PORT_NO) != null)
				connectOptions.setProperty("port", linkAttrib.getProperty(PM_RSO_PORT_NO));
			// The link identifies itself as "<service>@<owner>", for example "svc@node1", and this
			// overrides any user entry that the caller passed.
			connectOptions.setProperty("user", getName() + "@" + getOwner().getName());
			if (linkAttrib.getProperty(PM_RSO_CERTIFICATE) != null)
				connectOptions.setProperty("certificate", linkAttrib.getProperty(PM_RSO_CERTIFICATE));
		}
		
		// Every link request, whether or not a link file exists, carries these two fixed entries.
		connectOptions.setProperty("application", Service.class.getSimpleName());
		connectOptions.setProperty("family", "interior");
		
		return connectOptions;
	}

	public JobContainable getLink(String linkName, Properties connectOptions) throws IOException {
		return this.links.getLink(linkName, resolveLinkProperties(linkName, connectOptions));
	}
	
	public JobContainable popLink(String linkName, Properties connectOptions) throws IOException {
		return this.links.popLink(linkName, resolveLinkProperties(linkName, connectOptions));
	}
	
	public void pushLink(String linkName, JobContainable jobContainable) {
		// The container is cleared before it goes back to the consumer, so the next popLink gets
		// it without leftover state.
		jobContainable.clear();
		this.links.pushLink(linkName, jobContainable);
	}

	/**
	 * Synchronized, so that each timestamp line and the record line after it stay together in the
	 * file when threads log at the same time.
	 */
	public synchronized void log(String record, boolean echo) {
		if (echo) {
			System.out.println("["
					+ DateFormat.getInstance().format(new Date()) + "] "
					+ record);
		}
		
		if (this.logFile != null) {
			try {
				// Each entry is written as a timestamp line followed by the record line, and a
				// null record is written as an empty line.
				this.logFile.write(DateFormat.getInstance()
						.format(new Date()).getBytes());
				
				this.logFile.writeBytes(System.getProperty("line.separator"));
				this.logFile.write((record == null ? "" : record).getBytes());
				this.logFile.writeBytes(System.getProperty("line.separator"));
			} catch (Throwable t) {
				System.out.println(t.getMessage());
			}
		}
	}
	
	/**
	 * Keys read from "<name>.svc" by the constructor.
	 */
	public static final String PM_CLASS = "class";
	public static final String PM_OBJECT_PARSER = "object_parser";
	public static final String PM_AUTO_START = "auto_start";
	public static final String PM_PORT_NO = "port_no";
	public static final String PM_MAX_SESSIONS = "max_sesions";
	public static final String PM_SENDER_BUFFER_SIZE = "sender_buffer_size";
	public static final String PM_SENDERS = "senders";
	public static final String PM_RECEIVER_BUFFER_SIZE = "receiver_buffer_size";
	public static final String PM_RECEIVERS = "receivers";
	public static final String PM_COMPRESS_ARITHMETIC = "compress_arithmetic";
	public static final String PM_ENCRYPT_ARITHMETIC = "encrypt_arithmetic";
	public static final String PM_MAX_HANDLERS = "max_handlers";
	public static final String PM_MAX_QUEUING_HANDLERS = "max_queuing_handlers";
	public static final String PM_HANDLER_POOL = "handler_pool";
	public static final String PM_HANDLER_LIFE_PERIOD = "handler_life_period";
	public static final String PM_MAX_HOOKS = "max_hooks";
	public static final String PM_MAX_QUEUING_HOOKS = "max_queuing_hooks";
	public static final String PM_HOOK_POOL = "hook_pool";
	public static final String PM_HOOK_LIFE_PERIOD = "hook_life_period";
	public static final String PM_MAX_CLERKS = "max_clerks";
	public static final String PM_MAX_QUEUING_CLERKS = "max_queuing_clerks";
	public static final String PM_CLERK_POOL = "clerk_pool";
	public static final String PM_CLERK_LIFE_PERIOD = "clerk_life_period";
	public static final String PM_TRANSIENT_ZONE_CHECKING_INTERVAL = "transient_zone_checking_interval";
	public static final String PM_SESSION_ALIVE_CHECKING_INTERVAL = "session_alive_checking_interval";
	public static final String PM_SESSION_MAX_IDLE_PERIOD = "session_max_idle_period";
	/**
	 * Keys read from the .rso link files by resolveLinkProperties.
	 */
	public static final String PM_RSO_HOST = "host";
	public static final String PM_RSO_PORT_NO = "port_no";
	public static final String PM_RSO_CERTIFICATE = "certificate";
	public static final String PM_HANDLER_TIME_CONSUMED_LOG_THRESHOLD = "handler_time_consumed_log_threshold";
	public static final String PM_HANDLER_FRAME_REQUEST_SIZE_LOG_THRESHOLD = "handler_frame_request_size_log_threshold";
	public static final String PM_HANDLER_FRAME_REPLY_SIZE_LOG_THRESHOLD = "handler_frame_reply_size_log_threshold";
	public static final String PM_GC_INTERVAL = "gc_interval";
	public static final String PM_TRACE_SESSION_EVENT = "trace_session_event";
	public static final String PM_PACKAGE_DEFINE_FILE = "package_define_file";

	/**
	 * The only values setStatus accepts. They are read by the listener and dispatcher loops.
	 */
	public static final String STATUS_RUNNING = "RUNNING";
	public static final String STATUS_PAUSED = "PAUSED";
	public static final String STATUS_STOPPED = "STOPPED";

	protected MeetingContainable owner;
	protected String name;
	protected boolean isDaemon = false;
	/**
	 * Session id to session, written by the dispatcher and sessionClosed and scanned by the
	 * monitor and close().
	 */
	protected Hashtable<String, JobContainable> sessions = new Hashtable<String, JobContainable>();
	protected String objectParserType;
	protected int portNo;
	protected int fromPortNo;
	protected int toPortNo;
	protected int maxSessions;
	protected Pool<SessionHandler> handlerPool;
	protected BusinessHall<SessionHandler> handlerQueue; 
	protected Pool<AsynchroSessionHook> hookPool;
	protected BusinessHall<AsynchroSessionHook> hookQueue; 
	protected Pool<SessionClerk> clerkPool;
	protected BusinessHall<SessionClerk> clerkQueue;
	/**
	 * Thread to deadline. The killer timer interrupts each thread whose deadline has passed and
	 * removes its entry.
	 */
	protected Hashtable<Thread, Date> transientZone = new Hashtable<Thread, Date>();
	protected int senderBufferSize;
	protected SessionSendable senders[];
	protected int receiverBufferSize;
	protected SessionReceivable receivers[];
	protected String compressArithmetic = "NONE";
	protected String encryptArithmetic = "NONE";
	protected String status;
	protected Properties parameters = new Properties();
	protected Date startTime;
	protected String machineGene = null;
	protected int sessionMaxIdlePeriod = -1;
	protected int sessionAliveCheckingInterval = -1;
	/**
	 * A positive value here is used as the monitor's expiry period for input streams, and at
	 * construction it is one of the settings that create the monitor timer.
	 */
	protected int inputStreamMaxIdlePeriod = 60000;
	/**
	 * The age, in milliseconds, after which the monitor clears a session's cowork tokens.
	 */
	protected int coworkTokenLifePeriod = 60000;
	protected int transientZoneCheckingInterval = -1;
	protected int handlerTimeConsumedLogThreshold = -1;
	protected int handlerFrameRequestSizeLogThreshold = -1;
	protected int handlerFrameReplySizeLogThreshold = -1;
	protected int gcInterval = -1;
	protected boolean traceSessionEvent = false;

	protected RandomAccessFile logFile;
	protected RecordFormatTable formatTable;

	/**
	 * Link name to connection attributes, filled from the .rso files in the constructor.
	 */
	protected Hashtable<String, Properties> linkTable = new Hashtable<String, Properties>();
	protected Consumer links;

	protected Thread dispatcher;
	protected Thread listener;
	/**
	 * Hands accepted channels from the listener to the dispatcher, and is drained in first-in,
	 * first-out order.
	 */
	protected Vector<Object> channels = new Vector<Object>();
	protected boolean greetingRequired = false;
	/**
	 * When false, the dispatcher skips the handshake and calls selfReady() on each new session.
	 */
	protected boolean handshakeRequired = true;

	/**
	 * Message patterns come from the "Res" bundle in this class's package.
	 */
	protected static ResourceBundle res = ResourceBundle.getBundle(Service.class.getPackage().getName() + ".Res");

}
