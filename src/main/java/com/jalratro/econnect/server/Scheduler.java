/*
 * Runs named tasks on a java.util.Timer as set out in a per-scheduler config file named
 * <name>.sch, and can sign each run in to a server first. The constructor reads the config, checks
 * the connection parameters and loads every task listed under tasks through loadTask. loadTask
 * schedules a task as a one-shot TIME or DELAY run or as a fixed-rate PERIOD run, and records it
 * in the tasks table. Around a run, prepare opens or reuses a signed-in ClientSession and parks it
 * in a thread-local that getSession reads, and cleanUp releases it and re-arms one-shot tasks.
 * close stops the timer and closes every session, and log appends to <name>.scheduler.log.
 */
package com.jalratro.econnect.server;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.ConsumerFactory;
import com.jalratro.econnect.client.ConsumerListener;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;

public class Scheduler implements TaskContainable, SchedulerControllable {

  // Picks the delay of the entry "delay@threshold" with the greatest threshold not above the elapsed time
  private static long computeDelay(String schedule, Date startTime, Date endTime) {
    // The list is split on semicolons only when a semicolon appears after the first character, so
    // a string that starts with one, such as ";A;B", is read as a single entry.
    String entries[] = schedule.indexOf(';') > 0 ? schedule.split(";") : new String[] { schedule };
    // Elapsed time from startTime to endTime in milliseconds; if either date is null it is 0, so
    // entries without '@' still match.
    long lag = (startTime != null) && (endTime != null) ? (endTime.getTime() - startTime.getTime()) : 0L;
    long delay = 0L;
    // Starts below any non-negative threshold so the first qualifying entry is taken; if no entry
    // qualifies the result stays 0, which loadTask and cleanUp treat as "do not schedule".
    long maxThreshold = -1L;

    for (String each : entries) {

      int at = each.indexOf('@');

      // An entry without '@' has threshold 0 and so applies from the start.
      long threshold = at >= 0 ? DateUtilities.getTimeInMillisecond(each.substring(at + 1)) : 0L;

      // Ties keep the earlier entry. Example: with thresholds that convert to 0 ms and 300000 ms,
      // a lag of 400000 ms passes both and the second entry's delay wins; a lag of 100000 ms
      // passes only the first.
      if ((lag >= threshold) && (threshold > maxThreshold)) {
        maxThreshold = threshold;
        delay = DateUtilities.getTimeInMillisecond(at >= 0 ? each.substring(0, at) : each);
      }
    }

    return delay;
  }

  public static final String PM_AUTO_START = "auto_start";

  private static final String PM_CONNECT_TO_SERVER = "connect_to_server";
  private static final String PM_KEEP_CONNECTION = "keep_connection";

  public static final String PM_CONSUMER_CLASS = "consumer_class";

  public static final String PM_HOST = "host";
  public static final String PM_PORT_NO = "port_no";
  public static final String PM_CERTIFICATE = "certificate";
  public static final String PM_FAMILY = "family";
  public static final String PM_APPLICATION = "application";

  public static final String PM_TASKS = "tasks";

  public static final String STATUS_RUNNING = "RUNNING";
  public static final String STATUS_STOPPED = "STOPPED";

  private MeetingContainable owner;

  private String name;

  private Timer timer;

  private String status = STATUS_RUNNING;

  /**
   * Holds the key/value pairs read from <name>.sch in the constructor.
   */
  private Properties parameters = new Properties();

  private boolean connectToServer = false;

  private boolean keepConnection = false;

  private String host = null;

  private int port = 0;

  private String certificate = null;

  private String family = null;

  private String application = null;

  /**
   * Semicolon-separated task names from the tasks parameter; empty when none are configured.
   */
  private String taskList = "";

  /**
   * Created by the first prepare that needs a connection and reused for all later connects.
   */
  private Consumer consumer;

  /**
   * The shared signed-in session when keep_connection is T; the consumer listener resets it to
   * null when that session closes, so the next prepare reconnects.
   */
  private ClientSession persistentSession = null;

  /**
   * Tasks currently scheduled, keyed by task name; loadTask, unloadTask and cleanUp add and remove
   * entries.
   */
  private Hashtable<String, Task> tasks = new Hashtable<String, Task>();

  /**
   * Per-task sessions opened when keep_connection is off, keyed by task name, so close can shut
   * any that are still open.
   */
  private Hashtable<String, ClientSession> sessions = new Hashtable<String, ClientSession>();

  /**
   * Carries the session from prepare to getSession and cleanUp on the same thread.
   */
  private ThreadLocal<ClientSession> sessionHolder = new ThreadLocal<ClientSession>();

  /**
   * Opened for appending; null when it could not be opened or after close, and then log writes
   * nothing to disk.
   */
  private RandomAccessFile logFile;

  // Resource bundle of messages
  private static ResourceBundle messages = ResourceBundle.getBundle(Scheduler.class.getPackage().getName() + ".Res");

  /**
   * Throws when <name>.sch cannot be found or, with connect_to_server set, when host, port_no or
   * certificate is missing or port_no is not an integer. A single task that fails to load is only
   * logged. The daemon flag goes to the Timer, so false keeps the JVM alive while the scheduler
   * runs.
   */
  public Scheduler(MeetingContainable owner, String name, boolean daemon) throws Exception {
    super();
    // Open log file of this scheduler
    try {
      this.logFile = new RandomAccessFile(LaunchDirectory.getFileName(name + ".scheduler.log"), "rw");
      // Moves to the end so new lines are appended rather than overwriting earlier runs.
      this.logFile.seek(this.logFile.length());
    } catch (final IOException e) {
      this.logFile = null;
      System.out.println(e.getMessage());
    }
    this.owner = owner;
    this.name = name;
    this.log(MessageFormat.format(Scheduler.messages.getString("MSG_STARTING_SCHEDULER"), name), true);
    // Open scheduler config file
    final String sch = name + ".sch";
    this.log(MessageFormat.format(Scheduler.messages.getString("MSG_LOADING_SCHEDULER_CONFIG_FILE"), name, sch), true);
    final InputStream in = ResourceLocater.loadStream(sch);
    if (in != null) {
      try {
        // A read error is printed and the constructor continues with whatever properties were
        // read.
        this.parameters.load(in);
      } catch (final Throwable t) {
        System.out.println(t.getMessage());
      }
      try {
        in.close();
      } catch (final Throwable t) {
      }
      // Read the flag indicating whether to connecting to a server
      this.connectToServer = "T".equals(this.parameters.getProperty(Scheduler.PM_CONNECT_TO_SERVER, "").toUpperCase());
      this.keepConnection = "T".equals(this.parameters.getProperty(Scheduler.PM_KEEP_CONNECTION, "").toUpperCase());
      // Validate parameters
      if (this.connectToServer) {
        // Read host of server
        String s = this.parameters.getProperty(Scheduler.PM_HOST);
        if ((s == null) || (s.length() == 0)) {
          throw new Exception(MessageFormat.format(Scheduler.messages.getString("MSG_MISSING_PARAMETER"), Scheduler.PM_HOST));
        }
        this.host = s;
        // Read port no of server
        s = this.parameters.getProperty(Scheduler.PM_PORT_NO);
        if ((s == null) || (s.length() == 0)) {
          throw new Exception(MessageFormat.format(Scheduler.messages.getString("MSG_MISSING_PARAMETER"), Scheduler.PM_PORT_NO));
        }
        try {
          this.port = Integer.parseInt(s);
        } catch (final NumberFormatException e) {
          throw new Exception(MessageFormat.format(Scheduler.messages.getString("MSG_INVALID_PARAMETER"), s, Scheduler.PM_PORT_NO));
        }
        // Read certificate
        this.certificate = this.parameters.getProperty(Scheduler.PM_CERTIFICATE);
        if ((this.certificate == null) || (this.certificate.length() == 0)) {
          throw new Exception(MessageFormat.format(Scheduler.messages.getString("MSG_MISSING_PARAMETER"), Scheduler.PM_CERTIFICATE));
        }
        // Read family
        this.family = this.parameters.getProperty(Scheduler.PM_FAMILY);
        // Read application
        this.application = this.parameters.getProperty(Scheduler.PM_APPLICATION);
      }
      // Read predefined tasks
      final String list = this.parameters.getProperty(Scheduler.PM_TASKS);
      if ((list != null) && (list.length() > 0)) {
        this.taskList = list;
      }
      // Initialize timer to schedule tasks
      this.timer = new Timer(name, daemon);
      // Load predefined tasks
      for (final String s : this.taskList.split(";")) {
        if (s.length() == 0) {
          continue;
        }
        // Each task loads on its own, so one bad task does not stop the others.
        try {
          this.loadTask(s);
        } catch (final Throwable t) {
          this.log(t.getMessage(), true);
        }
      }
      // Scheduler is now online
      this.log(MessageFormat.format(Scheduler.messages.getString("MSG_SCHEDULER_IS_ONLINE"), name), true);
    } else {
      throw new Exception(MessageFormat.format(Scheduler.messages.getString("MSG_MISSING_CONFIG_FILE"), sch));
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Releases the log file if close never ran.
    if (this.logFile != null) {
      try {
        this.logFile.close();
      } catch (final Throwable t) {
      }
    }
    super.finalize();
  }

  public MeetingContainable getOwner() {
    return this.owner;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Replaces any task already loaded under this name. The task is recorded in tasks only when it
   * was actually scheduled; an unknown type, a time that cannot be resolved, or a delay or period
   * that is not positive leaves it unregistered without an error.
   */
  public void loadTask(String name) throws Exception {
    // Unload task first
    this.unloadTask(name);
    // Load task
    final Task task = Task.getInstance(this, name);
    if (task.type.equals("TIME")) {
      Date nextTime = null;
      try {
        // A yyyyMMddHHmmss value is taken as a fixed moment; any other expression falls through to
        // getNextTime, relative to now.
        nextTime = new SimpleDateFormat("yyyyMMddHHmmss").parse(task.timeExpression);
      } catch (final Throwable e) {
      }
      if (nextTime == null) {
        nextTime = DateUtilities.getNextTime(task.timeExpression, new Date());
      }
      if (nextTime != null) {
        // Timer runs a task whose time has already passed as soon as it can.
        this.timer.schedule(task.timerTask, nextTime);
        this.tasks.put(name, task);
      }
    } else if (task.type.equals("DELAY")) {
      final long delay = Scheduler.computeDelay(task.delayExpression, task.startTime, task.endTime);
      if (delay > 0) {
        this.timer.schedule(task.timerTask, delay);
        this.tasks.put(name, task);
      }
    } else if (task.type.equals("PERIOD")) {
      final long delay = DateUtilities.getTimeInMillisecond(task.periodExpression);
      if (delay > 0) {
        // The first run comes one period after loading and then repeats at a fixed rate; with a
        // period of 60000 ms, runs fall at 60 s, 120 s, 180 s and so on.
        this.timer.scheduleAtFixedRate(task.timerTask, delay, delay);
        this.tasks.put(name, task);
      }
    }
  }

  /**
   * Cancels and forgets the task; its entry in sessions is dropped, but that session is not closed
   * here. Unknown names are ignored.
   */
  public void unloadTask(String name) {
    final Task t = this.tasks.get(name);
    if (t != null) {
      t.cancel();
      this.tasks.remove(name);
      this.sessions.remove(name);
    }
  }

  /**
   * When connect_to_server is on, puts a signed-in session in the calling thread's holder, reusing
   * the persistent one when keep_connection is on; otherwise it sets nothing. Any failure closes
   * the half-open session and is rethrown as an Exception.
   */
  public synchronized void prepare(Task task) throws Exception {
    // Prepare session
    if (this.connectToServer) {
      // Use the persistent session if exists
      if (this.keepConnection && (this.persistentSession != null)) {
        this.sessionHolder.set(this.persistentSession);
        return;
      }
      ClientSession session = null;
      try {
        // Get consumer
        if (this.consumer == null) {
          // The consumer is created only once, so the listener below is attached a single time.
          this.consumer = ConsumerFactory.getConsumer(null, this.name);
          // Drop the persistent session when its connection is closed
          this.consumer.addListener(new ConsumerListener() {
            @Override
            public void processConsumerEvent(ClientSession session, int type) {
              // Without keep_connection, cleanUp closes the per-task sessions, so only the
              // persistent reference needs clearing.
              if ((type == ConsumerListener.SESSION_CLOSED) && Scheduler.this.keepConnection) {
                Scheduler.this.persistentSession = null;
              }
            }
          });
        }
        // Create properties for connecting to server
        final Properties p = new Properties();
        p.setProperty("host", this.host);
        p.setProperty("port", Integer.toString(this.port));
        p.setProperty("application",
            (this.application != null) && (this.application.length() > 0) ? this.application : Scheduler.class.getSimpleName());
        p.setProperty("family", (this.family != null) && (this.family.length() > 0) ? this.family : "interior");
        session = this.consumer.connect(this.name, p);
        // Perform sign in operation
        final HashMap<String, Object> info = new HashMap<String, Object>();
        // Signs in as <scheduler name>@<owner name>; for example "nightly@host1" for a scheduler
        // named nightly on a server named host1.
        info.put("user", this.getName() + "@" + this.getOwner().getName());
        info.put("certificate", this.certificate);
        info.put("isServiceLink", true);
        final VariantHolder<HashMap<String, Object>> meeting = new VariantHolder<HashMap<String, Object>>();
        final VariantHolder<String> message = new VariantHolder<String>();
        // Create Registry proxy
        final RMIProxy proxy = new RMIProxy(session);
        final Registry reg = (Registry) proxy.newStub(Registry.class);
        // On refusal the server's message becomes the exception text, and the catch below closes
        // the session.
        if (!reg.signIn(info, meeting, message)) {
          throw new Exception(message.value);
        }
        this.sessionHolder.set(session);
        // The session is kept either as the shared one or under the task name, so close can find
        // it.
        if (this.keepConnection) {
          this.persistentSession = session;
        } else {
          this.sessions.put(task.getName(), session);
        }
      } catch (final Throwable e) {
        if (session != null) {
          session.close(true);
        }
        // Errors and other throwables are wrapped, so callers only handle Exception.
        if (e instanceof Exception) {
          throw (Exception) e;
        } else {
          throw new Exception(e);
        }
      }
    }
  }

  /**
   * Closes the thread's session unless it is the shared persistent one, then re-arms one-shot
   * tasks. TIME tasks move to the next matching time and DELAY tasks to a freshly computed delay;
   * when there is none, the task is dropped. PERIOD tasks match neither branch and stay
   * registered, because the timer repeats them.
   */
  public synchronized void cleanUp(Task task) {
    // Close session
    final ClientSession session = this.sessionHolder.get();
    if (this.connectToServer) {
      if ((session != null) && !this.keepConnection) {
        session.close(true);
      }
    }
    this.sessions.remove(task.getName());
    // Remove the task if it has no timer task left
    if (task.timerTask == null) {
      this.tasks.remove(task.getName());
      return;
    }
    try {
      if (task.type.equals("TIME")) {
        final Date nextTime = DateUtilities.getNextTime(task.timeExpression, new Date());
        if (nextTime != null) {
          // renewTimerTask is called first because java.util.Timer rejects a TimerTask that has
          // already been scheduled.
          task.renewTimerTask();
          this.timer.schedule(task.timerTask, nextTime);
        } else {
          this.tasks.remove(task.getName());
        }
      } else if (task.type.equals("DELAY")) {
        final long delay = Scheduler.computeDelay(task.delayExpression, task.startTime, task.endTime);
        if (delay > 0L) {
          task.renewTimerTask();
          this.timer.schedule(task.timerTask, delay);
        } else {
          this.tasks.remove(task.getName());
        }
      }
    } catch (final Throwable t) {
      this.log(t.getMessage(), true);
    }
  }

  public ClientSession getSession() {
    return this.sessionHolder.get();
  }

  /**
   * Returns the live table, so changes made by callers affect the scheduler.
   */
  public Hashtable<String, Task> getTasks() {
    return this.tasks;
  }

  /**
   * A second call returns at once. Cancelling the timer stops pending runs but does not interrupt
   * a run already in progress.
   */
  public synchronized void close() {
    if (this.status.equals(Scheduler.STATUS_STOPPED)) {
      return;
    }
    this.status = Scheduler.STATUS_STOPPED;
    this.log(MessageFormat.format(Scheduler.messages.getString("MSG_CLOSING_SCHEDULER"), this.name), true);
    // Stop timer
    this.timer.cancel();
    this.timer.purge();
    // Close all sessions
    if (this.persistentSession != null) {
      this.persistentSession.close(true);
    }
    // Only sessions still recorded per task are closed here; cleanUp already closed the ones it
    // removed.
    for (final ClientSession session : this.sessions.values()) {
      if (session != null) {
        session.close(true);
      }
    }
    this.log(MessageFormat.format(Scheduler.messages.getString("MSG_SCHEDULER_HAS_BEEN_CLOSED"), this.name), true);
    // The log file is released with the scheduler; later messages are only echoed.
    if (this.logFile != null) {
      try {
        this.logFile.close();
      } catch (final Throwable t) {
      }
      this.logFile = null;
    }
  }

  /**
   * Synchronized so lines from concurrent threads do not interleave; each message is written as a
   * timestamp line followed by a message line, in the platform default charset.
   */
  public synchronized void log(String message, boolean echo) {
    if (echo) {
      System.out.println("[" + DateFormat.getInstance().format(new Date()) + "] " + message);
    }
    if (this.logFile != null) {
      try {
        this.logFile.write(DateFormat.getInstance().format(new Date()).getBytes());
        this.logFile.writeBytes(System.getProperty("line.separator"));
        this.logFile.write(message.getBytes());
        this.logFile.writeBytes(System.getProperty("line.separator"));
      } catch (final Throwable t) {
        System.out.println(t.getMessage());
      }
    }
  }

}
