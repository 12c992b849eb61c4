package com.jalratro.econnect.waiter;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DataMall;
import com.jalratro.econnect.db.DatabasePool;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.homeintf.ConsoleHome;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.homeintf.RegistryHome;
import com.jalratro.econnect.intf.Console;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMICallbackProxy;
import com.jalratro.econnect.rmi.RMIMethodParser;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Scheduler;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.server.ServiceControllable;
import com.jalratro.econnect.server.ServiceFactory;
import com.jalratro.econnect.server.TaskContainable;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.MessageFrame;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.session.SessionHandler;
import com.jalratro.econnect.session.SessionReceivable;
import com.jalratro.econnect.session.SessionSendable;
import com.jalratro.econnect.session.SessionWaiter;
import com.jalratro.econnect.util.BusinessHall;
import com.jalratro.econnect.util.DeployRule;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.ObjectDeserializer;
import com.jalratro.econnect.util.ObjectParserFactory;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Implements ConsoleHome on top of SessionWaiter, so getSession() and getContext() refer to the
 * session whose console request is being served, and every operation navigates the process from
 * there instead of holding references of its own. Apart from the three static tables the class
 * declares no fields, so nothing is carried between calls.
 */
public class ConsoleWaiter extends SessionWaiter implements ConsoleHome {
  /**
   * The fixed error texts returned to console callers are keys in the bundle named Res in this
   * class's own package. MessageFormat fills in the service, data source or scheduler name where a
   * key has a placeholder.
   */
  private static final ResourceBundle messages = ResourceBundle
      .getBundle(ConsoleWaiter.class.getPackage().getName() + ".Res");

  /**
   * External command table: keys are whole command lines in upper case, and values are names of
   * classes implementing ExternalCommand. It is filled once from the command.map resource and read
   * by externalCommand. If the resource is absent the table stays empty and every external command
   * is reported unknown.
   */
  private static final Properties commandMap = new Properties();

  /**
   * Describe rules in file order, each a pattern=className line. listHandler takes the first rule
   * whose pattern matches an RMI interface name to pick a describer class.
   */
  private static final Vector<String> describeRules = new Vector<String>();

  /**
   * Console switches loaded from console.ctl. sql reads disable_sql and trace_sql, and each takes
   * effect only when its value is T in either case. Any other value, or a missing file, leaves SQL
   * enabled and untraced.
   */
  private static final Properties consoleSettings = new Properties();

  static {
    // Each of the three resources is optional: a null stream is skipped, and a read failure is
    // printed and swallowed, so the class still initialises with whatever entries were loaded. The
    // outer catch stops any other failure from becoming an ExceptionInInitializerError, which
    // would leave the class unusable.
    try {
      InputStream input = ResourceLocater.loadStream("command.map");

      if (input != null) {
        try {
          commandMap.load(input);
        } catch (Throwable t) {
          System.out.println(t.getMessage());
        } finally {
          try {
            input.close();
          } catch (Throwable t) {
          }
        }
      }
      input = ResourceLocater.loadStream("rmi.describe");

      if (input != null) {
        // Bytes are decoded with the platform default charset, since no charset is given to the
        // reader.
        BufferedReader in = new BufferedReader(new InputStreamReader(input));

        try {
          String line;

          while ((line = in.readLine()) != null) {
            String trimmedLine = line.trim();

            // Lines are trimmed before the test, so an indented comment line such as '   # note'
            // is still dropped, and a rule with surrounding spaces is stored without them.
            if ((trimmedLine.length() > 0) && (trimmedLine.charAt(0) != '#')) {
              describeRules.add(trimmedLine);
            }
          }
        } catch (Throwable t) {
          System.out.println(t.getMessage());
        } finally {
          try {
            // Closing the BufferedReader already closes the wrapped stream. The second close sits
            // inside the same catch, so a failure there is ignored as well.
            in.close();
            input.close();
          } catch (Throwable t) {
          }
        }
      }
      input = ResourceLocater.loadStream("console.ctl");

      if (input != null) {
        try {
          consoleSettings.load(input);
        } catch (Throwable t) {
          System.out.println(t.getMessage());
        } finally {
          try {
            input.close();
          } catch (Throwable t) {
          }
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * The kernel plug-in waiter is looked up before the role check, so a failed lookup is reported
   * through ExceptionFormat even to a non-administrator. For administrators the result and message
   * come unchanged from the kernel plug-in's addUser.
   */
  @Override
  public boolean addUser(HashMap<String, Object> values,
      VariantHolder<String> message) {
    try {
      KernelPlugInHome kernelPlugInHome = (KernelPlugInHome) WaiterFactory
          .getWaiter(KernelPlugInHome.class);

      if (!getSession().isAdministrator()) {
        message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

        return false;
      }
      return kernelPlugInHome.addUser(values, message);
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      return false;
    }
  }

  /**
   * Looks the pool up by its exact name among all pools registered in DataMall and calls clear on
   * it; what clearing does to open connections is decided by DatabasePool. An unknown name returns
   * false with the name inserted into MSG_UNKNOWN_DATA_SOURCE.
   */
  @Override
  public boolean clearDataSource(String dataSource,
      VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    DatabasePool pool = DataMall.getPools().get(dataSource);

    if (pool != null) {
      try {
        pool.clear();

        return true;
      } catch (Throwable t) {
        ExceptionFormat.format(t, message);

        return false;
      }
    } else {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_DATA_SOURCE"), dataSource);

      return false;
    }
  }

  /**
   * Same lookup and error handling as clearDataSource, but calls reset on the pool instead of
   * clear.
   */
  @Override
  public boolean resetDataSource(String dataSource,
      VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    DatabasePool pool = DataMall.getPools().get(dataSource);

    if (pool != null) {
      try {
        pool.reset();

        return true;
      } catch (Throwable t) {
        ExceptionFormat.format(t, message);

        return false;
      }
    } else {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_DATA_SOURCE"), dataSource);

      return false;
    }
  }

  /**
   * A null or empty service name targets the caller's own service container. Any other name is
   * looked up among the meeting's services and must exist there. The container's clerk pool is
   * then cleared, and any exception is turned into the message.
   */
  @Override
  public boolean clearClerk(String serviceName, VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    SessionContainable container = null;

    if ((serviceName != null) && (serviceName.length() != 0)) {
      // The session's owner is the service container and that container's owner is the meeting.
      // When the container has no meeting, no named service can be found and the call fails as
      // unknown.
      MeetingContainable theMeeting = getSession().getOwner().getOwner();

      if (theMeeting != null) {
        container = theMeeting.getServices().get(
            serviceName);
      }
      if (container == null) {
        message.value = MessageFormat.format(
            messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

        return false;
      }
    } else {
      container = getSession().getOwner();
    }
    try {
      container.getClerkPool().clear();

      return true;
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      return false;
    }
  }

  /**
   * Resolves the target exactly like clearClerk, then clears that container's hook pool.
   */
  @Override
  public boolean clearHook(String serviceName, VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    SessionContainable container = null;

    if ((serviceName != null) && (serviceName.length() != 0)) {
      MeetingContainable theMeeting = getSession().getOwner().getOwner();

      if (theMeeting != null) {
        container = theMeeting.getServices().get(
            serviceName);
      }
      if (container == null) {
        message.value = MessageFormat.format(
            messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

        return false;
      }
    } else {
      container = getSession().getOwner();
    }
    try {
      container.getHookPool().clear();

      return true;
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      return false;
    }
  }

  /**
   * Resolves the target exactly like clearClerk, then clears that container's handler pool.
   */
  @Override
  public boolean clearHandler(String serviceName, VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    SessionContainable container = null;

    if ((serviceName != null) && (serviceName.length() != 0)) {
      MeetingContainable theMeeting = getSession().getOwner().getOwner();

      if (theMeeting != null) {
        container = theMeeting.getServices().get(
            serviceName);
      }
      if (container == null) {
        message.value = MessageFormat.format(
            messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

        return false;
      }
    } else {
      container = getSession().getOwner();
    }
    try {
      container.getHandlerPool().clear();

      return true;
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      return false;
    }
  }

  /**
   * Only a meeting that is a Server holds schedulers. For any other owner, or none, nothing is
   * done and true is returned without a message.
   */
  @Override
  public boolean closeScheduler(String name, VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    MeetingContainable meeting = getSession().getOwner().getOwner();

    if ((meeting != null) && (meeting instanceof Server)) {
      // The scheduler leaves the server's table before close runs. Even if close throws, it is no
      // longer listed by listScheduler, and a new one of the same name can be started.
      Scheduler scheduler = (Scheduler) ((Server) meeting).getSchedulers()
          .remove(name);

      if (scheduler != null) {
        try {
          scheduler.close();

          return true;
        } catch (Throwable t) {
          ExceptionFormat.format(t, message);

          return false;
        }
      } else {
        message.value = MessageFormat.format(
            messages.getString("MSG_UNKNOWN_SCHEDULER"), name);

        return false;
      }
    }
    return true;
  }

  /**
   * The service is taken out of the meeting's table first and only then closed, and only if it
   * implements ServiceControllable; other containers are just unregistered. A missing meeting
   * returns true with nothing done, and an unregistered name returns MSG_UNKNOWN_SERVICE.
   */
  @Override
  public boolean closeService(String serviceName, VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    MeetingContainable meeting = getSession().getOwner().getOwner();

    if (meeting == null) {
      return true;
    }

    SessionContainable container = meeting
        .getServices().remove(serviceName);

    if (container != null) {
      try {
        if (container instanceof ServiceControllable) {
          ((ServiceControllable) container).close();
        }
        return true;
      } catch (Throwable t) {
        ExceptionFormat.format(t, message);

        return false;
      }
    } else {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

      return false;
    }
  }

  /**
   * Reports the data source that sql would use for this session. The order is the data_source
   * topic registered by setDataSource, else TxUnit's default, else an empty string, so
   * result.value is never null on return. The message holder is not touched.
   */
  @Override
  public boolean dataSourceNow(VariantHolder<String> result,
      VariantHolder<String> message) {
    result.value = (String) getContext().getTopic("data_source");
    if ((result.value == null) || (result.value.length() == 0)) {
      result.value = TxUnit.getDefaultDs();
    }
    if (result.value == null) {
      result.value = "";
    }

    return true;
  }

  /**
   * Copies the input straight into the echo holder and always succeeds. pingService uses it as its
   * round-trip probe.
   */
  @Override
  public boolean echo(String message, VariantHolder<String> echo,
      VariantHolder<String> outMessage) {
    echo.value = message;

    return true;
  }

  /**
   * The whole command line, upper-cased, is the lookup key, so 'status' and 'STATUS' find the same
   * entry but any extra word changes the key. A new processor instance is created for each call
   * through its no-argument constructor, and its result becomes this method's result.
   */
  @Override
  public boolean externalCommand(String commandLine, String appName,
      VariantHolder<String> command,
      VariantHolder<HashMap<String, Object>> attributes,
      VariantHolder<String> message) {
    String className = commandMap.getProperty(commandLine.toUpperCase());

    if ((className == null) || (className.length() == 0)) {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_EXTERNAL_COMMAND"), commandLine);

      return false;
    }
    try {
      ExternalCommand commandProcessor = (ExternalCommand) Class.forName(
          className).newInstance();

      return commandProcessor.execute(commandLine, appName, command, attributes,
          message);
    } catch (Exception e) {
      // Only exceptions are caught here, such as an unknown class, a failing constructor or a
      // class that is not an ExternalCommand. Their message text, which may be null, is returned.
      // Errors raised while loading the class reach the caller.
      message.value = e.getMessage();

      return false;
    }
  }

  /**
   * System.gc only requests a collection, so success means the request was made, not that memory
   * was freed. No role check is applied.
   */
  @Override
  public boolean gc(VariantHolder<String> message) {
    try {
      System.gc();

      return true;
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      return false;
    }
  }

  /**
   * An id of the form handler@service selects a handler in another service of the same meeting. A
   * plain id, or one with nothing after the @, stays in the caller's container. The result is
   * whatever listHandler returns when filtered by that service name and handler id, so zero or
   * more rows may come back.
   */
  @Override
  public boolean handlerInformation(String handlerId,
      VariantHolder<RecordSet> info, VariantHolder<String> message) {
    SessionContainable serviceContainer = getSession()
        .getOwner();
    // For 'H7@billing' the handler id is 'H7' and the trimmed service part is 'billing'. For 'H7@'
    // the service part is empty and the caller's container is kept.
    int offset = handlerId.indexOf('@');
    String actualHandlerId;

    if (offset >= 0) {
      actualHandlerId = handlerId.substring(0, offset);

      String serviceName = handlerId.substring(offset + 1).trim();
      MeetingContainable theMeeting = serviceContainer.getOwner();

      if ((serviceName.length() > 0) && (theMeeting != null)) {
        serviceContainer = theMeeting.getServices().get(
            serviceName);
      }
    } else {
      actualHandlerId = handlerId;
    }
    // Only Service containers have handler queues. A missing or non-Service container is reported
    // with the full id as given, including the @ part.
    if ((serviceContainer == null)
        || (!(serviceContainer instanceof Service))) {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_HANDLER"), handlerId);

      return false;
    } else {
      HashMap<String, Object> parameters = new HashMap<String, Object>();

      parameters.put("service", serviceContainer.getName());
      parameters.put("id", actualHandlerId);

      VariantHolder<RecordSet> listResult = new VariantHolder<RecordSet>();

      if (listHandler(parameters, listResult, message)) {
        info.value = listResult.value;

        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Load is the fraction of handler seats in use: for example, 3 occupied of 4 seats gives 0.75.
   * With no open seats the raw occupied count is returned, so 2 occupied and 0 seats gives 2.0. A
   * registered container that is not a Service reports 1.0. No role check applies.
   */
  @Override
  public boolean handlerLoad(String serviceName, VariantHolder<Double> load,
      VariantHolder<String> message) {
    SessionContainable container = null;
    MeetingContainable theMeeting = getSession().getOwner().getOwner();

    if (theMeeting != null) {
      container = theMeeting.getServices().get(
          serviceName);
    }
    if (container == null) {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

      return false;
    }
    load.value = 1D;
    if (container instanceof Service) {
      BusinessHall handlerQueue = ((Service) container).getHandlerQueue();
      int occupiedSeatCount = handlerQueue.getOccupiedCount();
      int openSeatCount = handlerQueue.getSeatCount();

      if (openSeatCount > 0) {
        load.value = ((double) occupiedSeatCount) / ((double) openSeatCount);
      } else {
        load.value = (double) occupiedSeatCount;
      }
    }
    return true;
  }

  /**
   * Each entry is session@service or a plain session id resolved in the caller's container.
   * Sessions that cannot be found, including those in an unknown service, are skipped without
   * error. Processing stops at the first entry that names the caller's own session, and sessions
   * closed before that entry stay closed.
   */
  @Override
  public boolean kill(String[] handlers, VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    SessionContainable orgSessionContainer = getSession()
        .getOwner();

    for (int i = 0; i < handlers.length; i++) {
      SessionContainable sessionContainer = orgSessionContainer;
      String sessionId = handlers[i];
      int offset = sessionId.indexOf('@');
      String actualSessionId;

      if (offset >= 0) {
        // The service part after the @ is trimmed, but the session id part is not, so 'A1 @svc'
        // looks up the id 'A1 ' with its trailing space.
        actualSessionId = sessionId.substring(0, offset);
        sessionId = sessionId.substring(offset + 1).trim();

        MeetingContainable theMeeting = sessionContainer.getOwner();

        if ((sessionId.length() > 0) && (theMeeting != null)) {
          sessionContainer = theMeeting.getServices()
              .get(sessionId);
        }
      } else {
        actualSessionId = sessionId;
      }
      // Self-kill is refused only when the target container is the very same object as the
      // caller's and the id equals this context's session id.
      if ((sessionContainer == orgSessionContainer)
          && (actualSessionId.equals(getContext().getSessionId()))) {
        message.value = messages.getString("MSG_CAN_NOT_KILL_ONESELF");

        return false;
      }
      if (sessionContainer != null) {
        JobContainable session = sessionContainer
            .getSessions().get(actualSessionId);

        if (session != null) {
          // close(true) is called on each found session in turn, and nothing here catches what it
          // throws.
          session.close(true);
        }
      }
    }
    return true;
  }

  /**
   * Handlers are addressed like sessions in kill, as handler@service or a plain id in the caller's
   * container, and the id is matched exactly and case-sensitively. For each id the waiting queue
   * is searched before the occupied seats, and only the first match is killed. Ids that match
   * nothing, or that resolve to a non-Service container, are skipped.
   */
  @Override
  public boolean killHandler(String[] handlers, VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    SessionContainable orgSessionContainer = getSession()
        .getOwner();

    for (int i = 0; i < handlers.length; i++) {
      SessionContainable sessionContainer = orgSessionContainer;
      String sessionId = handlers[i];
      int offset = sessionId.indexOf('@');
      String actualSessionId;

      if (offset >= 0) {
        actualSessionId = sessionId.substring(0, offset);
        sessionId = sessionId.substring(offset + 1).trim();

        MeetingContainable theMeeting = sessionContainer.getOwner();

        if ((sessionId.length() > 0) && (theMeeting != null)) {
          sessionContainer = theMeeting.getServices()
              .get(sessionId);
        }
      } else {
        actualSessionId = sessionId;
      }
      if (sessionContainer != null) {
        if (sessionContainer instanceof Service) {
          SessionHandler targetHandler = null;
          // The queue is cloned so the search walks a snapshot and is not disturbed by handlers
          // joining or leaving the live Vector meanwhile.
          @SuppressWarnings("unchecked")
          Vector<SessionHandler> waitingQueueList = (Vector<SessionHandler>) ((Service) sessionContainer)
              .getHandlerQueue().getQueue().clone();

          for (int j = 0; j < waitingQueueList.size(); j++) {
            SessionHandler theHandler = waitingQueueList.get(j);

            if ((theHandler.getHandlerId() != null)
                && (actualSessionId.equals(theHandler.getHandlerId()))) {
              targetHandler = theHandler;

              break;
            }
          }
          if (targetHandler == null) {
            @SuppressWarnings("unchecked")
            Vector<SessionHandler> businessBookingList = (Vector<SessionHandler>) ((Service) sessionContainer)
                .getHandlerQueue().getSeats().clone();

            for (int j = 0; j < businessBookingList.size(); j++) {
              SessionHandler theHandler = businessBookingList.get(j);

              if ((theHandler.getHandlerId() != null)
                  && (actualSessionId.equals(theHandler.getHandlerId()))) {
                targetHandler = theHandler;

                break;
              }
            }
          }
          if (targetHandler != null) {
            // A handler running on the current thread is the one serving this request, so it is
            // refused and the loop stops. Handlers killed for earlier entries stay killed.
            if (targetHandler.getThread() == Thread.currentThread()) {
              message.value = messages
                  .getString("MSG_CAN_NOT_KILL_SELF_HANDLER");

              return false;
            } else {
              targetHandler.kill(true);
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Builds one row per registered pool, with its name, the active count in A_CONS and the pooled
   * count in P_CONS. Row order follows the Hashtable's key order, which is unspecified. No role
   * check applies and the message is never set.
   */
  @Override
  public boolean listDataSource(VariantHolder<RecordSet> sources,
      VariantHolder<String> message) {
    Hashtable<?, ?> pools = DataMall.getPools();
    RecordFormat format = new RecordFormat("DATASOURCE");

    format.appendField(new RecordFieldFormat("NAME", "NAME", RecordFieldFormat.TYPE_VARCHAR, 30, 0));
    format.appendField(new RecordFieldFormat("A_CONS", "A_CONS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("P_CONS", "P_CONS", RecordFieldFormat.TYPE_NUMBER, 6, 0));

    RecordSet info = new RecordSet(format);
    Iterator<?> poolNames = pools.keySet().iterator();

    while (poolNames.hasNext()) {
      String poolName = (String) poolNames.next();
      DatabasePool pool = (DatabasePool) pools.get(poolName);
      Record record = info.append();

      record.getField("NAME").setString(poolName);
      record.getField("A_CONS").setNumber(
          new BigDecimal(pool.getActiveCount()));
      record.getField("P_CONS").setNumber(
          new BigDecimal(pool.getPooledCount()));
      info.post();
    }
    sources.value = info;

    return true;
  }

  /**
   * Lists the handlers of every Service in the meeting, occupied seats first and then waiting
   * ones. The optional parameters service, user and id filter the rows; each compares
   * case-insensitively, and a null or empty filter matches everything. For RMI requests the
   * interface and method are decoded from the request frame, and when a describe rule matches, a
   * describer class renders a DESCRIPTION from the decoded arguments. A missing meeting returns
   * true with info left untouched.
   */
  @Override
  public boolean listHandler(HashMap<String, Object> parameters,
      VariantHolder<RecordSet> info, VariantHolder<String> message) {
    MeetingContainable meeting = getSession().getOwner().getOwner();

    if (meeting == null) {
      return true;
    }
    String filterServiceName = (String) parameters.get("service");
    String filterUser = (String) parameters.get("user");
    String filterHandlerId = (String) parameters.get("id");
    Hashtable<String, SessionContainable> services = meeting.getServices();
    RecordFormat format = new RecordFormat("HANDLER");

    format.appendField(new RecordFieldFormat("SERVICE", "SERVICE", RecordFieldFormat.TYPE_VARCHAR, 15, 0));
    format.appendField(new RecordFieldFormat("HANDLER", "HANDLER", RecordFieldFormat.TYPE_VARCHAR, 12, 0));
    format.appendField(new RecordFieldFormat("SESSION", "SESSION", RecordFieldFormat.TYPE_VARCHAR, 15, 0));
    format.appendField(new RecordFieldFormat("USER", "USER", RecordFieldFormat.TYPE_VARCHAR, 30, 0));
    format.appendField(new RecordFieldFormat("QUEUE_TIME", "QUEUE_TIME", RecordFieldFormat.TYPE_TIMESTAMP,
        0, 0));
    format.appendField(new RecordFieldFormat("START_TIME", "START_TIME", RecordFieldFormat.TYPE_TIMESTAMP,
        0, 0));
    format.appendField(new RecordFieldFormat("PROTOCOL", "PROTOCOL", RecordFieldFormat.TYPE_VARCHAR, 10,
        0));
    format.appendField(new RecordFieldFormat("INTERFACE", "INTERFACE", RecordFieldFormat.TYPE_VARCHAR,
        150, 0));
    format.appendField(new RecordFieldFormat("METHOD", "METHOD", RecordFieldFormat.TYPE_VARCHAR, 50, 0));
    format.appendField(new RecordFieldFormat("DESCRIPTION", "DESCRIPTION", RecordFieldFormat.TYPE_VARCHAR,
        250, 0));

    RecordSet handlerRecords = new RecordSet(format);
    Enumeration<?> serviceNames = services.keys();

    while (serviceNames.hasMoreElements()) {
      SessionContainable outerContainer = services
          .get(serviceNames.nextElement());

      if ((outerContainer != null) && (outerContainer instanceof Service)) {
        Service theService = (Service) outerContainer;

        if ((filterServiceName == null) || (filterServiceName.length() <= 0)
            || (filterServiceName.equalsIgnoreCase(theService.getName()))) {
          // Both lists are cloned so that each pass walks a fixed snapshot while handlers keep
          // moving between the live queue and seats.
          @SuppressWarnings("unchecked")
          Vector<SessionHandler> businessBookingList = (Vector<SessionHandler>) theService
              .getHandlerQueue().getSeats().clone();

          @SuppressWarnings("unchecked")
          Vector<SessionHandler> waitingQueueList = (Vector<SessionHandler>) theService
              .getHandlerQueue().getQueue().clone();

          // Pass 0 walks the seated handlers and pass 1 the waiting ones. The index also decides
          // below whether START_TIME is filled.
          for (int listIdx = 0; listIdx < 2; listIdx++) {
            Iterator<SessionHandler> listIter = (listIdx == 0 ? businessBookingList
                .iterator() : waitingQueueList.iterator());

            while (listIter.hasNext()) {
              SessionHandler theHandler = listIter.next();
              String handlerUser = null;
              JobContainable owner = theHandler.getOwner();

              if (owner != null) {
                handlerUser = owner.getContext().getUser();
              }
              // A row is skipped in two cases. The first is a set user filter where the handler
              // has no owner, its owner has no user, or the user differs. The second is a set id
              // filter that differs from the handler id.
              if (((filterUser != null) && (filterUser.length() > 0) && ((handlerUser == null) || (!filterUser
                  .equalsIgnoreCase(handlerUser))))
                  || ((filterHandlerId != null)
                      && (filterHandlerId.length() > 0) && (!filterHandlerId
                        .equalsIgnoreCase(theHandler.getHandlerId())))) {
                continue;
              }

              Record record = handlerRecords.append();

              record.getField("SERVICE").setString(theService.getName());
              record.getField("HANDLER").setString(theHandler.getHandlerId());
              record.getField("SESSION").setString(
                  theHandler.getOwner().getContext().getSessionId());
              record.getField("USER").setString(
                  theHandler.getOwner().getContext().getUser());
              record.getField("QUEUE_TIME").setTimestamp(
                  theHandler.getQueueTime());
              // Only seated handlers get START_TIME; rows from the waiting queue leave it empty.
              if (listIdx == 0) {
                record.getField("START_TIME").setTimestamp(
                    theHandler.getStartTime());
              }

              String protocol = theHandler.getFrameRequest().protocol;

              record.getField("PROTOCOL").setString(protocol);
              // Non-RMI rows keep only the common columns. INTERFACE, METHOD and DESCRIPTION are
              // filled only for RMI frames.
              if (protocol.equals(MessageFrame.PROTOCOL_RMI)) {
                ObjectDeserializer argDeserializer = null;

                try {
                  // The request payload is read as a sequence of objects in a fixed order:
                  // interface name, method name, parameter signature, then one entry per
                  // parameter. The reads below must keep that order.
                  argDeserializer = ObjectParserFactory
                      .getDeserializer(getSession().getObjectParserType());
                  argDeserializer.prepare(theHandler.getFrameRequest().data);

                  String theInterface = (String) argDeserializer.readObject();
                  String theMethodName = (String) argDeserializer.readObject();

                  record.getField("INTERFACE").setString(theInterface);
                  record.getField("METHOD").setString(theMethodName);

                  String describerClassName = null;
                  // Filled by DeployRule.match with the parts captured from the interface name,
                  // then consumed by DeployRule.apply to expand the class-name template of the
                  // matching rule.
                  HashMap<String, String> variables = new HashMap<String, String>();

                  for (int ruleIdx = 0; ruleIdx < describeRules.size(); ruleIdx++) {
                    String rule = describeRules.get(ruleIdx);
                    int offset = rule.indexOf('=');

                    // Rules without '=' or with an empty side are ignored. The first rule whose
                    // pattern matches ends the search, so earlier lines in rmi.describe take
                    // priority over later ones.
                    if (offset >= 0) {
                      String interfacePattern = rule.substring(0, offset).trim();
                      String className = rule.substring(offset + 1).trim();

                      if ((interfacePattern.length() != 0) && (className.length() != 0)) {
                        if (DeployRule.match(interfacePattern, theInterface, variables)) {
                          describerClassName = DeployRule.apply(className,
                              variables);

                          break;
                        }
                      }
                    }
                  }
                  // Without a matching rule, DESCRIPTION stays empty and the rest of the payload
                  // is left unread before the deserializer is closed.
                  if ((describerClassName != null)
                      && (describerClassName.length() > 0)) {
                    String describe;

                    try {
                      RMIDescriber describer = (RMIDescriber) Class.forName(
                          describerClassName).newInstance();
                      // The signature is read only after the describer has been created. It both
                      // locates the Method by reflection and sizes the argument array.
                      Class<?>[] signature = (Class[]) argDeserializer
                          .readObject();
                      Object[] args = new Object[signature.length];
                      Method method = Class.forName(theInterface).getMethod(
                          theMethodName, signature);
                      RMIMethodParser sourceMethod = new RMIMethodParser(method);
                      RMICallbackProxy callbackProxyFactory = new RMICallbackProxy();

                      for (int parameterIdx = 0; parameterIdx < sourceMethod
                          .getParameterCount(); parameterIdx++) {
                        int parameterAction = sourceMethod
                            .getParameterAction(parameterIdx);
                        // Each argument is rebuilt according to how RMIMethodParser classifies its
                        // parameter. Any action other than the two special ones reads the argument
                        // as a plain object.
                        Object value;

                        // 2: in/out holder, 3: callback
                        if (parameterAction == 2) {
                          value = argDeserializer.readObject();
                          // An in/out holder arrives as a two-element array. A null first element
                          // means the holder itself was null; otherwise a fresh holder of the
                          // declared parameter type is created through its no-argument
                          // constructor, and its public value field is set to the second element.
                          if (((Object[]) value)[0] == null) {
                            args[parameterIdx] = null;
                          } else {
                            args[parameterIdx] = sourceMethod.getParameter(
                                parameterIdx).newInstance();
                            args[parameterIdx].getClass().getField("value")
                                .set(args[parameterIdx], ((Object[]) value)[1]);
                          }
                        } else if (parameterAction == 3) {
                          // For a callback only nullness is taken from the frame. A non-null value
                          // is replaced by a stub from RMICallbackProxy for the declared parameter
                          // type and index.
                          value = argDeserializer.readObject();
                          if (value == null) {
                            args[parameterIdx] = null;
                          } else {
                            args[parameterIdx] = callbackProxyFactory
                                .newStub(
                                    sourceMethod.getParameter(parameterIdx),
                                    parameterIdx);
                          }
                        } else {
                          args[parameterIdx] = argDeserializer.readObject();
                        }
                      }
                      describe = describer.describe(theInterface, theMethodName,
                          args);
                    } catch (Throwable t) {
                      // Any failure in loading the describer, resolving the method or decoding
                      // arguments becomes the DESCRIPTION text instead of failing the listing.
                      describe = t.getMessage();
                    }
                    record.getField("DESCRIPTION").setString(describe);
                  }
                  argDeserializer.close();
                  argDeserializer = null;
                } catch (Throwable t) {
                  try {
                    if (argDeserializer != null) {
                      argDeserializer.close();
                    }
                  } catch (Throwable t2) {
                  }
                  // A failure while decoding the interface or method name aborts the whole
                  // listing. False is returned with the exception text, and info is not set even
                  // for rows already built.
                  message.value = t.getMessage();

                  return false;
                }
              }
              // Each row is posted only after every field it gets, including DESCRIPTION, has been
              // set.
              record.post();
            }
          }
        }
      }
    }
    info.value = handlerRecords;

    return true;
  }

  /**
   * Builds one row per non-null receiver slot of each matching Service, with SESSIONS and JOBS
   * counts taken from that receiver. The optional service parameter filters by name
   * case-insensitively. ID is the array index, so slots [r0, null, r2] give rows with IDs 0 and 2.
   */
  @Override
  public boolean listReceiver(HashMap<String, Object> parameters,
      VariantHolder<RecordSet> receivers, VariantHolder<String> message) {
    MeetingContainable meeting = getSession().getOwner().getOwner();

    if (meeting == null) {
      return true;
    }
    String filterServiceName = (String) parameters.get("service");
    RecordFormat format = new RecordFormat("RECEIVER");

    format.appendField(new RecordFieldFormat("SERVICE", "SERVICE", RecordFieldFormat.TYPE_VARCHAR, 15, 0));
    format.appendField(new RecordFieldFormat("ID", "ID", RecordFieldFormat.TYPE_NUMBER, 4, 0));
    format.appendField(new RecordFieldFormat("SESSIONS", "SESSIONS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("JOBS", "JOBS", RecordFieldFormat.TYPE_NUMBER, 6, 0));

    RecordSet receiverRecords = new RecordSet(format);
    Hashtable<String, SessionContainable> services = meeting.getServices();
    Enumeration<String> serviceNames = services.keys();

    while (serviceNames.hasMoreElements()) {
      SessionContainable outerContainer = services
          .get(serviceNames.nextElement());

      if ((outerContainer != null) && (outerContainer instanceof Service)) {
        Service theService = (Service) outerContainer;

        if ((filterServiceName == null) || (filterServiceName.length() <= 0)
            || (filterServiceName.equalsIgnoreCase(theService.getName()))) {
          SessionReceivable[] serviceReceivers = theService.getReceivers();

          for (int i = 0; i < serviceReceivers.length; i++) {
            SessionReceivable receiver = serviceReceivers[i];

            if (receiver != null) {
              Record record = receiverRecords.append();

              record.getField("SERVICE").setString(theService.getName());
              record.getField("ID").setNumber(new BigDecimal(i));
              record.getField("SESSIONS").setNumber(
                  new BigDecimal(receiver.getSessionCount()));
              record.getField("JOBS").setNumber(
                  new BigDecimal(receiver.getJobCount()));
              receiverRecords.post();
            }
          }
        }
      }
    }
    receivers.value = receiverRecords;

    return true;
  }

  /**
   * Mirrors listReceiver over the service's senders: one row per non-null sender slot, with the
   * slot index as ID and that sender's session and job counts.
   */
  @Override
  public boolean listSender(HashMap<String, Object> parameters,
      VariantHolder<RecordSet> senders, VariantHolder<String> message) {
    MeetingContainable meeting = getSession().getOwner().getOwner();

    if (meeting == null) {
      return true;
    }
    String filterServiceName = (String) parameters.get("service");
    RecordFormat format = new RecordFormat("SENDER");

    format.appendField(new RecordFieldFormat("SERVICE", "SERVICE", RecordFieldFormat.TYPE_VARCHAR, 15, 0));
    format.appendField(new RecordFieldFormat("ID", "ID", RecordFieldFormat.TYPE_NUMBER, 4, 0));
    format.appendField(new RecordFieldFormat("SESSIONS", "SESSIONS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("JOBS", "JOBS", RecordFieldFormat.TYPE_NUMBER, 6, 0));

    RecordSet senderRecords = new RecordSet(format);
    Hashtable<String, SessionContainable> services = meeting.getServices();
    Enumeration<String> serviceNames = services.keys();

    while (serviceNames.hasMoreElements()) {
      SessionContainable outerContainer = services
          .get(serviceNames.nextElement());

      if ((outerContainer != null) && (outerContainer instanceof Service)) {
        Service theService = (Service) outerContainer;

        if ((filterServiceName == null) || (filterServiceName.length() <= 0)
            || (filterServiceName.equalsIgnoreCase(theService.getName()))) {
          SessionSendable[] serviceSenders = theService.getSenders();

          for (int i = 0; i < serviceSenders.length; i++) {
            SessionSendable sender = serviceSenders[i];

            if (sender != null) {
              Record record = senderRecords.append();

              record.getField("SERVICE").setString(theService.getName());
              record.getField("ID").setNumber(new BigDecimal(i));
              record.getField("SESSIONS").setNumber(
                  new BigDecimal(sender.getSessionCount()));
              record.getField("JOBS").setNumber(
                  new BigDecimal(sender.getJobCount()));
              senderRecords.post();
            }
          }
        }
      }
    }
    senders.value = senderRecords;

    return true;
  }

  /**
   * Only a Server meeting has schedulers; otherwise true is returned and the holder is left as it
   * was. STATUS is the same running constant for every listed scheduler, because a scheduler is
   * taken out of this table by closeScheduler before it is closed.
   */
  @Override
  public boolean listScheduler(VariantHolder<RecordSet> schedulers,
      VariantHolder<String> message) {
    MeetingContainable meeting = getSession().getOwner().getOwner();

    if ((meeting != null) && (meeting instanceof Server)) {
      Hashtable<String, TaskContainable> theSchedulers = ((Server) meeting)
          .getSchedulers();
      RecordFormat format = new RecordFormat("SCHEDULER");

      format.appendField(new RecordFieldFormat("NAME", "NAME", RecordFieldFormat.TYPE_VARCHAR, 15, 0));
      format.appendField(new RecordFieldFormat("TASKS", "TASKS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
      format.appendField(new RecordFieldFormat("STATUS", "STATUS", RecordFieldFormat.TYPE_VARCHAR, 10, 0));

      RecordSet schedulerRecords = new RecordSet(format);
      Enumeration<String> schedulerNames = theSchedulers.keys();

      while (schedulerNames.hasMoreElements()) {
        Record record = schedulerRecords.append();
        String theSchedulerName = schedulerNames.nextElement();
        Scheduler scheduler = (Scheduler) theSchedulers.get(theSchedulerName);

        record.getField("NAME").setString(scheduler.getName());
        record.getField("TASKS").setNumber(
            new BigDecimal(scheduler.getTasks().size()));
        record.getField("STATUS").setString(Scheduler.STATUS_RUNNING);
        record.post();
      }
      schedulers.value = schedulerRecords;

      return true;
    }
    return true;
  }

  /**
   * Builds one row per registered container. NAME and SESSIONS are filled for all of them, while
   * the license, queue and status columns are filled only for Service instances. A_ columns count
   * occupied seats and Q_ columns count queued entries for the handler, hook and clerk queues.
   */
  @Override
  public boolean listService(VariantHolder<RecordSet> services,
      VariantHolder<String> message) {
    MeetingContainable meeting = getSession().getOwner().getOwner();

    if (meeting == null) {
      return true;
    }

    Hashtable<String, SessionContainable> theServices = meeting.getServices();
    RecordFormat format = new RecordFormat("SERVICE");

    format.appendField(new RecordFieldFormat("NAME", "NAME", RecordFieldFormat.TYPE_VARCHAR, 15, 0));
    format.appendField(new RecordFieldFormat("LIC_ID", "LIC_ID", RecordFieldFormat.TYPE_VARCHAR, 50, 0));
    format.appendField(new RecordFieldFormat("COMPANY", "COMPANY", RecordFieldFormat.TYPE_VARCHAR, 100, 0));
    format.appendField(new RecordFieldFormat("SESSIONS", "SESSIONS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("A_HDLRS", "A_HDLRS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("Q_HDLRS", "Q_HDLRS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("A_HKS", "A_HKS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("Q_HKS", "Q_HKS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("A_CLKS", "A_CLKS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("Q_CLKS", "Q_CLKS", RecordFieldFormat.TYPE_NUMBER, 6, 0));
    format.appendField(new RecordFieldFormat("STATUS", "STATUS", RecordFieldFormat.TYPE_VARCHAR, 10, 0));

    RecordSet serviceRecords = new RecordSet(format);
    Enumeration<String> keys = theServices.keys();

    while (keys.hasMoreElements()) {
      String serviceName = keys.nextElement();
      Record serviceRecord = serviceRecords.append();
      SessionContainable serviceContainer = theServices
          .get(serviceName);

      serviceRecord.getField("NAME").setString(serviceContainer.getName());
      serviceRecord.getField("SESSIONS").setNumber(
          new BigDecimal(serviceContainer.getSessions().size()));
      if (serviceContainer instanceof Service) {
        Service theService = (Service) serviceContainer;

        // The license property keys are held encrypted in the code and decrypted on each call
        // before the lookup. A key missing from the license passes null to the field.
        serviceRecord.getField("LIC_ID").setString(
            theService.getLicense().getProperty(
                Encrypter.decrypt("8E6252EEC93D0C65")));
        serviceRecord.getField("COMPANY").setString(
            theService.getLicense().getProperty(
                Encrypter.decrypt("A4B1FC69201C768D")));
        serviceRecord.getField("A_HDLRS").setNumber(
            new BigDecimal(theService.getHandlerQueue().getOccupiedCount()));
        serviceRecord.getField("Q_HDLRS").setNumber(
            new BigDecimal(theService.getHandlerQueue().getQueuerCount()));
        serviceRecord.getField("A_HKS").setNumber(
            new BigDecimal(theService.getHookQueue().getOccupiedCount()));
        serviceRecord.getField("Q_HKS").setNumber(
            new BigDecimal(theService.getHookQueue().getQueuerCount()));
        serviceRecord.getField("A_CLKS").setNumber(
            new BigDecimal(theService.getClerkQueue().getOccupiedCount()));
        serviceRecord.getField("Q_CLKS").setNumber(
            new BigDecimal(theService.getClerkQueue().getQueuerCount()));
        serviceRecord.getField("STATUS").setString(theService.getStatus());
      }
      serviceRecord.post();
    }
    services.value = serviceRecords;

    return true;
  }

  /**
   * Asks the kernel plug-in for the current time on behalf of the caller's own container, which is
   * cast to Service. If that container is not a Service, the ClassCastException is reported
   * through the message. The outer catch covers the waiter lookup and the inner one the call
   * itself; both report the same way.
   */
  @Override
  public boolean now(VariantHolder<Date> now, VariantHolder<String> message) {
    try {
      KernelPlugInHome kernelPlugInHome = (KernelPlugInHome) WaiterFactory
          .getWaiter(KernelPlugInHome.class);

      try {
        now.value = kernelPlugInHome.now((Service) getSession().getOwner());

        return true;
      } catch (Throwable t) {
        ExceptionFormat.format(t, message);

        return false;
      }
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      return false;
    }
  }

  /**
   * Shared body of traceService and untraceService. After the role check it looks the name up in
   * the meeting's services and switches that service's trace flag. A missing meeting returns true
   * unchanged, and a registered container that is not a Service fails the cast and is reported
   * through the message.
   */
  private boolean setServiceTrace(String serviceName, boolean toTrace,
      VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    MeetingContainable server = getSession().getOwner().getOwner();

    if (server == null)
      return true;

    SessionContainable service = server.getServices()
        .get(serviceName);

    if (service != null) {
      try {
        ((Service) service).setTrace(toTrace);
      } catch (Throwable t) {
        ExceptionFormat.format(t, message);

        return false;
      }
    } else {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

      return false;
    }

    return true;
  }

  @Override
  public boolean traceService(String serviceName,
      VariantHolder<String> message) throws RemoteException {
    return setServiceTrace(serviceName, true, message);
  }

  @Override
  public boolean untraceService(String serviceName,
      VariantHolder<String> message) throws RemoteException {
    return setServiceTrace(serviceName, false, message);
  }

  /**
   * The forGood flag is handed to ServiceControllable.pause unchanged. A registered container that
   * is not controllable returns true without being paused, and an unknown name returns
   * MSG_UNKNOWN_SERVICE.
   */
  @Override
  public boolean pauseService(String serviceName, boolean forGood,
      VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    MeetingContainable meeting = getSession().getOwner().getOwner();

    if (meeting == null) {
      return true;
    }

    SessionContainable c = meeting.getServices().get(
        serviceName);

    if (c != null) {
      try {
        if (c instanceof ServiceControllable) {
          ((ServiceControllable) c).pause(forGood);
        }
        return true;
      } catch (Throwable t) {
        ExceptionFormat.format(t, message);

        return false;
      }
    } else {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

      return false;
    }
  }

  /**
   * Measures a console round trip to a named service in milliseconds, without a role check. For
   * the caller's own service the current session is reused; for another service a new session is
   * opened on the local host and closed again in the outer finally. Timing starts before
   * connecting, so round includes connection set-up: for example, 40 ms to connect plus 5 ms for
   * the echo gives 45.
   */
  @Override
  public boolean pingService(String serviceName, VariantHolder<Integer> round,
      VariantHolder<String> message) {
    JobContainable session = getSession();
    SessionContainable container = session.getOwner();
    MeetingContainable meeting = container != null ? container.getOwner()
        : null;
    SessionContainable serviceContainer = meeting != null ? meeting
        .getServices().get(serviceName) : null;

    if (serviceContainer == null) {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

      return false;
    }

    long time = new Date().getTime();
    Session newSession = null;

    try {
      Thread thread = Thread.currentThread();
      Date expireAt = new Date(new Date().getTime() + 30 * 1000L); // 30 seconds

      // While the ping runs, the current thread is recorded in the transient zone of the
      // WaiterFactory session's owner, with an expiry 30 seconds ahead. The inner finally removes
      // the entry whether the ping succeeds or not.
      @SuppressWarnings("unchecked")
      Hashtable<Thread, Date> transientZone = WaiterFactory.getSession()
          .getOwner().getTransientZone();

      transientZone.put(thread, expireAt);
      try {
        if (serviceName.equals(container.getName())) {
          newSession = (Session) session;
        } else {
          Properties linkParameters = new Properties();

          // The link parameters identify the probe as a monitor client named after this class, and
          // the target service is reached through its configured PM_PORT_NO port.
          linkParameters.setProperty("host", "127.0.0.1");
          linkParameters.setProperty("port",
              serviceContainer.getParameters().getProperty(Service.PM_PORT_NO));
          linkParameters.setProperty("application", this.getClass()
              .getSimpleName());
          linkParameters.setProperty("family", "monitor");
          newSession = (Session) Consumer.getDefaultConsumer().connect(
              linkParameters);
        }
        Console consoleStub = (Console) new RMIProxy(newSession)
            .newStub(Console.class);

        // A refused echo is turned into an exception carrying its message, so it takes the same
        // path as a connection failure: message holds the text and round is not set.
        if (!consoleStub.echo("HI", new VariantHolder<String>(), message)) {
          throw new Exception(message.value);
        }
        round.value = new Integer((int) (new Date().getTime() - time));
      } finally {
        transientZone.remove(thread);
      }
    } catch (Exception e) {
      message.value = e.getMessage();

      return true;
    } finally {
      // The caller's own session is never closed here; only a session opened for this ping is.
      if ((newSession != null) && (newSession != session)) {
        newSession.close(true);
      }
    }
    return true;
  }

  /**
   * Signs the caller out through the registry waiter, then hands the closing of its own session to
   * a clerk and returns the sign-out result at once. The close is scheduled even when sign-out
   * reports failure.
   */
  @Override
  public boolean quit(VariantHolder<HashMap<String, Object>> signOutArgs,
      VariantHolder<String> message) {
    try {
      RegistryHome registryHome = (RegistryHome) WaiterFactory
          .getWaiter(RegistryHome.class);
      boolean success = registryHome.signOut(signOutArgs, message);
      // The session comes from WaiterFactory rather than getSession(), and a null session simply
      // skips the delayed close.
      final JobContainable session = WaiterFactory.getSession();

      // delay close so that we can return
      if (session != null) {
        ((Session) session).launchClerk(new Runnable() {
          @Override
          public void run() {
            // Yielding only gives other threads, including the one sending the reply, a chance to
            // run first; it does not enforce that order.
            Thread.yield();

            session.close(true);
          }
        });
      }
      return success;
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      return false;
    }
  }

  /**
   * Works like addUser: waiter lookup first, then the administrator check, then the kernel
   * plug-in's removeUser result.
   */
  @Override
  public boolean removeUser(String userName, VariantHolder<String> message) {
    try {
      KernelPlugInHome kernelPlugInHome = (KernelPlugInHome) WaiterFactory
          .getWaiter(KernelPlugInHome.class);

      if (!getSession().isAdministrator()) {
        message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

        return false;
      }
      return kernelPlugInHome.removeUser(userName, message);
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      return false;
    }
  }

  /**
   * Counterpart of pauseService: a controllable service is resumed, a registered but
   * non-controllable one returns true unchanged, and an unknown name fails.
   */
  @Override
  public boolean resumeService(String serviceName,
      VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    MeetingContainable meeting = getSession().getOwner().getOwner();

    if (meeting == null) {
      return true;
    }

    SessionContainable c = meeting.getServices().get(
        serviceName);

    if (c != null) {
      try {
        if (c instanceof ServiceControllable) {
          ((ServiceControllable) c).resume();
        }
        return true;
      } catch (Throwable t) {
        ExceptionFormat.format(t, message);

        return false;
      }
    } else {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

      return false;
    }
  }

  /**
   * Builds a single-row snapshot of the process. It holds the server name, the version and build
   * read from a bundled Readme.txt, the JVM-reported architecture, OS and processor count, the
   * system load, the memory figures in bytes and the server start time. No role check applies.
   */
  @Override
  public boolean serverInformation(VariantHolder<RecordSet> info,
      VariantHolder<String> message) {
    RecordFormat format = new RecordFormat("SERVER");

    format.appendField(new RecordFieldFormat("NAME", "NAME", RecordFieldFormat.TYPE_VARCHAR, 50, 0));
    format.appendField(new RecordFieldFormat("EC_VERSION", "EC_VERSION", RecordFieldFormat.TYPE_VARCHAR,
        10, 0));
    format.appendField(new RecordFieldFormat("EC_BUILD", "EC_BUILD", RecordFieldFormat.TYPE_VARCHAR, 15,
        0));
    format.appendField(new RecordFieldFormat("ARCHITECTURE", "ARCHITECTURE",
        RecordFieldFormat.TYPE_VARCHAR, 20, 0));
    // This field is addressed below as OS, its first name; here alone the second name differs from
    // the first.
    format.appendField(new RecordFieldFormat("OS", "OPERATING_SYSTEM", RecordFieldFormat.TYPE_VARCHAR, 20,
        0));
    format.appendField(new RecordFieldFormat("PROCESSORS", "PROCESSORS", RecordFieldFormat.TYPE_NUMBER, 3,
        0));
    // SYSTEM_LOAD is declared with 5 digits, 4 of them after the decimal point.
    format.appendField(new RecordFieldFormat("SYSTEM_LOAD", "SYSTEM_LOAD", RecordFieldFormat.TYPE_NUMBER,
        5, 4));
    format.appendField(new RecordFieldFormat("MAX_MEMORY", "MAX_MEMORY", RecordFieldFormat.TYPE_NUMBER,
        12, 0));
    format.appendField(new RecordFieldFormat("TOTAL_MEMORY", "TOTAL_MEMORY",
        RecordFieldFormat.TYPE_NUMBER, 12, 0));
    format.appendField(new RecordFieldFormat("FREE_MEMORY", "FREE_MEMORY", RecordFieldFormat.TYPE_NUMBER,
        12, 0));
    format.appendField(new RecordFieldFormat("START_TIME", "START_TIME", RecordFieldFormat.TYPE_TIMESTAMP,
        0, 0));

    Properties properties = new Properties();

    // A missing Readme.txt makes getResourceAsStream return null and load throw. The trace is
    // printed, and EC_VERSION and EC_BUILD then receive null from the empty Properties.
    try (InputStream readme = getClass().getClassLoader().getResourceAsStream(
          "com/jalratro/econnect/Readme.txt")) {
      properties.load(readme);
    } catch (Exception e) {
      e.printStackTrace();
    }

    RecordSet theInfo = new RecordSet(format);
    Record record = theInfo.append();

    record.getField("NAME").setString(
        WaiterFactory.getSession().getOwner().getOwner().getName());
    record.getField("ARCHITECTURE").setString(System.getProperty("os.arch"));
    record.getField("EC_VERSION").setString(properties.getProperty("version"));
    record.getField("EC_BUILD").setString(properties.getProperty("build"));
    record.getField("OS").setString(System.getProperty("os.name"));
    record.getField("PROCESSORS").setNumber(
        new BigDecimal(Runtime.getRuntime().availableProcessors()));

    // use reflection to call getSystemLoadAverage
    try {
      OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
      // The load average is negative when the platform cannot provide it. In that case, and on any
      // reflection failure, SYSTEM_LOAD is left unset.
      Double load = (Double) OperatingSystemMXBean.class.getMethod("getSystemLoadAverage")
          .invoke(bean);

      if (load >= 0) {
        record.getField("SYSTEM_LOAD").setNumber(new BigDecimal(load));
      }
    } catch (Exception e) {
    }
    // maxMemory, totalMemory and freeMemory are byte counts read one after another, so the three
    // values are not taken at a single instant.
    record.getField("MAX_MEMORY").setNumber(
        new BigDecimal(Runtime.getRuntime().maxMemory()));
    record.getField("TOTAL_MEMORY").setNumber(
        new BigDecimal(Runtime.getRuntime().totalMemory()));
    record.getField("FREE_MEMORY").setNumber(
        new BigDecimal(Runtime.getRuntime().freeMemory()));

    Server theServer = (Server) WaiterFactory.getSession().getOwner()
        .getOwner();

    record.getField("START_TIME").setTimestamp(theServer.getStartTime());
    record.post();
    info.value = theInfo;

    return true;
  }

  /**
   * Finds sessions by id through who, narrowed to the caller's container or to the service named
   * after the @. The id and service filters in who compare case-insensitively, so the result may
   * hold zero, one or more rows.
   */
  @Override
  public boolean sessionInformation(String sessionId,
      VariantHolder<RecordSet> info, VariantHolder<String> message) {
    SessionContainable sessionContainer = getSession()
        .getOwner();
    // A "session@service" id narrows the listing to that service. An unknown service name is
    // reported.
    int offset = sessionId.indexOf('@');
    String actualSessionId;

    if (offset >= 0) {
      actualSessionId = sessionId.substring(0, offset);
      sessionId = sessionId.substring(offset + 1).trim();

      MeetingContainable theMeeting = sessionContainer.getOwner();

      if ((sessionId.length() > 0) && (theMeeting != null)) {
        sessionContainer = theMeeting.getServices().get(
            sessionId);
      }
    } else {
      actualSessionId = sessionId;
    }
    // The unknown-service message names the part after the @, because sessionId was reassigned to
    // it above.
    if (sessionContainer == null) {
      message.value = MessageFormat.format(
          messages.getString("MSG_UNKNOWN_SERVICE"), sessionId);

      return false;
    }
    HashMap<String, Object> parameters = new HashMap<String, Object>();

    parameters.put("sessionId", actualSessionId);
    parameters.put("service", sessionContainer.getName());

    VariantHolder<RecordSet> listResult = new VariantHolder<RecordSet>();

    if (who(parameters, listResult, message)) {
      info.value = listResult.value;

      return true;
    } else {
      return false;
    }
  }

  /**
   * A null or blank name removes this session's data_source topic, so sql and dataSourceNow fall
   * back to TxUnit's default. Any other name is trimmed and must be a registered pool; for
   * example, ' main ' is stored as 'main' if that pool exists.
   */
  @Override
  public boolean setDataSource(String dataSource,
      VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    if ((dataSource == null) || (dataSource.trim().length() == 0)) {
      getContext().deregisterTopic("data_source", 1);
    } else {
      dataSource = dataSource.trim();
      if (DataMall.getPools().get(dataSource) == null) {
        message.value = MessageFormat.format(
            messages.getString("MSG_UNKNOWN_DATA_SOURCE"), dataSource);

        return false;
      }
      getContext().registerTopic("data_source", dataSource, 1);
    }
    return true;
  }

  /**
   * Appends one entry per call to the container-named .sql.log file in the launch directory: a
   * line with the user and the current date and time in the default format, then the SQL text on
   * its own line. Text is encoded with the platform default charset. The method is synchronized so
   * that concurrent calls on this waiter do not interleave their entries.
   */
  private synchronized void logSql(String theSql) {
    RandomAccessFile sqlLog = null;

    try {
      sqlLog = new RandomAccessFile(LaunchDirectory
          .getFileName(WaiterFactory.getSession().getOwner().getName()
              + ".sql.log"), "rw");
      // Seeking to the current length makes the rw file act as an append log; without it each
      // entry would overwrite the start of the file.
      sqlLog.seek(sqlLog.length());
    } catch (IOException t) {
      // If the file cannot be opened, the error is printed and nothing is logged, but the SQL
      // still runs.
      System.out.println(t.getMessage());
    }
    if (sqlLog != null) {
      try {
        sqlLog.write((WaiterFactory.getSession().getContext().getUser() + " "
            + DateFormat.getInstance().format(new Date())).getBytes());
        sqlLog.writeBytes(System.getProperty("line.separator"));
        sqlLog.write(theSql.getBytes());
        sqlLog.writeBytes(System.getProperty("line.separator"));
      } catch (Throwable t) {
        System.out.println(t.getMessage());
      }
      try {
        sqlLog.close();
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Runs any SQL text for an administrator, unless console.ctl sets disable_sql to T. Each result
   * of the statement yields one entry in output and one in updateCount, in order: a single SELECT
   * gives output [rows] and updateCount [-1], and an UPDATE touching 3 rows gives output [null]
   * and updateCount [3]. Either holder may be null, and that part of the result is then dropped.
   */
  @Override
  public boolean sql(String sqlText, VariantHolder<RecordSet[]> output,
      VariantHolder<Integer[]> updateCount, VariantHolder<String> message) {
    NamedStatement statement = null;
    try {
      if (!getSession().isAdministrator()) {
        message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

        return false;
      }

      String disableSql = consoleSettings.getProperty("disable_sql");

      if ((disableSql != null) && disableSql.equalsIgnoreCase("T")) {
        message.value = messages.getString("MSG_SQL_IS_DISABLED");

        return false;
      }

      String traceSql = consoleSettings.getProperty("trace_sql");

      // Logging happens before execution, so statements that fail are logged too.
      if ((traceSql != null) && traceSql.equalsIgnoreCase("T")) {
        logSql(sqlText);
      }

      // The session's data_source topic picks the connection. An empty or missing topic passes
      // null, so TxUnit uses its default.
      String dataSource = (String) getContext().getTopic("data_source");
      statement = new NamedStatement(TxUnit
          .getConnection((dataSource == null) || (dataSource.length() == 0) ? null
              : dataSource));

      statement.prepare(sqlText);

      PreparedStatement sql = statement.getStatement();

      sql.execute();

      ArrayList<RecordSet> outputList = new ArrayList<RecordSet>();
      ArrayList<Integer> updateList = new ArrayList<Integer>();

      // Each ResultSet is copied into a TransientRecordSet before getMoreResults is called,
      // because under JDBC moving to the next result closes the current ResultSet.
      do {
        ResultSet res = sql.getResultSet();
        int update = sql.getUpdateCount();

        if (res != null) {
          TransientRecordSet recordSet = new TransientRecordSet();

          RecordSetHelper.loadFromResultSet(res, recordSet);
          outputList.add(recordSet);
        } else {
          outputList.add(null);
        }
        updateList.add(new Integer(update));
      } while (sql.getMoreResults() || sql.getUpdateCount() != -1);
      // The statement is closed before the holders are filled; the copied record sets no longer
      // depend on it.
      statement.close();
      if (output != null) {
        output.value = outputList.toArray(new RecordSet[0]);
      }
      if (updateCount != null) {
        updateCount.value = updateList.toArray(new Integer[0]);
      }
      return true;
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      // A statement that failed is closed as well.
      if (statement != null) {
        try {
          statement.close();
        } catch (Throwable e) {
        }
      }

      return false;
    }
  }

  /**
   * Signs the server out of the registry, ignoring any failure, then closes the Server on a
   * separate thread so that this call can return first. With exitImmediately, the JVM exits with
   * status 0 once close returns.
   */
  @Override
  public boolean shutdown(final boolean exitImmediately,
      VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    // sign out from service's registry
    try {
      RegistryHome registryHome = (RegistryHome) WaiterFactory
          .getWaiter(RegistryHome.class);

      registryHome
          .signOut(new VariantHolder<HashMap<String, Object>>(
              new HashMap<String, Object>()), message);
    } catch (Throwable t) {
    }

    // close server
    new Thread() {
      @Override
      public void run() {
        Thread.yield();

        MeetingContainable theMeeting = getSession().getOwner().getOwner();

        if ((theMeeting != null) && (theMeeting instanceof Server)) {
          ((Server) theMeeting).close();
        }
        // The exit comes only after close returns. If close throws, the thread ends and
        // System.exit is not reached.
        if (exitImmediately) {
          System.exit(0);
        }
      }
    }.start();

    return true;
  }

  /**
   * Only a Server meeting can host schedulers; otherwise true is returned with nothing started.
   * Hashtable methods lock the table itself, so holding its monitor makes the check and the put a
   * single step against any other access to the table.
   */
  @Override
  public boolean startScheduler(String schedulerName,
      VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    MeetingContainable meeting = getSession().getOwner().getOwner();

    if ((meeting == null) || (!(meeting instanceof Server))) {
      return true;
    }

    Server theServer = (Server) meeting;
    Hashtable<String, TaskContainable> theSchedulers = theServer.getSchedulers();

    synchronized (theSchedulers) {
      if (theSchedulers.containsKey(schedulerName)) {
        message.value = MessageFormat.format(messages
            .getString("MSG_SCHEDULER_CAN_NOT_BE_STARTED_TWICE"),
            schedulerName);

        return false;
      } else {
        try {
          // If constructing the Scheduler throws, nothing is put, so the name stays free for a
          // later attempt.
          theSchedulers.put(schedulerName, new Scheduler(theServer,
              schedulerName, false));

          return true;
        } catch (Throwable t) {
          ExceptionFormat.format(t, message);

          return false;
        }
      }
    }
  }

  /**
   * Follows the same pattern as startScheduler, for services. Under the table's monitor an
   * existing name is refused; otherwise ServiceFactory builds the service and it is registered. A
   * construction failure leaves the name unregistered.
   */
  @Override
  public boolean startService(String serviceName, VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    MeetingContainable meeting = getSession().getOwner().getOwner();

    if (meeting == null) {
      return true;
    }

    Hashtable<String, SessionContainable> theServices = meeting.getServices();

    synchronized (theServices) {
      if (theServices.containsKey(serviceName)) {
        message.value = MessageFormat.format(messages
            .getString("MSG_SERVICE_CAN_NOT_BE_STARTED_TWICE"), serviceName);

        return false;
      } else {
        try {
          theServices.put(serviceName, ServiceFactory.getService(meeting,
              serviceName, false));

          return true;
        } catch (Throwable t) {
          ExceptionFormat.format(t, message);

          return false;
        }
      }
    }
  }

  /**
   * Shared body of trace and untrace. Unlike kill, a named service that does not exist stops the
   * call with MSG_UNKNOWN_SERVICE, while an unknown session id in a known service is skipped. The
   * first failing setTrace also stops the loop, and sessions already switched stay switched.
   */
  private boolean traceSessions(String[] sessions, boolean on,
      VariantHolder<String> message) {
    if (!getSession().isAdministrator()) {
      message.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

      return false;
    }

    SessionContainable orgSessionContainer = getSession()
        .getOwner();

    for (int i = 0; i < sessions.length; i++) {
      SessionContainable sessionContainer = orgSessionContainer;
      String sessionId = sessions[i];
      int offset = sessionId.indexOf('@');
      String actualSessionId;

      if (offset >= 0) {
        actualSessionId = sessionId.substring(0, offset);
        // The service part after the @ is trimmed but the session id part is not. An empty service
        // part, as in 'A1@', keeps the caller's container.
        sessionId = sessionId.substring(offset + 1).trim();

        MeetingContainable theMeeting = sessionContainer.getOwner();

        if ((sessionId.length() > 0) && (theMeeting != null)) {
          sessionContainer = theMeeting.getServices()
              .get(sessionId);
          if (sessionContainer == null) {
            message.value = MessageFormat.format(
                messages.getString("MSG_UNKNOWN_SERVICE"), sessionId);

            return false;
          }
        }
      } else {
        actualSessionId = sessionId;
      }
      if (sessionContainer != null) {
        JobContainable session = sessionContainer
            .getSessions().get(actualSessionId);

        if (session != null) {
          try {
            session.setTrace(on);
          } catch (Throwable t) {
            ExceptionFormat.format(t, message);

            return false;
          }
        }
      }
    }
    return true;
  }

  @Override
  public boolean trace(String[] sessions, VariantHolder<String> message) {
    return traceSessions(sessions, true, message);
  }

  @Override
  public boolean untrace(String[] sessions, VariantHolder<String> message) {
    return traceSessions(sessions, false, message);
  }

  /**
   * Delegates to the kernel plug-in's listUser. No administrator check is made here, and any
   * failure, including the waiter lookup, is formatted into the message.
   */
  @Override
  public boolean listUser(VariantHolder<RecordSet> users,
      VariantHolder<String> message) {
    try {
      KernelPlugInHome kernelPlugInHome = (KernelPlugInHome) WaiterFactory
          .getWaiter(KernelPlugInHome.class);

      return kernelPlugInHome.listUser(users, message);
    } catch (Throwable t) {
      ExceptionFormat.format(t, message);

      return false;
    }
  }

  /**
   * Lists the sessions of every container in the meeting, filtered by the optional parameters
   * service, sessionId, user and status and by two frame-count ranges. The four name filters use
   * case-insensitive equality, and an empty filter matches anything. A missing meeting yields an
   * empty RecordSet without a format, rather than leaving the holder untouched.
   */
  @Override
  public boolean who(HashMap<String, Object> parameters,
      VariantHolder<RecordSet> sessions, VariantHolder<String> message) {
    MeetingContainable meeting = getSession().getOwner().getOwner();

    if (meeting == null) {
      sessions.value = new RecordSet();

      return true;
    }

    String filterServiceName = (String) parameters.get("service");
    String filterSessionId = (String) parameters.get("sessionId");
    String filterUser = (String) parameters.get("user");
    String filterStatus = (String) parameters.get("status");
    String filterFrameSentScope = (String) parameters.get("frameSentScope");
    String filterFrameReceivedScope = (String) parameters
        .get("frameReceivedScope");
    Hashtable<String, SessionContainable> services = meeting.getServices();
    RecordFormat format = new RecordFormat("SESSION");

    format.appendField(new RecordFieldFormat("SERVICE", "SERVICE", RecordFieldFormat.TYPE_VARCHAR, 15, 0));
    format.appendField(new RecordFieldFormat("SESSION", "SESSION", RecordFieldFormat.TYPE_VARCHAR, 12, 0));
    format.appendField(new RecordFieldFormat("USER", "USER", RecordFieldFormat.TYPE_VARCHAR, 30, 0));
    format.appendField(new RecordFieldFormat("STATUS", "STATUS", RecordFieldFormat.TYPE_VARCHAR, 15, 0));
    format.appendField(new RecordFieldFormat("IP_ADDR", "IP_ADDR", RecordFieldFormat.TYPE_VARCHAR, 15, 0));
    format.appendField(new RecordFieldFormat("WHEN_CONNECTED",
        "WHEN_CONNECTED", RecordFieldFormat.TYPE_TIMESTAMP, 0, 0));
    format.appendField(new RecordFieldFormat("FRAME_SENT", "FRAME_SENT", RecordFieldFormat.TYPE_NUMBER, 8,
        0));
    format.appendField(new RecordFieldFormat("FRAME_RECEIVED",
        "FRAME_RECEIVED", RecordFieldFormat.TYPE_NUMBER, 8, 0));
    format.appendField(new RecordFieldFormat("LAST_SENT_AT", "LAST_SENT_AT",
        RecordFieldFormat.TYPE_TIMESTAMP, 0, 0));
    format.appendField(new RecordFieldFormat("LAST_RECEIVED_AT",
        "LAST_RECEIVED_AT", RecordFieldFormat.TYPE_TIMESTAMP, 0, 0));
    format.appendField(new RecordFieldFormat("LAST_HEART_BEAT_AT",
        "LAST_HEART_BEAT_AT", RecordFieldFormat.TYPE_TIMESTAMP, 0, 0));

    RecordSet info = new RecordSet(format);
    Enumeration<String> serviceNames = services.keys();

    while (serviceNames.hasMoreElements()) {
      SessionContainable container = services
          .get((serviceNames.nextElement()));

      if (container == null) {
        continue;
      }

      // Each container's session table is cloned so the scan works on a snapshot while sessions
      // connect and disconnect.
      @SuppressWarnings("unchecked")
      Hashtable<Object, Object> serviceSessions = (Hashtable<Object, Object>) container
          .getSessions().clone();
      Enumeration<Object> sessionIds = serviceSessions.keys();

      while (sessionIds.hasMoreElements()) {
        Session session = (Session) serviceSessions.get(sessionIds
            .nextElement());

        if (((filterServiceName != null) && (filterServiceName.length() > 0) && (!filterServiceName
            .equalsIgnoreCase(container.getName())))
            || ((filterSessionId != null) && (filterSessionId.length() > 0) && (!filterSessionId
                .equalsIgnoreCase(session.getContext().getSessionId())))
            || ((filterUser != null) && (filterUser.length() > 0) && (!filterUser
                .equalsIgnoreCase(session.getContext().getUser())))
            || ((filterStatus != null) && (filterStatus.length() > 0) && (!filterStatus
                .equalsIgnoreCase(session.getStatus())))) {
          continue;
        }
        // A scope is min~max with both ends inclusive, and a bound that is missing or not a number
        // keeps its default of 0 or Integer.MAX_VALUE. '10~20' keeps counts 10 to 20, and '5'
        // means at least 5. '~20' means at most 20, because the empty first part fails to parse.
        // '10~' means at least 10, because split drops the trailing empty part.
        if ((filterFrameSentScope != null) && (filterFrameSentScope.length() > 0)) {
          String[] range = filterFrameSentScope.split("~");
          int minimum = 0;
          int maximum = Integer.MAX_VALUE;

          if (range.length >= 1) {
            try {
              minimum = Integer.parseInt(range[0]);
            } catch (Exception e) {
            }
          }
          if (range.length >= 2) {
            try {
              maximum = Integer.parseInt(range[1]);
            } catch (Exception e) {
            }
          }
          int frameSentCount = session.getFrameSentCount();

          if ((frameSentCount < minimum) || (frameSentCount > maximum)) {
            continue;
          }
        }
        // Parsed exactly like the sent-frame scope, but tested against the received-frame count.
        if ((filterFrameReceivedScope != null) && (filterFrameReceivedScope.length() > 0)) {
          String[] range = filterFrameReceivedScope.split("~");
          int minimum = 0;
          int maximum = Integer.MAX_VALUE;

          if (range.length >= 1) {
            try {
              minimum = Integer.parseInt(range[0]);
            } catch (Exception e) {
            }
          }
          if (range.length >= 2) {
            try {
              maximum = Integer.parseInt(range[1]);
            } catch (Exception e) {
            }
          }
          int frameReceivedCount = session.getFrameReceivedCount();

          if ((frameReceivedCount < minimum) || (frameReceivedCount > maximum)) {
            continue;
          }
        }

        Record record = info.append();

        record.getField("SERVICE").setString(container.getName());
        record.getField("SESSION").setString(
            session.getContext().getSessionId());
        record.getField("USER").setString(session.getContext().getUser());
        record.getField("STATUS").setString(session.getStatus());
        // IP_ADDR is left empty for a session without a channel; otherwise it is the channel's
        // remoteAddress property.
        if (session.getChannel() != null) {
          record.getField("IP_ADDR").setString(
              (String) session.getChannel().getProperty("remoteAddress"));
        }
        record.getField("WHEN_CONNECTED").setTimestamp(
            session.getWhenConnected());
        record.getField("FRAME_SENT").setNumber(
            new BigDecimal(session.getFrameSentCount()));
        record.getField("FRAME_RECEIVED").setNumber(
            new BigDecimal(session.getFrameReceivedCount()));
        record.getField("LAST_SENT_AT").setTimestamp(
            session.getLastFrameSentAt());
        record.getField("LAST_RECEIVED_AT").setTimestamp(
            session.getLastFrameReceivedAt());
        record.getField("LAST_HEART_BEAT_AT").setTimestamp(
            session.getLastHeartBeatAt());
        info.post();
      }
    }
    sessions.value = info;

    return true;
  }

  /**
   * Lists every session logged in under the caller's user name in any service, matched
   * case-insensitively by who, so the caller's other sessions appear as well.
   */
  @Override
  public boolean whoami(VariantHolder<RecordSet> info,
      VariantHolder<String> message) {
    HashMap<String, Object> parameters = new HashMap<String, Object>();

    parameters.put("user", getContext().getUser());

    return who(parameters, info, message);
  }

}
