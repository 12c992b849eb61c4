/*
 * Starts a server process from a .svr properties file: it works out its name and log file,
 * preloads classes, then starts each service (.svc) and scheduler (.sch) config found through
 * LaunchPath whose auto_start is T or absent. Services come from ServiceFactory and schedulers are
 * built directly, each kept in a table under its file name without the extension. A shutdown hook
 * calls close, which empties each service's pools, closes it, and closes every scheduler. Classes
 * listed in Server.dlc are loaded last on daemon threads, optionally calling their load method.
 */
package com.jalratro.econnect.server;

import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.LaunchPath;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

public class Server implements MeetingContainable, SchedulerContainable {

  public static final String PM_SERVER_NAME = "server_name";
  public static final String PM_LOG_FILE = "log_file";

  private String name;

  private Properties parameters = new Properties();

  private Hashtable<String, SessionContainable> services = new Hashtable<String, SessionContainable>();

  private Hashtable<String, TaskContainable> schedulers = new Hashtable<String, TaskContainable>();

  private Date startTime;

  private RandomAccessFile logFile;

  private boolean closed = false;

  // Resource bundle of messages
  private static ResourceBundle messages = ResourceBundle.getBundle(Server.class.getPackage().getName() + ".Res");

  public Server() {
    this(true, null);
  }

  public Server(boolean daemon) {
    this(daemon, null);
  }

  /**
   * A null or empty server argument means Server.svr; otherwise ".svr" is appended when missing,
   * so "main" and "main.svr" both read main.svr. A missing config file is not an error, and the
   * defaults then apply. A service or scheduler that fails is logged and skipped.
   */
  public Server(boolean daemon, String server) {
    super();
    // Compose name of config file
    if ((server == null) || (server.length() == 0)) {
      server = Server.class.getSimpleName() + ".svr";
    } else {
      if (!server.endsWith(".svr")) {
        server = server + ".svr";
      }
    }
    // Open server config file
    InputStream in = ResourceLocater.loadStream(server);
    if (in != null) {
      try {
        this.parameters.load(in);
      } catch (final Throwable t) {
        System.out.println(t.getMessage());
      }
      try {
        in.close();
      } catch (final Throwable t) {
      }
    }
    // Get the name of this server
    this.name = this.parameters.getProperty(Server.PM_SERVER_NAME);
    // Falls back to the local host name, then to "Server" if that cannot be resolved.
    if ((this.name == null) || (this.name.length() == 0)) {
      try {
        this.name = InetAddress.getLocalHost().getHostName();
      } catch (final UnknownHostException e) {
        this.name = Server.class.getSimpleName();
      }
    }
    // Open server log file
    String logFileName = this.parameters.getProperty(Server.PM_LOG_FILE, "");
    if ((logFileName == null) || (logFileName.length() == 0)) {
      // Replaces the config file's extension with "log", so main.svr gives main.log; a name whose
      // only dot is at the start, such as .svr, becomes .svr.log.
      if (server.lastIndexOf('.') > 0) {
        logFileName = server.substring(0, server.lastIndexOf('.') + 1) + "log";
      } else {
        logFileName = server + ".log";
      }
    }
    try {
      this.logFile = new RandomAccessFile(LaunchDirectory.getFileName(logFileName), "rw");
      this.logFile.seek(this.logFile.length());
    } catch (final IOException e) {
      this.logFile = null;
      System.out.println(e.getMessage());
    }
    this.log(Server.messages.getString("MSG_STARTING_SERVER"), true);
    // Open active class list file, and load each class in the list
    in = ResourceLocater.loadStream(Server.class.getSimpleName() + ".alc");
    if (in != null) {
      final Properties p = new Properties();
      try {
        p.load(in);
      } catch (final Throwable t) {
        System.out.println(t.getMessage());
      }
      try {
        in.close();
      } catch (final Throwable t) {
      }
      for (final Iterator<?> it = p.keySet().iterator(); it.hasNext();) {
        final String key = (String) it.next();
        // Class.forName runs the class's static initializer; only keys whose value is t or T are
        // loaded, and a failure just prints a message.
        if (p.getProperty(key).equalsIgnoreCase("T")) {
          try {
            Class.forName(key);
          } catch (final Throwable e) {
            System.out.println("Failed to load class: " + key);
          }
        }
      }
    }
    this.log(MessageFormat.format(Server.messages.getString("MSG_LOADING_SERVER_CONFIG_FILE"), server), true);
    // Get the start time of this server
    this.startTime = new Date();
    // Get the list of services
    final ArrayList<String> autoStartServices = new ArrayList<String>();
    final String[] serviceFileNames = LaunchPath.listFileNames(".svc");
    final Properties p = new Properties();
    for (final String fileName : serviceFileNames) {
      // The same Properties object serves every file, so it is cleared first to keep keys from the
      // previous file from leaking in.
      p.clear();
      // Open service config file
      in = ResourceLocater.loadStream(fileName);
      if (in != null) {
        try {
          p.load(in);
        } catch (final Throwable t) {
          System.out.println(t.getMessage());
        }
        try {
          in.close();
        } catch (final Throwable t) {
        }
      }
      // Select needed service
      if (p.getProperty(Service.PM_AUTO_START, "T").equalsIgnoreCase("T")) {
        // Drops the four-character extension, so orders.svc becomes orders, the service name and
        // table key.
        autoStartServices.add(fileName.substring(0, fileName.length() - 4));
      }
    }
    // Get the list of schedulers
    final ArrayList<String> autoStartSchedulers = new ArrayList<String>();
    final String[] schedulerFileNames = LaunchPath.listFileNames(".sch");
    p.clear();
    for (final String fileName : schedulerFileNames) {
      p.clear();
      // Open scheduler config file
      in = ResourceLocater.loadStream(fileName);
      if (in != null) {
        try {
          p.load(in);
        } catch (final Throwable t) {
          System.out.println(t.getMessage());
        }
        try {
          in.close();
        } catch (final Throwable t) {
        }
      }
      // Select needed scheduler
      if (p.getProperty(Scheduler.PM_AUTO_START, "T").equalsIgnoreCase("T")) {
        autoStartSchedulers.add(fileName.substring(0, fileName.length() - 4));
      }
    }
    // Build service pools of the selected services
    for (final String autoStartService : autoStartServices) {
      try {
        // The daemon flag is passed on to each service here and to each scheduler below.
        this.services.put(autoStartService, ServiceFactory.getService(this, autoStartService, daemon));
      } catch (final Throwable t) {
        this.log(ExceptionFormat.format(t), true);
      }
    }
    // Create the selected schedulers
    for (final String autoStartScheduler : autoStartSchedulers) {
      try {
        this.schedulers.put(autoStartScheduler, new Scheduler(this, autoStartScheduler, daemon));
      } catch (final Throwable t) {
        this.log(t.getMessage(), true);
      }
    }
    // Server is now online
    if ((this.services.size() > 0) || (this.schedulers.size() > 0)) {
      this.log(Server.messages.getString("MSG_SERVER_IS_ONLINE"), true);
    } else {
      this.log(Server.messages.getString("MSG_NO_SERVICE_FOUND"), true);
    }
    // Register shutdown hook
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        Server.this.close();
      }
    }));
    // Load delayed classes
    final Properties dlc = new Properties();
    in = ResourceLocater.loadStream(Server.class.getSimpleName() + ".dlc");
    if (in != null) {
      try {
        dlc.load(in);
      } catch (final Throwable t) {
        System.out.println(t.getMessage());
      }
      try {
        in.close();
      } catch (final Throwable t) {
      }
    }
    // Each Server.dlc value reads "pattern:onevent". Pattern ALONE gives the class its own daemon
    // thread, and any other pattern queues it on one shared daemon thread. Unless onevent is
    // DELAYED, the class's public no-argument load method is invoked after loading. Example:
    // ALONE:DELAYED loads alone without calling load, while an empty value is queued and does call
    // load.
    final ArrayList<String[]> delayed = new ArrayList<String[]>();
    for (final Iterator<?> it = dlc.keySet().iterator(); it.hasNext();) {
      final String className = (String) it.next();
      final String value = dlc.getProperty(className);
      String pattern = "";
      String onevent = "";
      if (value != null) {
        final String parts[] = value.split(":");
        pattern = parts[0];
        if (parts.length > 1) {
          onevent = parts[1];
        }
      }
      // The check ignores case, so alone, ALONE and Alone all match.
      if (pattern.equalsIgnoreCase("ALONE")) {
        final String oe = onevent;
        final Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              Class.forName(className);
              if (!oe.equalsIgnoreCase("DELAYED")) {
                Method load = null;
                try {
                  load = Class.forName(className).getMethod("load");
                } catch (final NoSuchMethodException ne) {
                }
                if (load != null) {
                  // Method.invoke ignores the target for a static method; a class without load is
                  // only initialized.
                  load.invoke(Class.forName(className));
                }
              }
            } catch (final Throwable e) {
              System.out.println(e.getMessage());
            }
          }
        });
        t.setDaemon(true);
        t.start();
      } else {
        delayed.add(new String[] { className, onevent });
      }
    }
    if (delayed.size() > 0) {
      final Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          // Queued classes load one after another in Properties key iteration order, which is hash
          // order rather than file order.
          for (int i = 0; i < delayed.size(); i++) {
            final String n = delayed.get(i)[0];
            final String oe = delayed.get(i)[1];
            try {
              Class.forName(n);
              if (!oe.equalsIgnoreCase("DELAYED")) {
                Method load = null;
                try {
                  load = Class.forName(n).getMethod("load");
                } catch (final NoSuchMethodException ne) {
                }
                if (load != null) {
                  load.invoke(Class.forName(n));
                }
              }
            } catch (final Exception | LinkageError e) {
              System.out.println(e.getMessage());
            }
          }
        }
      });
      t.setDaemon(true);
      t.start();
    }
  }

  /**
   * Closes the server if nothing else did, then releases the log file.
   */
  @Override
  protected void finalize() throws Throwable {
    this.close();
    if (this.logFile != null) {
      try {
        this.logFile.close();
      } catch (final Throwable t) {
      }
    }
    super.finalize();
  }

  @Override
  public String getName() {
    return this.name;
  }

  /**
   * Returns the live properties loaded from the .svr file.
   */
  @Override
  public Properties getParameters() {
    return this.parameters;
  }

  @Override
  public Hashtable<String, SessionContainable> getServices() {
    return this.services;
  }

  @Override
  public Hashtable<String, TaskContainable> getSchedulers() {
    return this.schedulers;
  }

  @Override
  public Date getStartTime() {
    return this.startTime;
  }

  /**
   * A null message becomes an empty line in the file, while the echo prints it as null.
   */
  @Override
  public void log(String message, boolean echo) {
    if (echo) {
      System.out.println("[" + DateFormat.getInstance().format(new Date()) + "] " + message);
    }
    if (this.logFile != null) {
      try {
        this.logFile.write(DateFormat.getInstance().format(new Date()).getBytes());
        this.logFile.writeBytes(System.getProperty("line.separator"));
        this.logFile.write((message != null) ? message.getBytes() : "".getBytes());
        this.logFile.writeBytes(System.getProperty("line.separator"));
      } catch (final Throwable t) {
        System.out.println(t.getMessage());
      }
    }
  }

  /**
   * Runs once; later calls, including the shutdown hook after an explicit close, return at once.
   */
  @Override
  public void close() {
    if (this.closed) {
      return;
    }
    this.closed = true;
    this.log(Server.messages.getString("MSG_SHUTTING_DOWN_SERVER"), true);
    // Shut down all service pools
    synchronized (this.services) {
      Service service;
      for (final Enumeration<SessionContainable> en = this.services.elements(); en.hasMoreElements();) {
        service = (Service) en.nextElement();
        service.getHandlerPool().setCapacity(0);
        service.getClerkPool().setCapacity(0);
        service.getHookPool().setCapacity(0);
        service.close();
      }
    }
    synchronized (this.schedulers) {
      // Entries are cast to Scheduler and closed, which stops their timers and closes their
      // sessions.
      for (final Enumeration<TaskContainable> en = this.schedulers.elements(); en.hasMoreElements();) {
        ((Scheduler) en.nextElement()).close();
      }
    }
    this.log(Server.messages.getString("MSG_SERVER_HAS_BEEN_SHUT_DOWN"), true);
  }

  /**
   * Accepts at most one argument, the config name; more arguments print the usage text and exit
   * with status 1. The server is built with daemon false, so its schedulers' timer threads keep
   * the JVM running after main returns.
   */
  public static void main(String[] args) {
    final ResourceBundle messages = ResourceBundle.getBundle(Server.class.getPackage().getName() + ".Res");
    if ((args.length != 0) && (args.length != 1)) {
      System.out.println(MessageFormat.format(messages.getString("MSG_USAGE_OF_SERVER"), Server.class.getName()));
      System.exit(1);
    }
    String server = null;
    if (args.length == 1) {
      server = args[0];
    }
    new Server(false, server);
  }

}
