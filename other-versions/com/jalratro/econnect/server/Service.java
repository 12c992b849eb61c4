/*
 * Runs a configurable network service: the constructor reads a "<name>.svc" properties file and a
 * license, builds sender, receiver and pooled worker objects, and then starts a listener thread, a
 * dispatcher thread and several timers. The listener calls the subclass's accept() and puts raw
 * channel objects into the shared channels vector, and the dispatcher drains that vector, wraps
 * each channel in a ServerSession, binds it to the least-loaded sender and receiver, registers it
 * in sessions and sends the handshake. The timers re-verify the license, expire stale sessions,
 * gather statistics and interrupt threads whose transientZone deadline has passed. Every thread
 * reads the shared status string, and close() sets it to STOPPED and releases workers and timers.
 * Subclasses supply the transport through accept, closeChannel, createSender, createReceiver and
 * createSessionChannel, and may override prepare and doClose.
 */
package com.jalratro.econnect.server;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.ConsumerFactory;
import com.jalratro.econnect.dataformat.RecordFormatTable;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.plant.TxBase;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.AsynchroSessionHook;
import com.jalratro.econnect.session.InvocationCourse;
import com.jalratro.econnect.session.InvocationFragment;
import com.jalratro.econnect.session.InvocationSummary;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.MessageFrame;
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
import com.jalratro.econnect.util.ExceptionFormat;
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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

/**
 * Base class for a service that accepts connections and turns them into sessions; the constructor
 * does all setup and starts its threads, so a subclass's hooks (prepare, createSender,
 * createReceiver) are called before the subclass's own constructor body has run.
 */
public abstract class Service implements SessionContainable,
		ServiceControllable {
	/**
	 * License property keys and license error texts, filled by the static initializer below; any
	 * of them stays null if the initializer fails before reaching it.
	 */
	private static String LICENSE_FILE_PARAMETER;
	private static String LICENSE_ID_KEY;
	private static String LICENSE_CKC_KEY;
	private static String LICENSE_EXPIRE_DATE_KEY;
	private static String LICENSE_VALID_TYPES_KEY;
	private static String LICENSE_MAX_USERS_KEY;
	private static String LICENSE_MAX_MACHINES_KEY;
	private static String LICENSE_MACHINE_GENE_KEY;
	private static String LICENSE_GENE_CHECK_KEY;
	private static String LICENSE_CHECK_METHOD_KEY;
	private static String LICENSE_PEST_KEY;
	private static String LICENSE_CKC_EX_SUFFIX;
	private static String LICENSE_CKC_EX_VALUE;
	private static String PEST_DETECTED_MESSAGE;
	private static String LICENSE_INVALID_MESSAGE;
	private static String LICENSE_EXPIRED_MESSAGE;
	private static String USER_LIMIT_MESSAGE;
	private static String MACHINE_LIMIT_MESSAGE;
	private static String MACHINE_MISMATCH_MESSAGE;
	private static String GENE_INVALID_MESSAGE;
	
	static {
		// One catch covers every assignment, so an exception from Encrypter leaves that field and
		// all fields after it null without stopping class loading.
		try {
			LICENSE_FILE_PARAMETER = Encrypter
					.decrypt("370272D86D7DD1D8");
			LICENSE_ID_KEY = Encrypter
					.decrypt("8E6252EEC93D0C65");
			LICENSE_CKC_KEY = Encrypter
					.decrypt("AE9E7887B053B033");
			LICENSE_EXPIRE_DATE_KEY = Encrypter
					.decrypt("4E5149BD0441D44AF8F83A528ED1CA1F");
			LICENSE_VALID_TYPES_KEY = Encrypter
					.decrypt("D19B38074AB10EA08F215DF6C28CE4F3");
			LICENSE_MAX_USERS_KEY = Encrypter
					.decrypt("1EB883D10399E122");
			LICENSE_MAX_MACHINES_KEY = Encrypter
					.decrypt("47F5C50CDDCECC0A");
			LICENSE_MACHINE_GENE_KEY = Encrypter
					.decrypt("EBD098961A324D27E3185A7FA60C5C83");
			LICENSE_GENE_CHECK_KEY = Encrypter
					.decrypt("94E3BFDF9B1F57CCC7E90A58BFB6490C");
			LICENSE_CHECK_METHOD_KEY = Encrypter
					.decrypt("3B630FADDA5BF18221BAB9EF839D92CF");
			LICENSE_PEST_KEY = Encrypter
					.decrypt("F4CB5FA2D463139A9993E4AD25DF2A6A");
			LICENSE_CKC_EX_SUFFIX = Encrypter
					.decrypt("9ACA01818A236CD9");
			LICENSE_CKC_EX_VALUE = Encrypter
					.decrypt("F88C1373BB67BE35");
			PEST_DETECTED_MESSAGE = Encrypter
					.decrypt("47C500A45EAF0BBF52CBE579A9DA4B88E37B37139A74DF4AA2A28FD12E20640B");
			LICENSE_INVALID_MESSAGE = Encrypter
					.decrypt("3821BAF8F016E926BD74B16AADA5F8B7");
			LICENSE_EXPIRED_MESSAGE = Encrypter
					.decrypt("C048207490CC824C27DD5284193C5ADBEDE02E763755EE60");
			USER_LIMIT_MESSAGE = Encrypter
					.decrypt("7730702B36DAC9816F5AFD4591B83CC517F1070388334A88DB0A43172049C3A1E44EAF9D74583609");
			MACHINE_LIMIT_MESSAGE = Encrypter
					.decrypt("692E4F821CE3838C5EC34D6AD3D7540562F6EEB246836753ADF4586ECEE1B7B02E998BA5A7B3FBDC");
			MACHINE_MISMATCH_MESSAGE = Encrypter
					.decrypt("05F01D6E43D0240E08EF95B8DB2D5A86172E6B41DCBB13EABA6ECE0B91AF16647A052DCAC3709FFCF2992247BC5353C72F313D5789F3B63598FBBB1DD8306FD8");
			GENE_INVALID_MESSAGE = Encrypter
					.decrypt("A7BB1FB219C61AE45C04E39C021C7421C73641C6933C0487F919B3E94ED0450C07842436823E9DFF30BDFD9EB2D2B0E8");
		} catch (Throwable e) {
		}
	}

	/**
	 * Keys read from the service's .svc file, except the PM_RSO_ keys, which are read from .rso
	 * link files; PM_RSO_PORT_NO has the same text as PM_PORT_NO but is looked up in a different
	 * Properties object.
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
	public static final String PM_RSO_HOST = "host";
	public static final String PM_RSO_PORT_NO = "port_no";
	public static final String PM_RSO_CERTIFICATE = "certificate";
	public static final String PM_SERVICE_STATISTICS = "service_statistics";
	public static final String PM_SERVICE_STATISTICS_INTERVAL = "service_statistics_interval";
	public static final String PM_SERVICE_STATISTICS_MAX_FRAGMENTS = "service_statistics_max_fragments";
	public static final String PM_SERVICE_STATISTICS_LOGGER = "service_statistics_logger";
	public static final String PM_SERVICE_STATISTICS_LOGGER_DATA_SOURCE = "service_statistics_logger_data_source";
	public static final String PM_SERVICE_OVERVIEW_STATISTICS = "service_overview_statistics";
	public static final String PM_SERVICE_OVERVIEW_STATISTICS_INTERVAL = "service_overview_statistics_interval";
	public static final String PM_HANDLER_STATISTICS = "handler_statistics";
	public static final String PM_HANDLER_LOG = "handler_log";
	public static final String PM_HANDLER_LOG_MAX_SIZE = "handler_log_max_size";
	public static final String PM_HANDLER_LOG_PROTOCOL_SCOPE = "handler_log_protocol_scope";
	public static final String PM_HANDLER_LOG_COMMAND_SCOPE = "handler_log_command_scope";
	public static final String PM_HANDLER_LOG_TIME_CONSUMED_THRESHOLD = "handler_log_time_consumed_threshold";
	public static final String PM_HANDLER_LOG_FRAME_REQUEST_SIZE_THRESHOLD = "handler_log_frame_request_size_threshold";
	public static final String PM_HANDLER_LOG_FRAME_REPLY_SIZE_THRESHOLD = "handler_log_frame_reply_size_threshold";
	public static final String PM_HANDLER_LOG_FRAME_REQUEST_INCLUDED = "handler_log_frame_request_included";
	public static final String PM_HANDLER_LOG_FRAME_REPLY_INCLUDED = "handler_log_frame_reply_included";
	public static final String PM_HANDLER_MONITOR_TIME_CONSUMED_THRESHOLD = "handler_monitor_time_consumed_threshold";
	public static final String PM_GC_INTERVAL = "gc_interval";
	public static final String PM_TRACE_SESSION_EVENT = "trace_session_event";
	public static final String PM_PACKAGE_DEFINE_FILE = "package_define_file";

	/**
	 * The only three values setStatus accepts; the threads and timers stop, pause or run according
	 * to this string.
	 */
	public static final String STATUS_RUNNING = "RUNNING";
	public static final String STATUS_PAUSED = "PAUSED";
	public static final String STATUS_STOPPED = "STOPPED";

	protected MeetingContainable owner;
	protected String name;
	protected boolean isDaemon = false;
	/**
	 * Live sessions keyed by the id from fetchSessionId; the dispatcher adds entries, while
	 * sessionClosed and the dispatcher's failure path remove them.
	 */
	protected Hashtable<String, JobContainable> sessions = new Hashtable<String, JobContainable>();
	protected String objectParserType;
	protected int portNo;
	/**
	 * Bounds of the port range parsed from port_no, always stored with fromPortNo <= toPortNo;
	 * portNo itself is not set in this class.
	 */
	protected int fromPortNo;
	protected int toPortNo;
	protected int maxSessions;
	protected SessionSendable[] senders;
	protected SessionReceivable[] receivers;
	protected Pool<SessionHandler> handlerPool;
	protected BusinessHall<SessionHandler> handlerQueue;
	protected Pool<AsynchroSessionHook> hookPool;
	protected BusinessHall<AsynchroSessionHook> hookQueue;
	protected Pool<SessionClerk> clerkPool;
	protected BusinessHall<SessionClerk> clerkQueue;
	/**
	 * Maps a thread to the time after which the killer timer interrupts it and drops the entry.
	 */
	protected Hashtable<Thread, Date> transientZone = new Hashtable<Thread, Date>();
	protected int senderBufferSize;
	protected int receiverBufferSize;
	protected String compressArithmetic = "NONE";
	protected String encryptArithmetic = "NONE";
	/**
	 * For these interval and threshold fields, a value of zero or less means the feature is off.
	 */
	protected int sessionMaxIdlePeriod = -1;
	protected int sessionAliveCheckingInterval = -1;
	/**
	 * These two are not read from the configuration, so they stay at 60000 ms unless a subclass
	 * changes them, for example in prepare(); while positive, they alone are enough to make the
	 * constructor schedule the monitor timer.
	 */
	protected int inputStreamMaxIdlePeriod = 60000;
	protected int coworkTokenLifePeriod = 60000;
	protected int transientZoneCheckingInterval = -1;
	protected boolean serviceStatistics = false;
	protected int serviceStatisticsInterval = -1;
	protected int serviceStatisticsMaxFragments = -1;
	protected ServiceStatisticsLoggable serviceStatisticsLogger;
	protected boolean serviceOverviewStatistics = false;
	protected int serviceOverviewStatisticsInterval = -1;
	protected boolean handlerStatistics = false;
	protected boolean handlerLog = false;
	protected int handlerLogMaxSize = -1;
	protected HashSet<String> handlerLogProtocolScope;
	protected HashSet<String> handlerLogCommandScope;
	protected int handlerLogTimeConsumedThreshold = -1;
	protected int handlerLogFrameRequestSizeThreshold = -1;
	protected int handlerLogFrameReplySizeThreshold = -1;
	protected boolean handlerLogFrameRequestIncluded = false;
	protected boolean handlerLogFrameReplyIncluded = false;
	protected int handlerMonitorTimeConsumedThreshold = -1;
	protected int gcInterval = -1;
	protected boolean trace = false;
	protected String status;
	protected Properties parameters = new Properties();
	private Properties license = new Properties();
	/**
	 * Set only when the license file name ends with the configured suffix; the guard timer then
	 * verifies the checksum with generateCkcEx and this value instead of generateCkc.
	 */
	private String licenseCkcExValue = null;
	protected Date startTime;
	protected String machineGene = null;
	protected RandomAccessFile logFile;
	protected RecordFormatTable formatTable;
	protected Hashtable<String, Properties> linkTable = new Hashtable<String, Properties>();
	protected Consumer links;
	protected Thread dispatcher;
	protected Thread listener;
	/**
	 * Hand-off queue between the listener (producer) and the dispatcher (consumer); its own
	 * monitor is used for wait and notify.
	 */
	protected Vector<Object> channels = new Vector<Object>();
	protected boolean greetingRequired = false;
	/**
	 * When true, the dispatcher builds and sends a handshake map through session.ready; when false
	 * it calls session.selfReady instead.
	 */
	protected boolean handshakeRequired = true;
	private Timer guardTimer;
	private Timer monitorTimer;
	private Timer statisticianTimer;
	private Timer killerTimer;

	/**
	 * The current fragments collect counts between two statistician runs; the lists hold finished
	 * fragments and courses until the logger saves them or they are trimmed.
	 */
	protected ServiceOverviewFragment currentOverviewFragment = new ServiceOverviewFragment();
	protected Vector<ServiceOverviewFragment> overviewFragmentList = new Vector<ServiceOverviewFragment>();
	protected InvocationFragment currentInvocationFragment = new InvocationFragment();
	protected Vector<InvocationFragment> invocationFragmentList = new Vector<InvocationFragment>();
	protected Vector<InvocationCourse> latestInvocationCourseList = new Vector<InvocationCourse>();
	protected Vector<InvocationCourse> invocationCourseList = new Vector<InvocationCourse>();
	/**
	 * Messages for every log line and exception text come from the Res bundle in this package.
	 */
	protected static ResourceBundle res = ResourceBundle
			.getBundle(Service.class.getPackage().getName() + ".Res");
	private Object fetchSessionLock = new Object();
	/**
	 * Guarded by fetchSessionLock; ids are issued as "1", "2", "3" and so on for the life of the
	 * object.
	 */
	private int sessionIdSequence = 0;

	/**
	 * Throws if the .svc file cannot be found, if the license has no id, or if a numeric or
	 * enumerated parameter is invalid; threads and timers are started only after all parsing has
	 * succeeded.
	 */
	public Service(MeetingContainable owner, String name, boolean isDaemon)
			throws Exception {
		try {
			// Opened for append by seeking to the end, so earlier runs are kept; if opening fails,
			// logFile stays null and log() writes to the console only.
			logFile = new RandomAccessFile(LaunchDirectory.getFileName(name
					+ ".service.log"), "rw");
			logFile.seek(logFile.length());
		} catch (IOException e) {
			logFile = null;
			System.out.println(e.getMessage());
		}

		this.owner = owner;
		this.name = name;
		this.isDaemon = isDaemon;

		log(MessageFormat.format(res.getString("MSG_STARTING_SERVICE"), name),
				true);
		startTime = new Date();
		String fileName = name + ".svc";
		log(MessageFormat
				.format(res.getString("MSG_LOADING_SERVICE_CONFIG_FILE"), name,
						fileName), true);
		// A null stream falls through to the final else, which throws the missing-config-file
		// error.
		InputStream stream = ResourceLocater.loadStream(fileName);
		if (stream != null) {
			try {
				// A load error is printed but does not stop startup, so parameters may be partly
				// filled and the later checks decide.
				parameters.load(stream);
			} catch (Throwable e) {
				System.out.println(e.getMessage());
			}
			try {
				stream.close();
			} catch (Throwable e) {
			}

			// The parameter naming the license file is itself one of the decrypted keys; with no
			// file name the license stays empty and the id check below throws.
			fileName = parameters.getProperty(LICENSE_FILE_PARAMETER);
			if (fileName != null && fileName.length() > 0) {
				licenseCkcExValue = fileName.endsWith(LICENSE_CKC_EX_SUFFIX) ? LICENSE_CKC_EX_VALUE
						: null;
				stream = ResourceLocater.loadStream(fileName);
				if (stream != null) {
					// Reads as many bytes as available() reports in a single read and treats them
					// as text in the platform charset.
					byte[] ba = new byte[stream.available()];
					stream.read(ba);
					String s = new String(ba);
					// a license without '=' is stored encrypted
					if (s.indexOf('=') < 0)
						s = Encrypter.decrypt(s);
					try {
						stream.close();
					} catch (Throwable e) {
					}
					// The decoded text is parsed as properties; a parse error is swallowed, which
					// leaves the license empty and makes the id check below fail.
					stream = new ByteArrayInputStream(s.getBytes());
					try {
						license.load(stream);
					} catch (Throwable e) {
					}
					try {
						stream.close();
					} catch (Throwable e) {
					}
				}
			}

			// Only the presence of an id is checked at startup; the checksum, expiry, limits and
			// machine checks run later in the guard timer.
			String licenseId = license.getProperty(LICENSE_ID_KEY);
			if (licenseId == null || licenseId.length() == 0)
				throw new Exception(MessageFormat
						.format(
								res
										.getString("MSG_LICENSE_IN_SERVICE_NOT_FOUND"),
								name));

			// Copies the licensed data-source types into the parameters, where the listener and
			// the guard timer read them to configure TxBase.
			getParameters().setProperty("data_source_valid_types",
					license.getProperty(LICENSE_VALID_TYPES_KEY, ""));
			// An empty object_parser value is normalized to null so that later checks only have to
			// test for null.
			objectParserType = parameters.getProperty(PM_OBJECT_PARSER);
			if (objectParserType != null && objectParserType.length() == 0)
				objectParserType = null;
			// Defaults to "4001". "4005-4001" splits into two parts and is swapped to 4001..4005;
			// "4001" gives 4001..4001; "1-2-3" splits into three parts, so the whole text goes to
			// parseInt, which throws, and the invalid-parameter error is raised.
			String s = parameters.getProperty(PM_PORT_NO, "4001");
			if (s == null || s.length() == 0)
				throw new Exception(MessageFormat.format(res
						.getString("MSG_MISSING_PARAMETER"), PM_PORT_NO));
			try {
				String[] splited = s.split("-");
				if (splited.length == 2) {
					fromPortNo = Integer.parseInt(splited[0]);
					toPortNo = Integer.parseInt(splited[1]);
				} else {
					fromPortNo = Integer.parseInt(s);
					toPortNo = fromPortNo;
				}
				if (fromPortNo > toPortNo) {
					int t = toPortNo;
					toPortNo = fromPortNo;
					fromPortNo = t;
				}
			} catch (NumberFormatException e) {
				throw new Exception(MessageFormat.format(res
						.getString("MSG_INVALID_PARAMETER"), s, PM_PORT_NO));
			}

			// -1 means no session limit; the dispatcher enforces the limit only when it is
			// positive.
			maxSessions = getIntegerParameter(PM_MAX_SESSIONS, -1);
			senderBufferSize = getIntegerParameter(PM_SENDER_BUFFER_SIZE, 8192);
			// From 1 to 16 senders are allowed, one by default; any other count aborts startup.
			// Each sender comes from the subclass's createSender with the configured buffer size.
			int i = getIntegerParameter(PM_SENDERS, 1);
			if (i >= 1 && i <= 16) {
				senders = new SessionSendable[i];
				for (int j = 0; j < senders.length; j++) {
					senders[j] = createSender(senderBufferSize);
				}
			} else
				throw new Exception(MessageFormat.format(res
						.getString("MSG_INVALID_PARAMETER"), i, PM_SENDERS));
			receiverBufferSize = getIntegerParameter(PM_RECEIVER_BUFFER_SIZE,
					8192);
			// Receivers follow the same 1-to-16 rule as senders and are created by the subclass's
			// createReceiver.
			i = getIntegerParameter(PM_RECEIVERS, 1);
			if (i >= 1 && i <= 16) {
				receivers = new SessionReceivable[i];
				for (int j = 0; j < receivers.length; j++) {
					receivers[j] = createReceiver(receiverBufferSize);
				}
			} else
				throw new Exception(MessageFormat.format(res
						.getString("MSG_INVALID_PARAMETER"), i, PM_RECEIVERS));

			// Only "NONE" (the default) or "ZIP" is accepted; the inner throw is caught and turned
			// into an invalid-parameter message naming the bad value.
			String s1 = parameters.getProperty(PM_COMPRESS_ARITHMETIC,
					"NONE");
			if (s1 == null || s1.length() == 0)
				throw new Exception(MessageFormat.format(res
						.getString("MSG_MISSING_PARAMETER"),
						PM_COMPRESS_ARITHMETIC));
			try {
				if (!s1.equals("NONE")) {
					if (!s1.equals("ZIP"))
						throw new Exception();
				}
				compressArithmetic = s1;
			} catch (Throwable e) {
				throw new Exception(MessageFormat.format(res
						.getString("MSG_INVALID_PARAMETER"), s1,
						PM_COMPRESS_ARITHMETIC));
			}

			// Only "NONE" (the default) or "DES" is accepted, and the value later decides whether
			// each session gets a DES key in its handshake.
			s1 = parameters.getProperty(PM_ENCRYPT_ARITHMETIC,
					"NONE");
			if (s1 == null || s1.length() == 0)
				throw new Exception(MessageFormat.format(res
						.getString("MSG_MISSING_PARAMETER"),
						PM_ENCRYPT_ARITHMETIC));
			try {
				if (!s1.equals("NONE")) {
					if (!s1.equals("DES"))
						throw new Exception();
				}
				encryptArithmetic = s1;
			} catch (Throwable e) {
				throw new Exception(MessageFormat.format(res
						.getString("MSG_INVALID_PARAMETER"), s1,
						PM_ENCRYPT_ARITHMETIC));
			}

			// The pool size is capped by max_handlers: max 20 with pool 50 gives 20, max 20 with
			// no pool value gives 20, and with no max the pool value is used as given (-1 when
			// unset).
			int maxHandlers = getIntegerParameter(PM_MAX_HANDLERS, -1);
			int maxQueuingHandlers = getIntegerParameter(
					PM_MAX_QUEUING_HANDLERS, -1);
			int everHandlerCount = getIntegerParameter(PM_HANDLER_POOL, -1);
			if (maxHandlers > 0)
				if (everHandlerCount > 0)
					everHandlerCount = Math.min(maxHandlers, everHandlerCount);
				else
					everHandlerCount = maxHandlers;
			int handlerLifePeriod = getIntegerParameter(PM_HANDLER_LIFE_PERIOD,
					-1);
			// The queue limits concurrent and waiting handlers; every handler the pool creates is
			// constructed with this queue.
			handlerQueue = new BusinessHall<SessionHandler>("Handler",
					maxHandlers, maxQueuingHandlers);
			// The factory ties new handlers to handlerQueue, and the cleaner closes a handler with
			// close(true) when the pool discards it.
			handlerPool = new Pool<SessionHandler>(everHandlerCount,
					handlerLifePeriod, new ObjectFactory<SessionHandler>() {
						public SessionHandler getObjectInstance() {
							return new SessionHandler(handlerQueue);
						}
					}, new PooledObjectCleaner() {
						public void clean(Object o) {
							((SessionHandler) o).close(true);
						}
					});

			// Hook limits and pool size are derived with the same capping rule as the handlers.
			int maxHooks = getIntegerParameter(PM_MAX_HOOKS, -1);
			int maxQueuingHooks = getIntegerParameter(PM_MAX_QUEUING_HOOKS, -1);
			int everHookCount = getIntegerParameter(PM_HOOK_POOL, -1);
			if (maxHooks > 0)
				if (everHookCount > 0)
					everHookCount = Math.min(maxHooks, everHookCount);
				else
					everHookCount = maxHooks;
			int hookLifePeriod = getIntegerParameter(PM_HOOK_LIFE_PERIOD, -1);
			hookQueue = new BusinessHall<AsynchroSessionHook>("Hook", maxHooks,
					maxQueuingHooks);
			// Unlike the handler and clerk pools, this pool is given no cleaner.
			hookPool = new Pool<AsynchroSessionHook>(everHookCount,
					hookLifePeriod,
					new ObjectFactory<AsynchroSessionHook>() {
						public AsynchroSessionHook getObjectInstance() {
							return new AsynchroSessionHook(hookQueue);
						}
					}, null);

			// Clerk limits and pool size use the same capping rule, and discarded clerks are
			// closed with close(true).
			int maxClerks = getIntegerParameter(PM_MAX_CLERKS, -1);
			int maxQueuingClerks = getIntegerParameter(PM_MAX_QUEUING_CLERKS,
					-1);
			int everClerkCount = getIntegerParameter(PM_CLERK_POOL, -1);
			if (maxClerks > 0)
				if (everClerkCount > 0)
					everClerkCount = Math.min(maxClerks, everClerkCount);
				else
					everClerkCount = maxClerks;
			int clerkLifePeriod = getIntegerParameter(PM_CLERK_LIFE_PERIOD, -1);
			clerkQueue = new BusinessHall<SessionClerk>("Clerk", maxClerks,
					maxQueuingClerks);
			clerkPool = new Pool<SessionClerk>(everClerkCount, clerkLifePeriod,
					new ObjectFactory<SessionClerk>() {
						public SessionClerk getObjectInstance() {
							return new SessionClerk(clerkQueue);
						}
					}, new PooledObjectCleaner() {
						public void clean(Object o) {
							((SessionClerk) o).close(true);
						}
					});

			sessionMaxIdlePeriod = getIntegerParameter(
					PM_SESSION_MAX_IDLE_PERIOD, -1);
			sessionAliveCheckingInterval = getIntegerParameter(
					PM_SESSION_ALIVE_CHECKING_INTERVAL, -1);
			transientZoneCheckingInterval = getIntegerParameter(
					PM_TRANSIENT_ZONE_CHECKING_INTERVAL, -1);
			// Only "T", in any case, enables a flag; an absent or other value leaves it off. The
			// other statistics options below depend on this one.
			serviceStatistics = parameters.getProperty(PM_SERVICE_STATISTICS,
					"F").equalsIgnoreCase("T");
			if (serviceStatistics) {
				serviceStatisticsInterval = getIntegerParameter(
						PM_SERVICE_STATISTICS_INTERVAL, -1);
				// A positive interval below one minute is raised to 60000 ms, so 30000 becomes
				// 60000; a value of zero or less leaves the statistician timer unscheduled.
				if (serviceStatisticsInterval > 0
						&& serviceStatisticsInterval < 60 * 1000)
					serviceStatisticsInterval = 60 * 1000;
				serviceStatisticsMaxFragments = getIntegerParameter(
						PM_SERVICE_STATISTICS_MAX_FRAGMENTS, -1);
				// The retained fragment count is clamped to at most 1000, and zero or negative
				// also becomes 1000.
				if (serviceStatisticsMaxFragments <= 0
						|| serviceStatisticsMaxFragments > 1000)
					serviceStatisticsMaxFragments = 1000;
			}
			String serviceStatisticsLoggerClass = parameters
					.getProperty(PM_SERVICE_STATISTICS_LOGGER);
			// The logger class is created reflectively with its no-argument constructor; if that
			// fails the error is logged and the logger stays null, so statistics stay in memory
			// and are only trimmed.
			if (serviceStatisticsLoggerClass != null
					&& serviceStatisticsLoggerClass.length() > 0) {
				try {
					serviceStatisticsLogger = (ServiceStatisticsLoggable) Class
							.forName(serviceStatisticsLoggerClass)
							.newInstance();
				} catch (Exception e) {
					log(ExceptionFormat.format(e), true);
				}
			}
			// Overview sampling needs serviceStatistics as well as its own flag.
			serviceOverviewStatistics = serviceStatistics
					&& parameters.getProperty(PM_SERVICE_OVERVIEW_STATISTICS,
							"F").equalsIgnoreCase("T");
			if (serviceOverviewStatistics) {
				serviceOverviewStatisticsInterval = getIntegerParameter(
						PM_SERVICE_OVERVIEW_STATISTICS_INTERVAL, -1);
				// The overview interval is at least 30000 ms (unset -1 also becomes 30000) and no
				// longer than the statistics interval, so overview 120000 with statistics 60000
				// gives 60000.
				if (serviceOverviewStatisticsInterval <= 30 * 1000)
					serviceOverviewStatisticsInterval = 30 * 1000;
				if (serviceStatisticsInterval > 0
						&& serviceOverviewStatisticsInterval > serviceStatisticsInterval)
					serviceOverviewStatisticsInterval = serviceStatisticsInterval;
			}
			// Handler statistics and the handler log both need serviceStatistics to be on.
			handlerStatistics = serviceStatistics
					&& parameters.getProperty(PM_HANDLER_STATISTICS, "F")
							.equalsIgnoreCase("T");
			handlerLog = serviceStatistics
					&& parameters.getProperty(PM_HANDLER_LOG, "F")
							.equalsIgnoreCase("T");
			if (handlerLog) {
				handlerLogMaxSize = getIntegerParameter(
						PM_HANDLER_LOG_MAX_SIZE, -1);
				// The number of retained invocation courses is clamped to 10000, and zero or
				// negative also becomes 10000.
				if (handlerLogMaxSize <= 0 || handlerLogMaxSize > 10000)
					handlerLogMaxSize = 10000;
				String scope = parameters
						.getProperty(PM_HANDLER_LOG_PROTOCOL_SCOPE);
				// "*" leaves the scope set null, which matches every protocol; an absent or empty
				// value gives an empty set that matches none. "a; b;;c" yields {a, b, c}.
				if (scope == null || !scope.equals("*")) {
					handlerLogProtocolScope = new HashSet<String>();
					if (scope != null && scope.length() > 0) {
						String[] sa = scope.split(";");
						for (String t : sa) {
							t = t.trim();
							if (t.length() > 0)
								handlerLogProtocolScope.add(t);
						}
					}
				}
				scope = parameters.getProperty(PM_HANDLER_LOG_COMMAND_SCOPE);
				if (scope == null || !scope.equals("*")) {
					handlerLogCommandScope = new HashSet<String>();
					if (scope != null && scope.length() > 0) {
						// The "$file(name)" form reads command names from a resource, one per
						// line, skipping blank lines and lines starting with '#'; if the file is
						// missing the set stays empty and the problem is logged.
						if (scope.startsWith("$file(") && scope.endsWith(")")) {
							ArrayList<String> al = new ArrayList<String>();
							// Removes the six characters "$file(" and the closing ")" to leave the
							// resource name.
							fileName = scope.substring(6, scope.length() - 1);
							stream = ResourceLocater.loadStream(fileName);
							if (stream != null) {
								BufferedReader r = new BufferedReader(
										new InputStreamReader(stream));
								try {
									String t;
									while ((t = r.readLine()) != null) {
										t = t.trim();
										if (t.length() > 0) {
											if (t.charAt(0) == '#')
												continue;
											else
												al.add(t);
										}
									}
								} catch (IOException e) {
									log(ExceptionFormat.format(e), true);
								} finally {
									try {
										stream.close();
									} catch (IOException e) {
									}
								}
								handlerLogCommandScope.addAll(al);
							} else
								log(
										MessageFormat
												.format(
														res
																.getString("MSG_MISSING_CONFIG_FILE"),
														fileName), true);
						} else {
							String[] sa = scope.split(";");
							for (String t : sa) {
								t = t.trim();
								if (t.length() > 0)
									handlerLogCommandScope.add(t);
							}
						}
					}
				}
				handlerLogTimeConsumedThreshold = getIntegerParameter(
						PM_HANDLER_LOG_TIME_CONSUMED_THRESHOLD, -1);
				handlerLogFrameRequestSizeThreshold = getIntegerParameter(
						PM_HANDLER_LOG_FRAME_REQUEST_SIZE_THRESHOLD, -1);
				handlerLogFrameReplySizeThreshold = getIntegerParameter(
						PM_HANDLER_LOG_FRAME_REPLY_SIZE_THRESHOLD, -1);
				handlerLogFrameRequestIncluded = parameters.getProperty(
						PM_HANDLER_LOG_FRAME_REQUEST_INCLUDED, "F")
						.equalsIgnoreCase("T");
				handlerLogFrameReplyIncluded = parameters.getProperty(
						PM_HANDLER_LOG_FRAME_REPLY_INCLUDED, "F")
						.equalsIgnoreCase("T");
			}
			// A positive monitor threshold below one second is raised to 1000 ms.
			handlerMonitorTimeConsumedThreshold = getIntegerParameter(
					PM_HANDLER_MONITOR_TIME_CONSUMED_THRESHOLD, -1);
			if (handlerMonitorTimeConsumedThreshold > 0
					&& handlerMonitorTimeConsumedThreshold < 1000)
				handlerMonitorTimeConsumedThreshold = 1000;
			gcInterval = getIntegerParameter(PM_GC_INTERVAL, -1);
			// A positive gc interval below ten minutes is raised to 600000 ms.
			if (gcInterval > 0 && gcInterval < 10 * 60 * 1000)
				gcInterval = 10 * 60 * 1000;
			// trace changes only when the key is present; otherwise it keeps its false default.
			s1 = parameters.getProperty(PM_TRACE_SESSION_EVENT);
			if (s1 != null)
				trace = s1.equalsIgnoreCase("T");

			String packageDefineFile = parameters
					.getProperty(PM_PACKAGE_DEFINE_FILE);
			// Without package_define_file the format table stays null and getFormatTable returns
			// null.
			if (packageDefineFile != null && packageDefineFile.length() > 0)
				formatTable = new RecordFormatTable(packageDefineFile);

			// link files are named "<service>$<link>.rso" or "~$<link>.rso"
			String[] fileNames = LaunchPath.listFileNames(".rso");
			// A "~$" file is skipped when linkTable already has that name, while a
			// service-specific file always overwrites, so the service-specific file wins whichever
			// order the names are listed in.
			for (String x : fileNames) {
				// indexOf(...) == 0 works as a starts-with test; "any" is true only for names that
				// are not service-specific.
				boolean own = x.indexOf(getName() + "$") == 0;
				boolean any = !own && x.indexOf("~$") == 0;
				if (own || any) {
					// Strips the prefix and "$" plus the ".rso" suffix: for service "A",
					// "A$db.rso" and "~$db.rso" both give the link name "db".
					String linkName = x.substring((own ? getName() : "~")
							.length() + 1, x.length() - 4);
					if (!any || !linkTable.containsKey(linkName)) {
						Properties linkProperties = new Properties();
						try {
							stream = ResourceLocater.loadStream(x);
							if (stream != null) {
								try {
									linkProperties.load(stream);
									linkTable.put(linkName, linkProperties);
								} catch (Throwable e) {
									System.out.println(e.getMessage());
								}
								try {
									stream.close();
								} catch (Throwable e) {
								}
							}
						} catch (Throwable e) {
							System.out.println(e.getMessage());
						}
					}
				}
			}

			// Consumer used by getLink, popLink and pushLink to reach remote services described in
			// linkTable.
			links = ConsumerFactory.getConsumer(null, name);
			// The subclass hook runs before the status becomes RUNNING and before the listener
			// first calls accept(); the listener calls it again after a failed accept.
			prepare();
			setStatus(STATUS_RUNNING);
			// Dispatcher thread: turns queued raw channels into registered, ready sessions one at
			// a time.
			dispatcher = new Thread(new Runnable() {
				@SuppressWarnings("unchecked")
				public void run() {
					// Sleeps on the channels monitor only while the queue is empty; an interrupt
					// during the wait ends the thread.
					while (!status.equals(STATUS_STOPPED)) {
						synchronized (channels) {
							if (channels.size() == 0) {
								try {
									channels.wait();
								} catch (InterruptedException e) {
									return;
								}
							}
						}
						// The status is checked again after waking so a stop that happens during
						// the wait is not followed by more session setup.
						if (status.equals(STATUS_STOPPED))
							break;
						while (channels.size() > 0) {
							Object o = channels.remove(0);
							ServerSession session = null;
							String sessionId = null;
							try {
								// When the limit is reached an exception is thrown before any
								// session exists, so the catch below closes the raw channel
								// through closeChannel(o).
								if (maxSessions > 0
										&& sessions.size() >= maxSessions)
									throw new Exception(
											MessageFormat
													.format(
															res
																	.getString("MSG_EXCEEDS_MAX_SESSIONS_LIMIT"),
															maxSessions, name));
								sessionId = fetchSessionId();
								if (trace)
									log(
											MessageFormat
													.format(
															res
																	.getString("MSG_SESSION_REACHED"),
															getName(),
															sessionId,
															"N/A",
															sessions.size()),
											true);
								session = new ServerSession(Service.this,
										createSessionChannel(o), sessionId);
								if (trace)
									log(
											MessageFormat
													.format(
															res
																	.getString("MSG_SESSION_CREATED"),
															getName(),
															sessionId,
															session
																	.getChannel()
																	.getProperty(
																			"remoteAddress"),
															sessions.size()),
											true);
								session.setObjectParserType(objectParserType);
								// bind to the least loaded sender and receiver
								int k = -1;
								// k holds the index of the lowest session count so far and m that
								// count; a dead sender is replaced before it is counted, and the
								// scan stops early once a sender with zero sessions is found.
								// Counts [3, 1, 0, 5] select index 2 and stop there.
								int m = Integer.MAX_VALUE;
								for (int i = 0; i < senders.length; i++) {
									if (!senders[i].isAlive()) {
										senders[i].close();
										senders[i] = createSender(senderBufferSize);
									}
									int n = senders[i].getSessionCount();
									if (n < m) {
										k = i;
										m = n;
									}
									if (m == 0)
										break;
								}
								if (k >= 0)
									senders[k].bindSession(session);
								// The receivers are scanned the same way, replacing dead ones and
								// choosing the least loaded.
								k = -1;
								m = Integer.MAX_VALUE;
								for (int i = 0; i < receivers.length; i++) {
									if (!receivers[i].isAlive()) {
										receivers[i].close();
										receivers[i] = createReceiver(receiverBufferSize);
									}
									int n = receivers[i].getSessionCount();
									if (n < m) {
										k = i;
										m = n;
									}
									if (m == 0)
										break;
								}
								if (k >= 0)
									receivers[k].bindSession(session);
								// The session is registered before the handshake, so a close
								// during setup can find and remove it through sessionClosed.
								sessions.put(sessionId, session);
								if (trace)
									log(
											MessageFormat
													.format(
															res
																	.getString("MSG_SESSION_ACCEPTED"),
															getName(),
															sessionId,
															session
																	.getChannel()
																	.getProperty(
																			"remoteAddress"),
															sessions.size()),
											true);
								if (handshakeRequired) {
									// The handshake map carries the parser type (when set), the
									// session id, the compression name and the encryption name;
									// with DES the encryption entry is "DES:" plus 16 hex digits
									// of the key, and with NONE the appended text is empty, giving
									// "NONE:".
									HashMap m1 = new HashMap();
									if (objectParserType != null
											&& objectParserType.length() > 0)
										m1.put(
												"object_parser_type",
												objectParserType);
									m1.put("session_id", sessionId);
									m1.put("session_id", sessionId);
									m1.put("compress_arithmetic",
											compressArithmetic);
									String t1 = "";
									byte[] ba = null;
									if (encryptArithmetic
											.equals("DES")) {
										// Eight random bytes form the per-session DES key:
										// hex-encoded for the peer in the map, and passed as raw
										// bytes to the data controller below.
										SecureRandom r = new SecureRandom();
										ba = new byte[8];
										r.nextBytes(ba);
										t1 = StringUtilities.encodeHexString(ba);
									}
									m1
											.put("encrypt_arithmetic",
													encryptArithmetic
															+ (t1 != null ? ":"
																	: "")
															+ t1);
									byte[] ba1 = null;
									// The UNIVERSAL parser gets a plain "{key=value;key=value}"
									// text in the map's iteration order; any other type is
									// serialized with the serializer for the session's parser
									// type.
									if (objectParserType != null
											&& objectParserType
													.equals("UNIVERSAL")) {
										StringBuffer sb = new StringBuffer();
										sb.append('{');
										for (String t : (Set<String>) m1
												.keySet()) {
											if (sb.length() > 1)
												sb.append(";");
											sb.append(t + "=" + m1.get(t));
										}
										sb.append('}');
										ba1 = sb.toString().getBytes();
									} else {
										ObjectSerializer s = ObjectParserFactory
												.getSerializer(session
														.getObjectParserType());
										try {
											s.open();
											s.writeObject(m1);
											ba1 = s.export();
										} finally {
											// The serializer is closed even when writing or
											// exporting throws.
											s.close();
										}
									}
									// The data controller gets the same compression and key that
									// were advertised in the map, so both ends agree.
									session.getDataController()
											.setCompressArithmetic(
													compressArithmetic);
									if (encryptArithmetic
											.equals("DES"))
										session.getDataController()
												.setEncryptDes(
														encryptArithmetic, ba);
									else
										session
												.getDataController()
												.setEncryptDes(
														"NONE",
														null);
									session.ready(ba1);
								} else
									session.selfReady();
								if (trace)
									log(
											MessageFormat
													.format(
															res
																	.getString("MSG_SESSION_READY"),
															getName(),
															sessionId,
															session
																	.getChannel()
																	.getProperty(
																			"remoteAddress"),
															sessions.size()),
											true);
								// A session that was closed during setup is turned into an
								// InterruptedException, which skips the error log but still runs
								// the cleanup.
								if (session.getStatus()
										.equals("CLOSING")
										|| session.getStatus().equals(
												"CLOSED"))
									throw new InterruptedException();
							} catch (Throwable e) {
								if (!(e instanceof InterruptedException))
									log(e.getMessage(), true);
								// Each cleanup step is guarded on its own, so a failure to close
								// the channel does not stop the unbinding from the receiver and
								// sender.
								if (session != null) {
									sessions.remove(sessionId);
									try {
										session.getChannel().closeChannel();
									} catch (Throwable e1) {
									}
									try {
										session.getReceiver().unbindSession(
												session);
									} catch (Throwable e2) {
									}
									try {
										session.getSender().unbindSession(
												session);
									} catch (Throwable e2) {
									}
								} else
									// refused before its session exists
									closeChannel(o);
							}
						}
					}
				}
			}, name + "_Dispatcher");
			dispatcher.setDaemon(isDaemon);
			dispatcher.start();
			// Listener thread: runs plug-in setup, then loops accepting channels and handing them
			// to the dispatcher until the status is STOPPED, then runs plug-in cleanup.
			listener = new Thread(new Runnable() {
				public void run() {
					String defaultDataSource = getParameters().getProperty(
							"default_data_source");
					// The data-source defaults are set in TxBase around the plug-in calls and
					// reset to null when the loop ends.
					TxBase.setDefaultDs(defaultDataSource);
					TxBase.setDsValidTypes(getParameters().getProperty(
							"data_source_valid_types"));
					try {
						KernelPlugInHome kph = (KernelPlugInHome) WaiterFactory
								.getWaiter(KernelPlugInHome.class);
						VariantHolder<String> msg = new VariantHolder<String>();
						// A failed initializeService is only logged; the listener still goes on to
						// accept connections.
						if (!kph.initializeService(Service.this, msg))
							throw new Exception(msg.value);
					} catch (Throwable e) {
						log(e.getMessage(), true);
					}
					while (!status.equals(STATUS_STOPPED)) {
						Object[] oa = null;
						try {
							// accept() may return a batch of channels. On failure while not
							// stopped, the listener closes, waits two seconds, calls prepare() and
							// retries, and it keeps retrying even when that recovery throws.
							oa = accept();
						} catch (Throwable e) {
							if (status.equals(STATUS_STOPPED))
								break;
							log(ExceptionFormat.format(e), true);
							try {
								doClose();
								Thread.sleep(2000);
								prepare();
								continue;
							} catch (Throwable e1) {
								if (!(e instanceof InterruptedException))
									log(ExceptionFormat.format(e1), true);
								continue;
							}
						}

						// j counts channels queued since the last notify: a batch of 25 wakes the
						// dispatcher after the 10th and 20th channels and once more for the last
						// 5.
						int j = 0;
						for (Object o : oa) {
							// When not RUNNING the channel is closed at once; STOPPED then
							// abandons the rest of the batch, while PAUSED moves on to the next
							// channel.
							if (!status.equals(STATUS_RUNNING))
								closeChannel(o);
							if (status.equals(STATUS_STOPPED))
								break;
							if (status.equals(STATUS_PAUSED))
								continue;
							channels.add(o);
							j++;
							if (j == 10) {
								synchronized (channels) {
									channels.notify();
									j = 0;
								}
							}
						}
						if (j > 0) {
							synchronized (channels) {
								channels.notify();
							}
						}
					}
					// Plug-in cleanup runs once after the loop ends; a false result or an
					// exception is only logged.
					try {
						KernelPlugInHome kph = (KernelPlugInHome) WaiterFactory
								.getWaiter(KernelPlugInHome.class);
						VariantHolder<String> msg = new VariantHolder<String>();
						if (!kph.cleanUpService(Service.this, msg))
							log(msg.value, true);
					} catch (Throwable e) {
						log(e.getMessage(), true);
					}
					TxBase.setDefaultDs(null);
					TxBase.setDsValidTypes(null);
				}
			}, name + "_Listener");
			listener.setDaemon(isDaemon);
			listener.start();
			// periodically verifies the license and closes the service when it fails
			guardTimer = new Timer(name + "_Guard", true);
			// The first check runs at a random time 10 to 20 minutes after startup, then every
			// hour; the daemon timer does not keep the JVM alive.
			guardTimer.schedule(new java.util.TimerTask() {
				// Ensures the detector check runs only on the first pass that reaches it.
				private boolean checked = false;

				@Override
				public void run() {
					String defaultDataSource = getParameters().getProperty(
							"default_data_source");
					TxBase.setDefaultDs(defaultDataSource);
					TxBase.setDsValidTypes(getParameters().getProperty(
							"data_source_valid_types"));
					try {
						// Builds the checksum input from the sorted keys as concatenated
						// "key=value" pairs with no separator, leaving out the checksum key
						// itself: {b=2, a=1, ckc=x} gives "a=1b=2".
						String[] sa2 = (String[]) license.keySet().toArray(
								new String[0]);
						Arrays.sort(sa2);
						StringBuffer sb = new StringBuffer();
						for (String key : sa2) {
							if (!key.equals(LICENSE_CKC_KEY))
								sb.append(key + "=" + license.getProperty(key));
						}
						String licenseId = license.getProperty(LICENSE_ID_KEY);
						String ckc = license.getProperty(LICENSE_CKC_KEY);
						KernelPlugInHome kph = (KernelPlugInHome) WaiterFactory
								.getWaiter(KernelPlugInHome.class);
						if (!checked) {
							String s = license.getProperty(LICENSE_PEST_KEY);
							if (s != null && s.length() > 0) {
								if (!PestDetector.detect(Encrypter.decrypt(s)))
									throw new Exception(PEST_DETECTED_MESSAGE);
							}
							checked = true;
						}
						// Fails when the id or checksum is missing, or when the checksum does not
						// match the generator selected by licenseCkcExValue: generateCkc when it
						// is null, generateCkcEx with that value otherwise.
						if (licenseId == null
								|| licenseId.length() == 0
								|| ckc == null
								|| ckc.length() == 0
								|| (licenseCkcExValue != null || !ckc
										.equals(Encrypter.generateCkc(licenseId,
												sb.toString())))
								&& (licenseCkcExValue == null || !ckc
										.equals(Encrypter.generateCkcEx(
												licenseId, sb.toString(),
												licenseCkcExValue))))
							throw new Exception(LICENSE_INVALID_MESSAGE);
						// The expiry date uses yyyyMMdd; an absent or unparsable date, or a null
						// time from the plug-in, skips the check, and the license counts as
						// expired once the date is at or before the plug-in's current time.
						Date expireDate = null;
						try {
							expireDate = (new SimpleDateFormat("yyyyMMdd"))
									.parse(license
											.getProperty(LICENSE_EXPIRE_DATE_KEY));
						} catch (Throwable e) {
						}
						if (expireDate != null) {
							Date now = null;
							try {
								now = kph.now(Service.this);
							} catch (Throwable e) {
							}
							if (now != null
									&& expireDate.compareTo(now) <= 0)
								throw new Exception(MessageFormat.format(
										LICENSE_EXPIRED_MESSAGE, expireDate));
						}
						// Refreshes the licensed data-source types on every successful pass.
						getParameters().setProperty(
								"data_source_valid_types",
								license
										.getProperty(LICENSE_VALID_TYPES_KEY,
												""));
						// An absent or non-numeric user limit becomes -1 and skips the check; a
						// count that cannot be read stays 0, and the check fails only when the
						// count is strictly greater than the limit.
						int maxUsers = -1;
						try {
							maxUsers = Integer.parseInt(license
									.getProperty(LICENSE_MAX_USERS_KEY));
						} catch (Throwable e) {
						}
						if (maxUsers > 0) {
							int userCount = 0;
							try {
								userCount = kph.getUserCount();
							} catch (Throwable e2) {
							}
							if (maxUsers < userCount)
								throw new Exception(MessageFormat.format(
										USER_LIMIT_MESSAGE, maxUsers));
						}
						// The machine limit follows the same rules as the user limit, using the
						// plug-in's machine count.
						int maxMachines = -1;
						try {
							maxMachines = Integer.parseInt(license
									.getProperty(LICENSE_MAX_MACHINES_KEY));
						} catch (Throwable e) {
						}
						if (maxMachines > 0) {
							int machineCount = 0;
							try {
								machineCount = kph.getMachineCount();
							} catch (Throwable e3) {
							}
							if (maxMachines < machineCount)
								throw new Exception(MessageFormat.format(
										MACHINE_LIMIT_MESSAGE, maxMachines));
						}
						// The machine gene is fetched once and cached in machineGene, then
						// compared exactly with the licensed value.
						String s = license.getProperty(LICENSE_MACHINE_GENE_KEY);
						if (s != null && s.length() > 0) {
							if (machineGene == null)
								machineGene = MachineInformation.getInstance()
										.getGene();
							if (!machineGene.equals(s))
								throw new Exception(MessageFormat.format(
										MACHINE_MISMATCH_MESSAGE, getOwner()
												.getName(), getName()));
						}
						s = license.getProperty(LICENSE_GENE_CHECK_KEY);
						if (s != null && s.length() > 0) {
							if (machineGene == null)
								machineGene = MachineInformation.getInstance()
										.getGene();
							// The decrypted gene must look like "A:C:B@D", with the second ':'
							// after the first and the last '@' after that, and C must equal
							// generateCkc of A, B and D joined; any other shape fails.
							String gene = Encrypter.decrypt(machineGene);
							int k0 = gene.indexOf(':');
							int k1 = k0 >= 0 ? gene.indexOf(':', k0 + 1) : -1;
							int k2 = gene.lastIndexOf('@');
							if (k0 < 0
									|| !(k1 > k0)
									|| !(k2 > k1)
									|| !gene
											.substring(k0 + 1, k1)
											.equals(
													Encrypter
															.generateCkc(gene
																	.substring(
																			0,
																			k0)
																	+ gene
																			.substring(
																					k1 + 1,
																					k2)
																	+ gene
																			.substring(k2 + 1)))) {
								throw new Exception(MessageFormat.format(
										GENE_INVALID_MESSAGE, getName()));
							}
						}
						// The decrypted value has the form "class#method", and without '#' the
						// method name "unknown" is looked up. The static method receives this
						// service and a message holder; it fails the check only by returning
						// false, while an exception during the call is only logged.
						s = license.getProperty(LICENSE_CHECK_METHOD_KEY);
						if (s != null && s.length() > 0) {
							s = Encrypter.decrypt(s);
							int k = s.indexOf('#');
							String methodName = "unknown";
							if (k >= 0) {
								methodName = s.substring(k + 1);
								s = s.substring(0, k);
							}
							Class<?> c = Class.forName(s);
							VariantHolder<String> msg = new VariantHolder<String>();
							Method m = c.getMethod(methodName, new Class[] {
									Service.class, VariantHolder.class });
							Object o = null;
							try {
								o = m
										.invoke(null, new Object[] {
												Service.this, msg });
							} catch (Throwable e) {
								log(e.getMessage(), true);
							}
							if (o != null && !(Boolean) o)
								throw new Exception(msg.value);
						}
						// A false result or an exception from checkUpService is logged here and
						// does not close the service.
						try {
							VariantHolder<String> msg = new VariantHolder<String>();
							if (!kph.checkUpService(Service.this, msg))
								throw new Exception(msg.value);
						} catch (Throwable e) {
							log(e.getMessage(), true);
						}
					} catch (Throwable e) {
						log(e.getMessage(), true);
						close();
						try {
							Thread.sleep(Math.round(60 * 1000 * Math.random()));
						} catch (InterruptedException e1) {
						}
					}
					TxBase.setDefaultDs(null);
					TxBase.setDsValidTypes(null);
				}
			}, Math.round((10 * 60 * 1000) * (1 + Math.random())), 60 * 60
					* 1000);
			// The monitor timer is scheduled when any of its duties is enabled; with the default
			// cowork and stream periods this condition holds.
			if (sessionAliveCheckingInterval > 0 || sessionMaxIdlePeriod > 0
					|| coworkTokenLifePeriod > 0 || inputStreamMaxIdlePeriod > 0
					|| serviceOverviewStatisticsInterval > 0
					|| handlerMonitorTimeConsumedThreshold > 0
					|| gcInterval > 0) {
				// the smallest positive interval, but at least 10 seconds
				int k = Math
						.max(
								Math.min(
								Math
										.min(
												Math
														.min(
																Math
																		.min(
																				Math
																						.min(
																								Math
																										.min(
																												sessionAliveCheckingInterval <= 0 ? Integer.MAX_VALUE
																														: sessionAliveCheckingInterval,
																												sessionMaxIdlePeriod <= 0 ? Integer.MAX_VALUE
																														: sessionMaxIdlePeriod),
																								coworkTokenLifePeriod <= 0 ? Integer.MAX_VALUE
																										: coworkTokenLifePeriod),
																				inputStreamMaxIdlePeriod <= 0 ? Integer.MAX_VALUE
																						: inputStreamMaxIdlePeriod),
																serviceOverviewStatisticsInterval <= 0 ? Integer.MAX_VALUE
																		: serviceOverviewStatisticsInterval),
														handlerMonitorTimeConsumedThreshold <= 0 ? Integer.MAX_VALUE
																: handlerMonitorTimeConsumedThreshold),
										gcInterval <= 0 ? Integer.MAX_VALUE
												: gcInterval), 10 * 1000);
				// The period k is the smallest enabled value, but at least 10 s: alive 30000,
				// cowork and stream 60000, and the rest off give 30000; with only gc at 600000 and
				// the two 60000 defaults, it gives 60000.
				monitorTimer = new Timer(name + "_Monitor", true);
				monitorTimer.schedule(new java.util.TimerTask() {
					// Times of the last gc, handler check and overview sample; each of these jobs
					// runs only when its own interval has passed since that time, even though the
					// timer fires every k ms.
					private Date gcTime = new Date();
					private Date handlerMonitorTime = new Date();
					private Date overviewTime = new Date();

					public void run() {
						Date now = new Date();
						Calendar c = Calendar.getInstance();

						// Cowork tokens and input streams older than these two cut-off times are
						// purged from each session.
						c.setTime(now);
						c.add(Calendar.MILLISECOND, -coworkTokenLifePeriod);
						Date coworkPurgeBound = c.getTime();

						c.setTime(now);
						c.add(Calendar.MILLISECOND, -inputStreamMaxIdlePeriod);
						Date streamPurgeBound = c.getTime();

						try {
							// Iterates over a copy of the ids so sessions can close and remove
							// themselves during the pass.
							String[] sa = sessions.keySet().toArray(
									new String[0]);
							for (String sessionId : sa) {
								JobContainable jc = sessions.get(sessionId);
								if (jc != null && jc instanceof Session) {
									Session session = (Session) jc;
									if (coworkTokenLifePeriod > 0)
										session.clearCowork(coworkPurgeBound);
									if (inputStreamMaxIdlePeriod > 0) {
										session
												.clearLocalInputStream(streamPurgeBound);
										session
												.clearRemoteInputStream(streamPurgeBound);
									}
									// Sessions that are service links are exempt from the timeout
									// rules; a session still ESTABLISHING more than 60 s after
									// connecting is closed.
									if (!session.isServiceLink()) {
										String status = session.getStatus();
										if (status
												.equals("ESTABLISHING")
												&& session
														.getWhenConnected()
														.getTime() + 60 * 1000 < now
														.getTime())
											session.close(true);
										else {
											// Liveness uses the last heartbeat, or the connect
											// time when no heartbeat has arrived, and closes the
											// session once the interval has passed since then.
											if (sessionAliveCheckingInterval > 0) {
												Date lastSessionActiveAt = session
														.getLastHeartBeatAt();
												if (lastSessionActiveAt == null)
													lastSessionActiveAt = session
															.getWhenConnected();
												if (lastSessionActiveAt.getTime()
														+ sessionAliveCheckingInterval < now
														.getTime()) {
													session.close(true);
													continue;
												}
											}
											// Only IDLE sessions can time out: the last activity
											// is the latest of the connect, last-received and
											// last-sent times.
											if (sessionMaxIdlePeriod > 0
													&& status
															.equals("IDLE")) {
												Date lastActiveAt = session
														.getWhenConnected();
												Date _lastActiveAt = session
														.getLastFrameReceivedAt();
												if (_lastActiveAt != null
														&& _lastActiveAt
																.compareTo(lastActiveAt) > 0)
													lastActiveAt = _lastActiveAt;
												_lastActiveAt = session
														.getLastFrameSentAt();
												if (_lastActiveAt != null
														&& _lastActiveAt
																.compareTo(lastActiveAt) > 0)
													lastActiveAt = _lastActiveAt;
												if (lastActiveAt.getTime()
														+ sessionMaxIdlePeriod < now
														.getTime()) {
													session.close(true);
													continue;
												}
											}
											// An isolated session with no remaining references is
											// recalled.
											if (session.isIsolated()
													&& session.getRef() <= 0) {
												session.recall();
											}
										}
									}
								}
							}
						} catch (Throwable e) {
						}
						if (serviceOverviewStatisticsInterval > 0
								&& now.getTime() > overviewTime.getTime()
										+ serviceOverviewStatisticsInterval) {
							// Adds one sample of the session and queue counts to the current
							// overview fragment; times counts the samples, so a total divided by
							// times gives the mean.
							int i1 = sessions.size();
							int i2 = handlerQueue.getOccupiedCount();
							int i3 = handlerQueue.getQueuerCount();
							int i4 = hookQueue.getOccupiedCount();
							int i5 = hookQueue.getQueuerCount();
							int i6 = clerkQueue.getOccupiedCount();
							int i7 = clerkQueue.getQueuerCount();
							synchronized (currentOverviewFragment) {
								currentOverviewFragment.summary.totalSession += i1;
								currentOverviewFragment.summary.totalActiveHandler += i2;
								currentOverviewFragment.summary.totalQueuerHandler += i3;
								currentOverviewFragment.summary.totalActiveHook += i4;
								currentOverviewFragment.summary.totalQueuerHook += i5;
								currentOverviewFragment.summary.totalActiveClerk += i6;
								currentOverviewFragment.summary.totalQueuerClerk += i7;
								currentOverviewFragment.summary.times++;
							}
							overviewTime = now;
						}
						if (handlerMonitorTimeConsumedThreshold > 0
								&& now.getTime() > handlerMonitorTime.getTime()
										+ handlerMonitorTimeConsumedThreshold) {
							// Logs every handler that has been running longer than the threshold,
							// with its start time, elapsed ms, request size, reply size or "-",
							// protocol and command.
							SessionHandler[] shs = handlerQueue.getSeats()
									.toArray(new SessionHandler[0]);
							for (SessionHandler sh : shs) {
								Date startTime = sh.getStartTime();
								if (startTime != null
										&& startTime.getTime()
												+ handlerMonitorTimeConsumedThreshold < now
												.getTime())
									try {
										MessageFrame fr = sh.getFrameRequest();
										MessageFrame fr2 = sh.getFrameReply();
										log(
												MessageFormat
														.format(
																res
																		.getString("MSG_HANDLER_LOG"),
																startTime,
																new Date()
																		.getTime()
																		- startTime
																				.getTime(),
																(fr.data != null ? fr.data.length
																		: 0),
																(fr2 == null ? "-"
																		: (fr2.data != null ? fr2.data.length
																				: 0)),
																fr.protocol,
																sh.getCommand()),
														true);
									} catch (Throwable e) {
									}
							}
							handlerMonitorTime = now;
						}
						// Requests a full garbage collection at most once per gcInterval.
						if (gcInterval > 0
								&& now.getTime() > gcTime.getTime()
										+ gcInterval)
							try {
								System.gc();
								gcTime = now;
							} catch (Throwable e) {
							}
					}
				}, k, k);
			}
			// Statistician: every interval it closes the current fragments, hands the finished
			// data to the logger and trims what is kept in memory.
			if (serviceStatisticsInterval > 0) {
				statisticianTimer = new Timer(name + "_Statistician", true);
				statisticianTimer.schedule(new java.util.TimerTask() {
					public void run() {
						try {
							if (serviceOverviewStatistics) {
								ServiceOverviewFragment fragmentToSave;
								// The fragment is copied and reset under its own lock, so counts
								// added by concurrent handlers land in either the saved copy or
								// the new period.
								synchronized (currentOverviewFragment) {
									currentOverviewFragment.toTime = new Date();
									fragmentToSave = (ServiceOverviewFragment) currentOverviewFragment
											.duplicate();
									currentOverviewFragment.reset();
								}
								overviewFragmentList.add(fragmentToSave);
							}
							if (handlerStatistics) {
								SessionHandler[] shs = handlerQueue.getSeats()
										.toArray(new SessionHandler[0]);
								// Busy handlers record an interim snapshot (event 3), so a long
								// invocation's time is split across the periods it spans.
								for (SessionHandler sh : shs) {
									if (!sh.isIdle() && sh.getCommand() != null)
										notifyHanderEvent(sh, 3);
								}
								InvocationFragment fragmentToSave;
								synchronized (currentInvocationFragment) {
									currentInvocationFragment.toTime = new Date();
									fragmentToSave = (InvocationFragment) currentInvocationFragment
											.duplicate();
									currentInvocationFragment.reset();
								}
								invocationFragmentList.add(fragmentToSave);
							}
							if (handlerLog) {
								if (latestInvocationCourseList.size() > 0)
									synchronized (latestInvocationCourseList) {
										invocationCourseList
												.addAll(latestInvocationCourseList);
										latestInvocationCourseList.clear();
									}
							}
							// Each list is cleared only after a successful save; when a save
							// fails, the data stays and is retried on the next run.
							if (serviceStatisticsLogger != null) {
								if (serviceOverviewStatistics
										&& overviewFragmentList.size() > 0)
									try {
										serviceStatisticsLogger
												.saveOverviewFragmentList(
														Service.this,
														overviewFragmentList);
										overviewFragmentList.clear();
									} catch (Exception e) {
										log(ExceptionFormat.format(e), true);
									}
								if (handlerStatistics
										&& invocationFragmentList.size() > 0)
									try {
										serviceStatisticsLogger
												.saveInvocationFragmentList(
														Service.this,
														invocationFragmentList);
										invocationFragmentList.clear();
									} catch (Exception e) {
										log(ExceptionFormat.format(e), true);
									}
								if (handlerLog
										&& invocationCourseList.size() > 0)
									try {
										serviceStatisticsLogger
												.saveInvocationCourseList(
														Service.this,
														invocationCourseList);
										invocationCourseList.clear();
									} catch (Exception e) {
										log(ExceptionFormat.format(e), true);
									}
							}
							// Drops the oldest entries so that each list keeps at most its
							// configured maximum.
							if (serviceOverviewStatistics)
								while (overviewFragmentList.size() > serviceStatisticsMaxFragments)
									overviewFragmentList.remove(0);
							if (handlerStatistics)
								while (invocationFragmentList.size() > serviceStatisticsMaxFragments)
									invocationFragmentList.remove(0);
							if (handlerLog)
								while (invocationCourseList.size() > handlerLogMaxSize)
									invocationCourseList.remove(0);
						} catch (Throwable e) {
							log(ExceptionFormat.format(e), true);
						}
					}
				}, serviceStatisticsInterval, serviceStatisticsInterval);
			}
			// Killer: interrupts each registered thread once its deadline is reached and removes
			// it from transientZone.
			if (transientZoneCheckingInterval > 0) {
				killerTimer = new Timer(name + "_Killer", true);
				killerTimer.schedule(new java.util.TimerTask() {
					public void run() {
						try {
							Date now = new Date();
							Thread[] ta = transientZone.keySet().toArray(
									new Thread[0]);
							for (Thread t : ta) {
								Date timeLimit = transientZone.get(t);
								if (timeLimit != null
										&& now.compareTo(timeLimit) >= 0) {
									t.interrupt();
									transientZone.remove(t);
								}
							}
						} catch (Throwable e) {
						}
					}
				}, transientZoneCheckingInterval, transientZoneCheckingInterval);
			}
			log(MessageFormat.format(res.getString("MSG_SERVICE_IS_ONLINE"),
					name), true);
		} else
			throw new Exception(MessageFormat.format(res
					.getString("MSG_MISSING_CONFIG_FILE"), fileName));
	}

	/**
	 * Closes the service log file when the object is finalized; errors while closing are ignored.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (logFile != null)
			try {
				logFile.close();
			} catch (Throwable e) {
			}

		super.finalize();
	}

	/**
	 * Greeting bytes; the default is empty and subclasses may override it.
	 */
	protected byte[] buildGreeting() {
		return new byte[0];
	}

	/**
	 * Returns defaultValue for an absent or empty parameter and throws an invalid-parameter error
	 * for non-numeric text: "" gives the default, "abc" throws.
	 */
	protected int getIntegerParameter(String parameterName, int defaultValue)
			throws Exception {
		String s = parameters.getProperty(parameterName);
		if (s == null || s.length() == 0)
			return defaultValue;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new Exception(MessageFormat.format(res
					.getString("MSG_INVALID_PARAMETER"), s, parameterName));
		}
	}

	/**
	 * Ids are increasing decimal strings taken under a lock, so concurrent callers never receive
	 * the same id.
	 */
	protected String fetchSessionId() {
		synchronized (fetchSessionLock) {
			return Integer.toString(++sessionIdSequence);
		}
	}

	public MeetingContainable getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	public Properties getParameters() {
		return parameters;
	}

	public Properties getLicense() {
		return license;
	}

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

	/**
	 * Called when a session closes; it removes the session by its context id and, when tracing,
	 * logs the remote address, or "N/A" if none is known.
	 */
	public void sessionClosed(JobContainable session) {
		String sessionId = session.getContext().getSessionId();
		sessions.remove(sessionId);
		if (trace) {
			String remoteAddress = null;
			if (((Session) session).getChannel() == null
					|| (remoteAddress = (String) ((Session) session)
							.getChannel().getProperty(
									"remoteAddress")) == null)
				remoteAddress = "N/A";
			log(MessageFormat.format(res.getString("MSG_SESSION_CLOSED"),
					getName(), sessionId, remoteAddress, sessions.size()), true);
		}
	}

	/**
	 * Only a running service can be paused; while paused, the listener closes each channel it
	 * accepts. The flag argument does not change this behaviour.
	 */
	public void pause(boolean pauseNewConnection) {
		if (status.equals(STATUS_RUNNING))
			setStatus(STATUS_PAUSED);
		else
			throw new IllegalStateException(MessageFormat.format(res
					.getString("MSG_SERVICE_CAN_NOT_BE_PAUSED"), getName()));
	}

	/**
	 * Only a paused service can be resumed; any other state throws IllegalStateException.
	 */
	public void resume() {
		if (status.equals(STATUS_PAUSED))
			setStatus(STATUS_RUNNING);
		else
			throw new IllegalStateException(MessageFormat.format(res
					.getString("MSG_SERVICE_CAN_NOT_BE_RESUMED"), getName()));
	}

	/**
	 * Repeated calls return at once; the status is set to STOPPED first, so the listener and
	 * dispatcher loops exit and newly accepted channels are closed.
	 */
	public void close() {
		if (getStatus().equals(STATUS_STOPPED))
			return;
		log(MessageFormat.format(res.getString("MSG_CLOSING_SERVICE"), name),
				true);
		setStatus(STATUS_STOPPED);
		// Removes the "SERVICE.<name>.PORT_NO" entry from ApplicationGlobal.
		ApplicationGlobal.remove(new StringBuilder("SERVICE.").append(name)
				.append(".PORT_NO").toString());
		if (trace)
			log(MessageFormat
					.format(res.getString("MSG_CLOSING_SESSIONS"), name), true);
		// Closes the sessions from a copy of the ids, because each close removes its session from
		// the table.
		String[] sa = sessions.keySet().toArray(new String[0]);
		for (String sessionId : sa) {
			JobContainable jc = sessions.get(sessionId);
			if (jc != null)
				jc.close(true);
		}
		if (trace)
			log(MessageFormat
					.format(res.getString("MSG_CLOSING_SENDERS"), name), true);
		if (trace)
			log(MessageFormat
					.format(res.getString("MSG_CLOSING_RECEIVERS"), name), true);
		for (int i = 0; i < senders.length; i++)
			senders[i].close();
		for (int i = 0; i < receivers.length; i++)
			receivers[i].close();
		if (trace)
			log(MessageFormat.format(res.getString("MSG_CLOSING_TASK_POOLS"),
					name), true);
		// The handler, hook and clerk pools are closed after the senders and receivers, and the
		// monitor and statistics timers are then cancelled and cleared.
		handlerPool.close();
		hookPool.close();
		clerkPool.close();
		if (trace)
			log(MessageFormat.format(res.getString("MSG_CLOSING_MONITORS"),
					name), true);
		guardTimer.cancel();
		if (monitorTimer != null) {
			monitorTimer.cancel();
			monitorTimer = null;
		}
		if (statisticianTimer != null) {
			statisticianTimer.cancel();
			statisticianTimer = null;
		}
		if (trace)
			log(MessageFormat.format(res.getString("MSG_CLOSING_CHANNEL"),
					name), true);
		// The subclass's transport shutdown runs last, before the owner is told this service has
		// closed.
		doClose();
		if (owner != null)
			owner.meetingClosed(this);
		log(MessageFormat
				.format(res.getString("MSG_SERVICE_HAS_BEEN_CLOSED"), name),
				true);
	}

	/**
	 * Hook run before accepting starts and again after a failed accept; the default does nothing.
	 */
	protected void prepare() throws Exception {
	}

	/**
	 * Blocks until connections arrive and returns them as an array of raw channel objects for the
	 * dispatcher.
	 */
	protected abstract Object[] accept() throws Exception;

	/**
	 * Closes a raw channel that was refused or never turned into a session.
	 */
	protected abstract void closeChannel(Object o);

	protected void doClose() {
	}

	/**
	 * Factory hooks for the transport; the dispatcher also calls the sender and receiver factories
	 * to replace workers that are no longer alive.
	 */
	protected abstract SessionSendable createSender(int bufferSize);

	protected abstract SessionReceivable createReceiver(int bufferSize);

	protected abstract SessionChannel createSessionChannel(Object o);

	public String getStatus() {
		return status;
	}

	/**
	 * Any value other than the three status constants is ignored silently; the method is
	 * synchronized but getStatus is not.
	 */
	public synchronized void setStatus(String newStatus) {
		if (newStatus.equals(STATUS_RUNNING) || newStatus.equals(STATUS_PAUSED)
				|| newStatus.equals(STATUS_STOPPED))
			status = newStatus;
	}

	public Date getStartTime() {
		return startTime;
	}

	public RecordFormatTable getFormatTable() {
		return formatTable;
	}

	/**
	 * Looks up the link using only its .rso file and returns null instead of throwing when the
	 * link cannot be obtained.
	 */
	public Session getLink(String name) {
		try {
			return (Session) getLink(name, null);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Without caller parameters the link must have an .rso file. With a file, host, port,
	 * certificate and user ("<service>@<owner>") overwrite any caller values, and application and
	 * family are always set.
	 */
	private Properties prepareLinkProperties(String name,
			Properties userParameters) throws IOException {
		Properties linkProperties = linkTable.get(name);
		if (userParameters == null) {
			if (linkProperties == null)
				throw new IOException(MessageFormat.format(res
						.getString("MSG_LINK_TO_REMOTE_SERVICE_NOT_FOUND"),
						name));
			userParameters = new Properties();
		}
		if (linkProperties != null) {
			userParameters.setProperty("host", linkProperties
					.getProperty(Service.PM_RSO_HOST));
			userParameters.setProperty("port", linkProperties
					.getProperty(Service.PM_RSO_PORT_NO));
			userParameters.setProperty("user", getName() + "@"
					+ getOwner().getName());
			userParameters.setProperty("certificate", linkProperties
					.getProperty(Service.PM_RSO_CERTIFICATE));
		}
		userParameters.setProperty("application", Service.class
				.getSimpleName());
		userParameters.setProperty("family", "interior");
		return userParameters;
	}

	/**
	 * Both getLink and popLink resolve the link properties first and then delegate to the links
	 * consumer.
	 */
	public JobContainable getLink(String name, Properties userParameters)
			throws IOException {
		return links.getLink(name, prepareLinkProperties(name, userParameters));
	}

	public JobContainable popLink(String name, Properties userParameters)
			throws IOException {
		return links.popLink(name, prepareLinkProperties(name, userParameters));
	}

	/**
	 * The link is cleared before it is handed back to the consumer for reuse.
	 */
	public void pushLink(String name, JobContainable link) {
		link.clear();
		links.pushLink(name, link);
	}

	public boolean getTrace() {
		return trace;
	}

	/**
	 * Changes tracing at run time; the dispatcher, sessionClosed and close check the flag each
	 * time they log.
	 */
	public void setTrace(boolean trace) throws IOException {
		this.trace = trace;
	}

	// event: 1 = request received, 2 = reply finished, 3 = interim snapshot
	public void notifyHanderEvent(SessionHandler sh, int event) {
		// Values are read from the handler once at the start, so the statistics and the log below
		// use the same request, reply and start time.
		Date startTime = sh.getStartTime();
		String protocol = sh.getProtocol();
		String command = sh.getCommand();
		MessageFrame frameRequest = sh.getFrameRequest();
		MessageFrame frameReply = sh.getFrameReply();
		Date now = new Date();
		if (serviceStatistics) {
			synchronized (currentInvocationFragment) {
				// Counters are kept per protocol and then per command, and each map level is
				// created the first time it is needed.
				Map<String, InvocationSummary> m = currentInvocationFragment.summary
						.get(protocol);
				if (m == null) {
					m = new HashMap<String, InvocationSummary>();
					currentInvocationFragment.summary.put(protocol, m);
				}
				InvocationSummary s = m.get(command);
				if (s == null) {
					s = new InvocationSummary();
					m.put(command, s);
				}
				if (event == 1) {
					s.totalRequest++;
					if (sh.getFrameRequest().data != null)
						s.totalRequestFrameSize += sh.getFrameRequest().data.length;
				} else if (event == 3) {
					// Adds the time since the handler's last snapshot and then takes a new one: if
					// a handler starts at t, an interim event at t+40 s adds 40 s and the final
					// event at t+70 s adds 30 s.
					s.totalTimeConsumed += now.getTime()
							- sh.getSnapshotTime().getTime();
					sh.snapshot();
				} else if (event == 2) {
					s.totalReply++;
					if (sh.getFrameReply().data != null)
						s.totalReplyFrameSize += sh.getFrameReply().data.length;
					s.totalTimeConsumed += now.getTime()
							- sh.getSnapshotTime().getTime();
					sh.snapshot();
				}
			}
		}
		// A finished invocation is logged only if every filter passes: the protocol and command
		// scopes (null matches all), the request and reply size thresholds and the elapsed-time
		// threshold, where a threshold of zero or less is off.
		if (handlerLog
				&& event == 2
				&& (handlerLogProtocolScope == null || handlerLogProtocolScope
						.contains(protocol))
				&& (handlerLogCommandScope == null || handlerLogCommandScope
						.contains(command))
				&& (handlerLogFrameRequestSizeThreshold <= 0
						|| frameRequest != null && frameRequest.data != null
						&& frameRequest.data.length >= handlerLogFrameRequestSizeThreshold)
				&& (handlerLogFrameReplySizeThreshold <= 0
						|| frameReply != null && frameReply.data != null
						&& frameReply.data.length >= handlerLogFrameReplySizeThreshold)
				&& (handlerLogTimeConsumedThreshold <= 0 || new Date()
						.getTime()
						- startTime.getTime() >= handlerLogTimeConsumedThreshold)) {
			InvocationCourse course = new InvocationCourse();
			course.startTime = startTime;
			course.endTime = now;
			course.protocol = protocol;
			course.command = command;
			course.features = sh.getFeatures();
			byte[] requestFrameData = frameRequest.data;
			course.requestFrameSize = requestFrameData != null ? requestFrameData.length
					: 0;
			byte[] replyFrameData = frameReply.data;
			course.replyFrameSize = replyFrameData != null ? replyFrameData.length
					: 0;
			course.timeConsumed = now.getTime() - startTime.getTime();
			// Frame contents are kept only when configured; the sizes and timings are always
			// recorded.
			if (handlerLogFrameRequestIncluded)
				course.requestFrame = requestFrameData;
			if (handlerLogFrameReplyIncluded)
				course.replyFrame = replyFrameData;
			latestInvocationCourseList.add(course);
		}
	}

	/**
	 * Synchronized so lines from different threads do not mix. It prints a bracketed timestamp to
	 * the console when asked, and writes the timestamp and the text on separate lines to the log
	 * file.
	 */
	public synchronized void log(String text, boolean useConsole) {
		if (useConsole)
			System.out.println("["
					+ DateFormat.getInstance().format(new Date()) + "] " + text);
		if (logFile != null) {
			try {
				logFile
						.write(DateFormat.getInstance().format(new Date())
								.getBytes());
				logFile.writeBytes(System.getProperty("line.separator"));
				logFile.write((text == null ? "" : text).getBytes());
				logFile.writeBytes(System.getProperty("line.separator"));
			} catch (Throwable e) {
				System.out.println(e.getMessage());
			}
		}
	}
}
