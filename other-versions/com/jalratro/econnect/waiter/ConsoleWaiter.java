/*
 * Serves the remote console interface of the server: each public method takes its inputs plus
 * VariantHolder out-parameters, fills them with results or a localized message and returns true or
 * false. The calling session sets the scope, because getSession().getOwner() is the caller's
 * service and that service's owner is the server whose services, schedulers and sessions are
 * inspected or changed. Listing methods build a RecordFormat, append one Record per matching entry
 * and return the RecordSet. Most state-changing methods first check isAdministrator, then look the
 * target up by name. User management and the clock are delegated to the KernelPlugInHome waiter,
 * and sign-out to RegistryHome.
 */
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
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Scheduler;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.server.ServiceControllable;
import com.jalratro.econnect.server.ServiceFactory;
import com.jalratro.econnect.server.TaskContainable;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.MessageFrame;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.session.SessionChannel;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.session.SessionHandler;
import com.jalratro.econnect.session.SessionReceivable;
import com.jalratro.econnect.session.SessionSendable;
import com.jalratro.econnect.session.SessionWaiter;
import com.jalratro.econnect.util.BusinessHall;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Implements ConsoleHome on top of SessionWaiter with no instance fields. Every call therefore
 * reads its state from the session that invoked it, from the static tables below and from
 * registries shared across the server.
 */
public class ConsoleWaiter extends SessionWaiter implements ConsoleHome {

    /**
     * Localized texts for every message this class returns, loaded from the Res bundle in this
     * class's own package. Each key used below, such as MSG_ADMIN_ROLE_REQUIRED or
     * MSG_UNKNOWN_SERVICE, must exist there, or ResourceBundle.getString throws
     * MissingResourceException.
     */
    private static final ResourceBundle messages = ResourceBundle
            .getBundle(ConsoleWaiter.class.getPackage().getName() + '.' + "Res");

    /**
     * Maps an upper-cased command word to the name of a class implementing ExternalCommand.
     * externalCommand reads it on every call and creates a fresh instance of the mapped class each
     * time, so no command object is kept between calls.
     */
    private static final Properties externalCommands = new Properties();

    /**
     * Console switches read by sql. disable_sql set to T, in any case, refuses every statement.
     * trace_sql set to T appends each accepted statement to the log through logSql before it runs.
     */
    private static final Properties config = new Properties();

    static {
        // The external commands and the console settings are read once from the launch folder
        // or the classpath; a missing file leaves its table empty.
        try {
            // Each stream is closed only after a successful load. Both loads share one try block,
            // so an IOException while reading command.map skips console.ctl entirely and leaves
            // the config table empty.
            InputStream input = ResourceLocater.loadStream("command.map");
            if (input != null) {
                externalCommands.load(input);
                input.close();
            }
            input = ResourceLocater.loadStream("console.ctl");
            if (input != null) {
                config.load(input);
                input.close();
            }
        } catch (IOException e) {
            // The failure is only printed, so class initialization still completes and both tables
            // keep whatever was loaded before the error.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Adds a user through the kernel plug-in once the caller is confirmed as an administrator. The
     * same holder, user, carries the refusal text, the plug-in's own output or the formatted
     * exception, so the caller must read it together with the boolean result.
     */
    public boolean addUser(HashMap<String, Object> attributes,
            VariantHolder<String> user) {
        try {
            // The waiter is obtained before the role check, so a failure to obtain it is reported
            // through the catch block even for callers who are not administrators.
            KernelPlugInHome kernelPlugIn = (KernelPlugInHome) WaiterFactory
                    .getWaiter(KernelPlugInHome.class);

            if (!getSession().isAdministrator()) {
                user.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

                return false;
            }

            return kernelPlugIn.addUser(attributes, user);
        } catch (Throwable t) {
            ExceptionFormat.format(t, user);

            return false;
        }
    }

    /**
     * Empties the named database pool kept by DataMall. innerName must match a key of
     * DataMall.getPools() exactly, because no trimming is done here, unlike setDataSource, which
     * trims the name.
     */
    public boolean clearDataSource(String innerName,
            VariantHolder<String> dataSource) {
        if (!getSession().isAdministrator()) {
            dataSource.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        Object pool = DataMall.getPools().get(innerName);

        // A missing pool gives MSG_UNKNOWN_DATA_SOURCE with innerName as argument {0}. An
        // exception thrown by clear is formatted into the holder and does not propagate to the
        // remote caller.
        if (pool != null)
            try {
                ((DatabasePool) pool).clear();
            } catch (Throwable t) {
                ExceptionFormat.format(t, dataSource);

                return false;
            }
        else {
            dataSource.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_DATA_SOURCE"), innerName);

            return false;
        }

        return true;
    }

    /**
     * Follows the same checks and messages as clearDataSource, but calls reset on the pool instead
     * of clear. The two methods differ only in which DatabasePool operation runs.
     */
    public boolean resetDataSource(String innerName,
            VariantHolder<String> dataSource) {
        if (!getSession().isAdministrator()) {
            dataSource.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        Object pool = DataMall.getPools().get(innerName);

        if (pool != null)
            try {
                ((DatabasePool) pool).reset();
            } catch (Throwable t) {
                ExceptionFormat.format(t, dataSource);

                return false;
            }
        else {
            dataSource.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_DATA_SOURCE"), innerName);

            return false;
        }

        return true;
    }

    /**
     * Clears the clerk pool of the service given by name, or of the caller's own service when
     * serviceName is null or empty.
     */
    public boolean clearClerk(String serviceName,
            VariantHolder<String> clerkPool) {
        if (!getSession().isAdministrator()) {
            clerkPool.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        SessionContainable service = null;

        if (serviceName == null || serviceName.length() == 0)
            service = getSession().getOwner();
        else {
            // Other services are found through the server that owns the caller's service. If that
            // owner is null, service stays null and the name is reported as unknown rather than
            // falling back to the caller's service.
            MeetingContainable server = getSession().getOwner().getOwner();

            if (server != null)
                service = (SessionContainable) server.getServices().get(
                        serviceName);
            if (service == null) {
                clerkPool.value = MessageFormat.format(
                        messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

                return false;
            }
        }

        try {
            // Any exception from the pool is formatted into clerkPool, so the method always
            // answers with a boolean and never throws.
            service.getClerkPool().clear();
        } catch (Throwable t) {
            ExceptionFormat.format(t, clerkPool);

            return false;
        }

        return true;
    }

    /**
     * Uses the same service selection rules as clearClerk, with an empty name meaning the caller's
     * own service, and clears that service's hook pool instead.
     */
    public boolean clearHook(String serviceName, VariantHolder<String> hookPool) {
        if (!getSession().isAdministrator()) {
            hookPool.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        SessionContainable service = null;

        if (serviceName == null || serviceName.length() == 0)
            service = getSession().getOwner();
        else {
            MeetingContainable server = getSession().getOwner().getOwner();

            if (server != null)
                service = (SessionContainable) server.getServices().get(
                        serviceName);
            if (service == null) {
                hookPool.value = MessageFormat.format(
                        messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

                return false;
            }
        }

        try {
            service.getHookPool().clear();
        } catch (Throwable t) {
            ExceptionFormat.format(t, hookPool);

            return false;
        }

        return true;
    }

    /**
     * Uses the same service selection rules as clearClerk and clearHook, and clears the service's
     * handler pool.
     */
    public boolean clearHandler(String serviceName,
            VariantHolder<String> handlerPool) {
        if (!getSession().isAdministrator()) {
            handlerPool.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        SessionContainable service = null;

        if (serviceName == null || serviceName.length() == 0)
            service = getSession().getOwner();
        else {
            MeetingContainable server = getSession().getOwner().getOwner();

            if (server != null)
                service = (SessionContainable) server.getServices().get(
                        serviceName);
            if (service == null) {
                handlerPool.value = MessageFormat.format(
                        messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

                return false;
            }
        }

        try {
            service.getHandlerPool().clear();
        } catch (Throwable t) {
            ExceptionFormat.format(t, handlerPool);

            return false;
        }

        return true;
    }

    /**
     * Closes the scheduler registered on the server under schedulerName. The lookup happens only
     * when the owner of the caller's service is a Server; otherwise nothing is closed and true is
     * returned.
     */
    public boolean closeScheduler(String schedulerName,
            VariantHolder<String> scheduler) {
        if (!getSession().isAdministrator()) {
            scheduler.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        MeetingContainable server = getSession().getOwner().getOwner();

        if (server != null && server instanceof Server) {
            // The entry stays in getSchedulers here; startScheduler refuses any name still present
            // in that table.
            Object scheudler = ((Server) server).getSchedulers().get(
                    schedulerName);

            if (scheudler != null) {
                try {
                    ((Scheduler) scheudler).close();
                } catch (Throwable t) {
                    ExceptionFormat.format(t, scheduler);

                    return false;
                }
            } else {
                scheduler.value = MessageFormat.format(
                        messages.getString("MSG_UNKNOWN_SCHEDULER"),
                        schedulerName);

                return false;
            }
        }

        return true;
    }

    /**
     * Closes a service by exact name. With no owning server it returns true without acting, and an
     * unregistered name gives MSG_UNKNOWN_SERVICE. A registered service that does not implement
     * ServiceControllable is left as it is, and the call still returns true.
     */
    public boolean closeService(String serviceName, VariantHolder<String> closed) {
        if (!getSession().isAdministrator()) {
            closed.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        MeetingContainable server = getSession().getOwner().getOwner();

        if (server == null)
            return true;

        SessionContainable service = (SessionContainable) server.getServices()
                .get(serviceName);

        if (service != null) {
            try {
                if (service instanceof ServiceControllable)
                    ((ServiceControllable) service).close();
            } catch (Throwable t) {
                ExceptionFormat.format(t, closed);

                return false;
            }
        } else {
            closed.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

            return false;
        }

        return true;
    }

    /**
     * Reports the data source that this session's sql calls use: the data_source topic registered
     * by setDataSource, or TxUnit's default when the topic is null or empty. An empty string comes
     * back when neither yields a name.
     */
    public boolean dataSourceNow(VariantHolder<String> innerName,
            VariantHolder<String> realName) {
        String name = (String) getContext().getTopic("data_source");

        if (name == null || name.length() == 0)
            name = TxUnit.getDefaultDs();

        innerName.value = name == null ? "" : name;

        return true;
    }

    /**
     * Returns hi unchanged through hiBack. pingService calls it with HI through an RMI stub to
     * time a round trip.
     */
    public boolean echo(String hi, VariantHolder<String> hiBack,
            VariantHolder<String> greeting) {
        hiBack.value = hi;

        return true;
    }

    /**
     * Dispatches a command to a pluggable class. The command word is upper-cased and looked up in
     * command.map, the mapped class is loaded and created with its no-argument constructor, and
     * the result of its execute is returned. For example, command status looks up key STATUS.
     * command must be non-null, because toUpperCase runs before the try block.
     */
    public boolean externalCommand(String command, String options,
            VariantHolder<String> info,
            VariantHolder<HashMap<String, Object>> infos,
            VariantHolder<String> result) {
        String className = externalCommands.getProperty(command.toUpperCase());

        if (className == null || className.length() == 0) {
            result.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_EXTERNAL_COMMAND"), command);

            return false;
        }

        // Any failure, such as a class that cannot be found, one that does not implement
        // ExternalCommand or an exception inside execute, returns false with only the Throwable's
        // message, not the ExceptionFormat text used by the other methods.
        try {
            ExternalCommand externalCommand = (ExternalCommand) Class
                    .forName(className).newInstance();

            return externalCommand.execute(command, options, info, infos,
                    result);
        } catch (Throwable t) {
            result.value = t.getMessage();

            return false;
        }
    }

    /**
     * Asks the JVM for a garbage collection. System.gc is only a request, so true means the call
     * was made, not that memory was reclaimed.
     */
    public boolean gc(VariantHolder<String> record) {
        try {
            System.gc();
        } catch (Throwable t) {
            ExceptionFormat.format(t, record);

            return false;
        }

        return true;
    }

    /**
     * Looks up one handler given as id or id@service and returns the matching rows from
     * listHandler. The text after @ is trimmed, and the caller's service is kept when that text is
     * empty or there is no server. For example, 7@billing filters on service billing and handler
     * id 7. The id part is not trimmed.
     */
    public boolean handlerInformation(String handlerMark,
            VariantHolder<RecordSet> handlers,
            VariantHolder<String> errorMessage) {
        SessionContainable service = getSession().getOwner();
        int index = handlerMark.indexOf('@');
        String id;

        if (index >= 0) {
            id = handlerMark.substring(0, index);

            String serviceName = handlerMark.substring(index + 1).trim();
            MeetingContainable server = service.getOwner();

            if (serviceName.length() > 0 && server != null)
                service = (SessionContainable) server.getServices().get(
                        serviceName);
        } else
            id = handlerMark;
        // Only Service instances have a handler queue, so an unregistered name or a service of
        // another kind is reported with the whole mark in MSG_UNKNOWN_HANDLER.
        if (service == null || !(service instanceof Service)) {
            errorMessage.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_HANDLER"), handlerMark);

            return false;
        }

        // listHandler compares both filter values ignoring case. The returned set is empty when no
        // seated or queued handler of that service has the id.
        HashMap atts = new HashMap();

        atts.put("service", service.getName());
        atts.put("id", id);

        VariantHolder<RecordSet> returnValue = new VariantHolder<RecordSet>();

        if (listHandler(atts, returnValue, errorMessage)) {
            handlers.value = (RecordSet) returnValue.value;

            return true;
        } else
            return false;
    }

    /**
     * Returns the busy ratio of a service's handler hall: occupied seats divided by the seat
     * count. With no seats the raw occupied count is returned instead, and a service that is not a
     * Service reports the default 1.0.
     */
    public boolean handlerLoad(String serviceName, VariantHolder<Double> load,
            VariantHolder<String> errorMessage) {
        SessionContainable service = null;
        MeetingContainable server = getSession().getOwner().getOwner();

        if (server != null)
            service = (SessionContainable) server.getServices().get(serviceName);
        if (service == null) {
            errorMessage.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

            return false;
        }

        load.value = Double.valueOf(1.0);

        if (service instanceof Service) {
            BusinessHall businessHall = ((Service) service).getHandlerQueue();
            int occupiedSeatCount = businessHall.getOccupiedCount();
            int seatCount = businessHall.getSeatCount();

            // The occupied count is cast to double before dividing, so 3 of 4 seats gives 0.75 and
            // 1 of 3 gives about 0.333, not the 0 that integer division would give.
            if (seatCount > 0)
                load.value = Double.valueOf((double) occupiedSeatCount
                        / seatCount);
            else
                load.value = Double.valueOf(occupiedSeatCount);
        }

        return true;
    }

    /**
     * Closes the sessions named by marks of the form id or id@service. Each mark is resolved on
     * its own, starting from the caller's service.
     */
    public boolean kill(String[] sessionMarks, VariantHolder<String> sessions) {
        if (!getSession().isAdministrator()) {
            sessions.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        SessionContainable defaultService = getSession().getOwner();

        for (int k = 0; k < sessionMarks.length; k++) {
            SessionContainable service = defaultService;
            String sessionMark = sessionMarks[k];
            int index = sessionMark.indexOf('@');
            String id;

            if (index >= 0) {
                id = sessionMark.substring(0, index);

                String serviceName = sessionMark.substring(index + 1).trim();
                // If the service named after @ is not registered, service becomes null and that
                // mark is skipped without a message. setSessionTrace instead stops with
                // MSG_UNKNOWN_SERVICE in that case.
                MeetingContainable server = service.getOwner();

                if (serviceName.length() > 0 && server != null)
                    service = (SessionContainable) server.getServices().get(
                            serviceName);
            } else
                id = sessionMark;
            // The self check fires only when the mark resolved to the caller's own service object
            // and the id equals the caller's session id. Marks processed earlier in the array have
            // already been closed by the time it returns false.
            if (service == defaultService
                    && id.equals(getContext().getSessionId())) {
                sessions.value = messages
                        .getString("MSG_CAN_NOT_KILL_ONESELF");

                return false;
            }

            if (service != null) {
                Object object = service.getSessions().get(id);

                // close(true) is called on whatever object is stored under the id. An unknown id
                // is ignored, so the call can return true without closing anything.
                if (object != null)
                    ((JobContainable) object).close(true);
            }
        }

        return true;
    }

    /**
     * Kills the handlers named by id or id@service. For each mark it searches that service's
     * waiting queue first and then the occupied seats of its handler hall, stopping at the first
     * handler whose id matches.
     */
    public boolean killHandler(String[] handlerMarks,
            VariantHolder<String> handlers) {
        if (!getSession().isAdministrator()) {
            handlers.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        SessionContainable defaultService = getSession().getOwner();

        for (int k = 0; k < handlerMarks.length; k++) {
            SessionContainable service = defaultService;
            String handlerMark = handlerMarks[k];
            int index = handlerMark.indexOf('@');
            String id;

            if (index >= 0) {
                id = handlerMark.substring(0, index);

                String serviceName = handlerMark.substring(index + 1).trim();
                MeetingContainable server = service.getOwner();

                if (serviceName.length() > 0 && server != null)
                    service = (SessionContainable) server.getServices().get(
                            serviceName);
            } else
                id = handlerMark;
            if (service != null && service instanceof Service) {
                SessionHandler handler = null;
                // Both collections are copied into arrays with toArray before scanning, so each
                // loop walks a copy taken at that moment rather than the live queue.
                SessionHandler[] queue = ((Service) service).getHandlerQueue()
                        .getQueue().toArray(new SessionHandler[0]);
                SessionHandler[] arrayOfSessionHandler1;

                int m = (arrayOfSessionHandler1 = queue).length;

                for (int i = 0; i < m; i++) {
                    SessionHandler test = arrayOfSessionHandler1[i];
                    String testId = test.getHandlerId();

                    // Ids are compared with equals, which is case-sensitive here, whereas
                    // listHandler matches ids ignoring case.
                    if (testId != null && id.equals(testId)) {
                        handler = test;

                        break;
                    }
                }
                if (handler == null) {
                    SessionHandler[] seats = ((Service) service)
                            .getHandlerQueue().getSeats()
                            .toArray(new SessionHandler[0]);
                    SessionHandler[] arrayOfSessionHandler2;

                    int i1 = (arrayOfSessionHandler2 = seats).length;

                    for (int i2 = 0; i2 < i1; i2++) {
                        SessionHandler test = arrayOfSessionHandler2[i2];
                        String testId = test.getHandlerId();

                        if (testId != null && id.equals(testId)) {
                            handler = test;

                            break;
                        }
                    }
                }
                // A handler whose thread is the current thread is running this very call, so
                // killing it is refused with MSG_CAN_NOT_KILL_SELF_HANDLER. Handlers named by
                // earlier marks stay killed.
                if (handler != null)
                    if (handler.getThread() == Thread.currentThread()) {
                        handlers.value = messages
                                .getString("MSG_CAN_NOT_KILL_SELF_HANDLER");

                        return false;
                    } else
                        handler.kill(true);
            }
        }

        return true;
    }

    /**
     * Lists every pool in DataMall with its name, active connection count and pooled connection
     * count as BigDecimal numbers. No role check is made, and the method always returns true.
     */
    public boolean listDataSource(VariantHolder<RecordSet> info,
            VariantHolder<String> dataSources) {
        Hashtable sources = DataMall.getPools();
        RecordFormat recordFormat = new RecordFormat("DATASOURCE");

        recordFormat.appendField(new RecordFieldFormat("NAME", "NAME", 22, 30,
                0));
        recordFormat.appendField(new RecordFieldFormat("A_CONS", "A_CONS", 1, 6,
                0));
        recordFormat.appendField(new RecordFieldFormat("P_CONS", "P_CONS", 1, 6,
                0));

        RecordSet dataSourceSet = new RecordSet(recordFormat);
        // Rows follow the Hashtable's key order, which is unspecified, so callers should not rely
        // on any ordering. Null entries are skipped.
        Iterator i = sources.keySet().iterator();

        while (i.hasNext()) {
            Object name = i.next();
            DatabasePool source = (DatabasePool) sources.get(name);

            if (source == null)
                continue;

            // The pattern append, set the fields, post is repeated for every row, as in the other
            // listing methods of this class.
            Record dataSource = dataSourceSet.append();

            dataSource.getField("NAME").setString(source.getName());
            dataSource.getField("A_CONS").setNumber(
                    new BigDecimal(source.getActiveCount()));
            dataSource.getField("P_CONS").setNumber(
                    new BigDecimal(source.getPooledCount()));
            dataSourceSet.post();
        }

        info.value = dataSourceSet;

        return true;
    }

    /**
     * Lists the handlers of all services, optionally narrowed by the filter keys service, user and
     * id. Each filter is compared ignoring case and is ignored when null or empty. Seated handlers
     * are listed before queued ones within each service, and only seated handlers get a
     * START_TIME.
     */
    public boolean listHandler(HashMap<String, Object> filters,
            VariantHolder<RecordSet> handlers,
            VariantHolder<String> errorMessage) {
        MeetingContainable server = getSession().getOwner().getOwner();

        // With no owning server the method returns true and leaves handlers unset, so
        // handlerInformation then passes on a null RecordSet.
        if (server == null)
            return true;

        String serviceName = filters != null ? (String) filters.get("service")
                : null;
        String userBeingServed = filters != null ? (String) filters.get("user")
                : null;
        String handlerId = filters != null ? (String) filters.get("id") : null;

        Hashtable services = server.getServices();
        RecordFormat recordFormat = new RecordFormat("HANDLER");

        recordFormat.appendField(new RecordFieldFormat("SERVICE", "SERVICE",
                22, 15, 0));
        recordFormat.appendField(new RecordFieldFormat("HANDLER", "HANDLER",
                22, 12, 0));
        recordFormat.appendField(new RecordFieldFormat("SESSION", "SESSION",
                22, 15, 0));
        recordFormat.appendField(new RecordFieldFormat("USER", "USER", 22, 30,
                0));
        recordFormat.appendField(new RecordFieldFormat("QUEUE_TIME",
                "QUEUE_TIME", 13, 0, 0));
        recordFormat.appendField(new RecordFieldFormat("START_TIME",
                "START_TIME", 13, 0, 0));
        recordFormat.appendField(new RecordFieldFormat("PROTOCOL", "PROTOCOL",
                22, 10, 0));
        recordFormat.appendField(new RecordFieldFormat("INTERFACE",
                "INTERFACE", 22, 150, 0));
        recordFormat.appendField(new RecordFieldFormat("METHOD", "METHOD", 22,
                50, 0));
        recordFormat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));

        RecordSet handlerSet = new RecordSet(recordFormat);
        Iterator i = services.keySet().iterator();

        while (i.hasNext()) {
            Object name = i.next();
            SessionContainable session = (SessionContainable) services.get(name);

            if (session == null || !(session instanceof Service))
                continue;

            Service service = (Service) session;
            String serviceNameTest = service.getName();

            // When a service filter is given, a service whose getName is null is excluded.
            if (serviceName != null && serviceName.length() > 0)
                if (serviceNameTest == null
                        || !serviceName.equalsIgnoreCase(service.getName()))
                    continue;

            SessionHandler[] seats = service.getHandlerQueue().getSeats()
                    .toArray(new SessionHandler[0]);
            SessionHandler[] queue = service.getHandlerQueue().getQueue()
                    .toArray(new SessionHandler[0]);

            // Pass 0 walks the seats and pass 1 walks the queue, so one block of row-building code
            // serves both lists.
            for (int count = 0; count < 2; count++) {
                SessionHandler[] entries = count == 0 ? seats : queue;
                SessionHandler[] arrayOfSessionHandler1;

                int k = (arrayOfSessionHandler1 = entries).length;

                for (int j = 0; j < k; j++) {
                    SessionHandler entry = arrayOfSessionHandler1[j];
                    // Owner, context and request frame may each be null. Session id and user then
                    // fall back to null, and PROTOCOL falls back to an empty string.
                    JobContainable job = entry.getOwner();
                    Context context = job != null ? job.getContext() : null;
                    MessageFrame frame = entry.getFrameRequest();
                    String sessionId = context != null ? context.getSessionId()
                            : null;
                    String user = context != null ? context.getUser() : null;
                    String id = entry != null ? entry.getHandlerId() : null;

                    // A user filter also excludes every handler whose context gives no user, since
                    // nothing can be compared.
                    if (userBeingServed != null && userBeingServed.length() > 0
                            && (user == null
                            || !userBeingServed.equalsIgnoreCase(user)))
                        continue;
                    // An id filter likewise excludes handlers that have no id.
                    if (handlerId != null && handlerId.length() > 0) {
                        if (id == null)
                            continue;
                        if (!handlerId.equalsIgnoreCase(id))
                            continue;
                    }

                    Record entryInfo = handlerSet.append();

                    entryInfo.getField("SERVICE").setString(serviceNameTest);
                    entryInfo.getField("HANDLER").setString(id);
                    entryInfo.getField("SESSION").setString(sessionId);
                    entryInfo.getField("USER").setString(user);
                    entryInfo.getField("QUEUE_TIME").setTimestamp(
                            entry.getQueueTime());
                    if (count == 0)
                        entryInfo.getField("START_TIME").setTimestamp(
                                entry.getStartTime());
                    entryInfo.getField("PROTOCOL").setString(
                            frame != null ? frame.protocol : "");

                    // DESCRIPTION holds the features map as rendered by HashMap.toString, for
                    // example {a=1}, and stays unset when the handler has no features.
                    HashMap specs = entry.getFeatures();

                    if (specs != null)
                        entryInfo.getField("DESCRIPTION").setString(
                                specs.toString());
                    entryInfo.post();
                }
            }
        }

        handlers.value = handlerSet;

        return true;
    }

    /**
     * Lists each non-null receiver slot of every Service, or of the single service named by the
     * service filter. ID is the slot's index in the array, so receivers at indexes 0 and 2 give
     * rows with ID 0 and ID 2, and no row for 1.
     */
    public boolean listReceiver(HashMap<String, Object> filters,
            VariantHolder<RecordSet> receivers,
            VariantHolder<String> errorMessage) {
        MeetingContainable server = getSession().getOwner().getOwner();

        // With no owning server the holder is left unset and true is returned.
        if (server == null)
            return true;

        String serviceName = filters != null ? (String) filters.get("service")
                : null;
        RecordFormat recordFormat = new RecordFormat("RECEIVER");

        recordFormat.appendField(new RecordFieldFormat("SERVICE", "SERVICE",
                22, 15, 0));
        recordFormat.appendField(new RecordFieldFormat("ID", "ID", 1, 4, 0));
        recordFormat.appendField(new RecordFieldFormat("SESSIONS", "SESSIONS",
                1, 6, 0));
        recordFormat
                .appendField(new RecordFieldFormat("JOBS", "JOBS", 1, 6, 0));

        RecordSet receiverSet = new RecordSet(recordFormat);
        Hashtable services = server.getServices();
        Iterator i = services.keySet().iterator();

        while (i.hasNext()) {
            Object name = i.next();
            SessionContainable session = (SessionContainable) services.get(name);

            if (session == null || !(session instanceof Service))
                continue;

            Service service = (Service) session;

            if (serviceName != null && serviceName.length() > 0
                    && !serviceName.equalsIgnoreCase(service.getName()))
                continue;

            SessionReceivable[] receivers = service.getReceivers();

            for (int j = 0; j < receivers.length; j++) {
                SessionReceivable receiver = receivers[j];

                if (receiver != null) {
                    Record receiverInfo = receiverSet.append();

                    receiverInfo.getField("SERVICE").setString(
                            service.getName());
                    receiverInfo.getField("ID").setNumber(new BigDecimal(j));
                    receiverInfo.getField("SESSIONS").setNumber(
                            new BigDecimal(receiver.getSessionCount()));
                    receiverInfo.getField("JOBS").setNumber(
                            new BigDecimal(receiver.getJobCount()));
                    receiverSet.post();
                }
            }
        }

        receivers.value = receiverSet;

        return true;
    }

    /**
     * Mirrors listReceiver over getSenders. ID is again the array index of the sender slot, and
     * null slots produce no row.
     */
    public boolean listSender(HashMap<String, Object> filters,
            VariantHolder<RecordSet> senders, VariantHolder<String> errorMessage) {
        MeetingContainable server = getSession().getOwner().getOwner();

        if (server == null)
            return true;

        String serviceName = filters != null ? (String) filters.get("service")
                : null;
        RecordFormat recordFormat = new RecordFormat("SENDER");

        recordFormat.appendField(new RecordFieldFormat("SERVICE", "SERVICE",
                22, 15, 0));
        recordFormat.appendField(new RecordFieldFormat("ID", "ID", 1, 4, 0));
        recordFormat.appendField(new RecordFieldFormat("SESSIONS", "SESSIONS",
                1, 6, 0));
        recordFormat
                .appendField(new RecordFieldFormat("JOBS", "JOBS", 1, 6, 0));

        RecordSet senderSet = new RecordSet(recordFormat);
        Hashtable services = server.getServices();
        Iterator i = services.keySet().iterator();

        while (i.hasNext()) {
            Object name = i.next();
            SessionContainable session = (SessionContainable) services.get(name);

            if (session == null || !(session instanceof Service))
                continue;

            Service service = (Service) session;

            if (serviceName != null && serviceName.length() > 0
                    && !serviceName.equalsIgnoreCase(service.getName()))
                continue;

            SessionSendable[] senders = service.getSenders();

            for (int j = 0; j < senders.length; j++) {
                SessionSendable sender = senders[j];

                if (sender != null) {
                    Record senderInfo = senderSet.append();

                    senderInfo.getField("SERVICE").setString(service.getName());
                    senderInfo.getField("ID").setNumber(new BigDecimal(j));
                    senderInfo.getField("SESSIONS").setNumber(
                            new BigDecimal(sender.getSessionCount()));
                    senderInfo.getField("JOBS").setNumber(
                            new BigDecimal(sender.getJobCount()));
                    senderSet.post();
                }
            }
        }

        senders.value = senderSet;

        return true;
    }

    /**
     * Lists schedulers with their task counts. STATUS is the fixed text RUNNING for every entry in
     * the registry. When the owner is not a Server, schedulers is left unset and true is returned.
     */
    public boolean listScheduler(VariantHolder<RecordSet> schedulers,
            VariantHolder<String> errorMessage) {
        MeetingContainable server = getSession().getOwner().getOwner();

        if (server == null || !(server instanceof Server))
            return true;

        Hashtable schedulerSet = ((Server) server).getSchedulers();
        RecordFormat recordFormat = new RecordFormat("SCHEDULER");

        recordFormat.appendField(new RecordFieldFormat("NAME", "NAME", 22, 15,
                0));
        recordFormat
                .appendField(new RecordFieldFormat("TASKS", "TASKS", 1, 6, 0));
        recordFormat.appendField(new RecordFieldFormat("STATUS", "STATUS", 22,
                10, 0));

        RecordSet schedulerInfo = new RecordSet(recordFormat);
        Iterator i = schedulerSet.keySet().iterator();

        while (i.hasNext()) {
            Object name = i.next();
            // Each entry is cast to Scheduler, so the registry must hold only Scheduler objects.
            // The name and task list are then read through TaskContainable.
            TaskContainable task = (Scheduler) schedulerSet.get(name);

            if (task == null)
                continue;

            Record schedulerEntry = schedulerInfo.append();

            schedulerEntry.getField("NAME").setString(task.getName());
            schedulerEntry.getField("TASKS").setNumber(
                    new BigDecimal(task.getTasks().size()));
            schedulerEntry.getField("STATUS").setString("RUNNING");
            schedulerEntry.post();
        }

        schedulers.value = schedulerInfo;

        return true;
    }

    /**
     * Lists all registered services with their session counts. The remaining columns are filled
     * only for Service instances: two license properties, the occupied and queuer counts of the
     * handler, hook and clerk halls, and the service status.
     */
    public boolean listService(VariantHolder<RecordSet> services,
            VariantHolder<String> errorMessage) {
        MeetingContainable server = getSession().getOwner().getOwner();

        if (server == null)
            return true;

        Hashtable serviceSet = server.getServices();
        RecordFormat recordFormat = new RecordFormat("SERVICE");

        recordFormat.appendField(new RecordFieldFormat("NAME", "NAME", 22, 15,
                0));
        recordFormat.appendField(new RecordFieldFormat("LIC_ID", "LIC_ID", 22,
                50, 0));
        recordFormat.appendField(new RecordFieldFormat("COMPANY", "COMPANY",
                22, 100, 0));
        recordFormat.appendField(new RecordFieldFormat("SESSIONS", "SESSIONS",
                1, 6, 0));
        recordFormat.appendField(new RecordFieldFormat("A_HDLRS", "A_HDLRS", 1,
                6, 0));
        recordFormat.appendField(new RecordFieldFormat("Q_HDLRS", "Q_HDLRS", 1,
                6, 0));
        recordFormat
                .appendField(new RecordFieldFormat("A_HKS", "A_HKS", 1, 6, 0));
        recordFormat
                .appendField(new RecordFieldFormat("Q_HKS", "Q_HKS", 1, 6, 0));
        recordFormat.appendField(new RecordFieldFormat("A_CLKS", "A_CLKS", 1, 6,
                0));
        recordFormat.appendField(new RecordFieldFormat("Q_CLKS", "Q_CLKS", 1, 6,
                0));
        recordFormat.appendField(new RecordFieldFormat("STATUS", "STATUS", 22,
                10, 0));

        RecordSet serviceInfo = new RecordSet(recordFormat);
        Iterator i = serviceSet.keySet().iterator();

        while (i.hasNext()) {
            Object name = i.next();
            SessionContainable service = (SessionContainable) serviceSet
                    .get(name);

            if (service == null)
                continue;

            Record serviceEntry = serviceInfo.append();

            serviceEntry.getField("NAME").setString(service.getName());
            serviceEntry.getField("SESSIONS").setNumber(
                    new BigDecimal(service.getSessions().size()));

            if (service instanceof Service) {
                Service theService = (Service) service;

                // Both license property names are produced on each call by Encrypter.decrypt from
                // fixed strings. Properties.getProperty returns null for a key that is absent, and
                // that null is what gets stored.
                serviceEntry.getField("LIC_ID").setString(
                        theService.getLicense().getProperty(
                                Encrypter.decrypt("8E6252EEC93D0C65")));
                serviceEntry.getField("COMPANY").setString(
                        theService.getLicense().getProperty(
                                Encrypter.decrypt("A4B1FC69201C768D")));
                // Each A_ column comes from getOccupiedCount and the matching Q_ column from
                // getQueuerCount of the same hall, so one service row shows both counts for
                // handlers, hooks and clerks side by side.
                serviceEntry.getField("A_HDLRS").setNumber(
                        new BigDecimal(theService.getHandlerQueue()
                                .getOccupiedCount()));
                serviceEntry.getField("Q_HDLRS").setNumber(
                        new BigDecimal(theService.getHandlerQueue()
                                .getQueuerCount()));
                serviceEntry.getField("A_HKS")
                        .setNumber(
                                new BigDecimal(theService.getHookQueue()
                                        .getOccupiedCount()));
                serviceEntry.getField("Q_HKS")
                        .setNumber(
                                new BigDecimal(theService.getHookQueue()
                                        .getQueuerCount()));
                serviceEntry.getField("A_CLKS").setNumber(
                        new BigDecimal(theService.getClerkQueue()
                                .getOccupiedCount()));
                serviceEntry.getField("Q_CLKS").setNumber(
                        new BigDecimal(theService.getClerkQueue()
                                .getQueuerCount()));
                serviceEntry.getField("STATUS")
                        .setString(theService.getStatus());
            }

            serviceEntry.post();
        }

        services.value = serviceInfo;

        return true;
    }

    /**
     * Asks the kernel plug-in for the current time of the caller's service. The owner is cast to
     * Service inside the try block, so an owner of another kind ends in the catch block with a
     * formatted ClassCastException.
     */
    public boolean now(VariantHolder<Date> now, VariantHolder<String> errorMessage) {
        KernelPlugInHome kernelPlugIn;

        try {
            kernelPlugIn = (KernelPlugInHome) WaiterFactory
                    .getWaiter(KernelPlugInHome.class);

            now.value = kernelPlugIn.now((Service) getSession().getOwner());

            return true;
        } catch (Throwable t) {
            ExceptionFormat.format(t, errorMessage);

            return false;
        }
    }

    /**
     * Shared body of traceService and untraceService. After the administrator check it finds the
     * service by exact name on the server and calls setTrace with the given flag. With no server
     * it returns true without changing anything.
     */
    private boolean setServiceTrace(String serviceName, boolean toTrace,
            VariantHolder<String> serviceIsSet) {
        if (!getSession().isAdministrator()) {
            serviceIsSet.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        MeetingContainable server = getSession().getOwner().getOwner();

        if (server == null)
            return true;

        SessionContainable service = (SessionContainable) server.getServices()
                .get(serviceName);

        if (service != null) {
            try {
                service.setTrace(toTrace);
            } catch (Throwable t) {
                ExceptionFormat.format(t, serviceIsSet);

                return false;
            }
        } else {
            serviceIsSet.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

            return false;
        }

        return true;
    }

    /**
     * Turns tracing on for the named service through setServiceTrace.
     */
    public boolean traceService(String serviceName,
            VariantHolder<String> trued) throws RemoteException {
        return setServiceTrace(serviceName, true, trued);
    }

    /**
     * Turns tracing off for the named service through setServiceTrace.
     */
    public boolean untraceService(String serviceName,
            VariantHolder<String> untrued) throws RemoteException {
        return setServiceTrace(serviceName, false, untrued);
    }

    /**
     * Passes the pause flag to ServiceControllable.pause on the named service, so the same method
     * both pauses and unpauses. Services that do not implement that interface are skipped, yet the
     * call still reports success.
     */
    public boolean pauseService(String serviceName, boolean pause,
            VariantHolder<String> paused) {
        if (!getSession().isAdministrator()) {
            paused.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        MeetingContainable server = getSession().getOwner().getOwner();

        if (server == null)
            return true;

        SessionContainable service = (SessionContainable) server.getServices()
                .get(serviceName);

        if (service != null) {
            try {
                if (service instanceof ServiceControllable)
                    ((ServiceControllable) service).pause(pause);
            } catch (Throwable t) {
                ExceptionFormat.format(t, paused);

                return false;
            }
        } else {
            paused.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

            return false;
        }

        return true;
    }

    /**
     * Times a round trip to a service by calling echo through an RMI stub and returning the
     * elapsed milliseconds. For the caller's own service the current session is reused. Any other
     * service is reached through a new local connection to the port in its port_no parameter, and
     * that connection is closed again in the outer finally block.
     */
    public boolean pingService(String serviceName,
            VariantHolder<Integer> milliseconds,
            VariantHolder<String> errorMessage) {
        JobContainable myself = getSession();
        SessionContainable myService = getSession().getOwner();
        MeetingContainable server = myService != null ? myService.getOwner()
                : null;
        SessionContainable beingPinged = server != null ? (SessionContainable) server
                .getServices().get(serviceName) : null;

        if (beingPinged == null) {
            errorMessage.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

            return false;
        }

        // The clock starts before connecting, so the reported time covers both the connection and
        // the echo call. The cast to int keeps values up to about 24 days.
        long startTime = new Date().getTime();
        Session connection = null;

        try {
            // The current thread is stored as a key in the service's transient zone, with an
            // expiry 30 seconds ahead. The inner finally removes it even when connecting or
            // echoing fails, so it stays only for the duration of this attempt.
            Thread securityToken = Thread.currentThread();
            Date expire = new Date(new Date().getTime() + 30000L);
            Hashtable tokenTray = WaiterFactory.getSession().getOwner()
                    .getTransientZone();

            tokenTray.put(securityToken, expire);
            try {
                // The caller's own service is recognized by an exact, case-sensitive name match
                // with the requested name.
                if (serviceName.equals(myService.getName()))
                    connection = (Session) myself;
                else {
                    Properties props = new Properties();

                    // The connection always goes to the loopback address, so only services on this
                    // same host can be pinged. port_no must be set, because Properties.setProperty
                    // throws NullPointerException for a null value.
                    props.setProperty("host", "127.0.0.1");
                    props.setProperty("port",
                            beingPinged.getParameters().getProperty("port_no"));
                    props.setProperty("application", getClass().getSimpleName());
                    props.setProperty("family", "monitor");
                    connection = (Session) Consumer.getDefaultConsumer()
                            .connect(props);
                }

                Console console = (Console) new RMIProxy(connection)
                        .newStub(Console.class);

                // A false echo is turned into an exception carrying errorMessage, so the outer
                // catch reports every failure in the same way.
                if (!console.echo("HI", new VariantHolder<String>(),
                        errorMessage))
                    throw new Exception(errorMessage.value);

                milliseconds.value = Integer
                        .valueOf((int) (new Date().getTime() - startTime));
            } finally {
                tokenTray.remove(securityToken);
            }
        } catch (Throwable t) {
            errorMessage.value = t.getMessage();

            return false;
        } finally {
            // The caller's own session is never closed here; only a connection opened by this
            // method is closed.
            if (connection != null && connection != myself)
                connection.close(true);
        }

        return true;
    }

    /**
     * Signs the caller out through the registry and then hands the closing of the session to a
     * clerk task, which yields before calling close(true). The sign-out result is returned, while
     * the close runs apart from this call.
     */
    public boolean quit(VariantHolder<HashMap<String, Object>> results,
            VariantHolder<String> errorMessage) {
        try {
            RegistryHome registry = (RegistryHome) WaiterFactory
                    .getWaiter(RegistryHome.class);
            boolean done = registry.signOut(results, errorMessage);

            final Session currentSession = (Session) WaiterFactory
                    .getSession();

            if (currentSession != null)
                currentSession.launchClerk(new Runnable() {
                    public void run() {
                        Thread.yield();

                        currentSession.close(true);
                    }
                });

            return done;
        } catch (Throwable t) {
            ExceptionFormat.format(t, errorMessage);

            return false;
        }
    }

    /**
     * Follows the same pattern as addUser: the kernel plug-in is obtained, the administrator role
     * is checked, and then the removal is delegated with errorMessage as the shared out-parameter.
     */
    public boolean removeUser(String user, VariantHolder<String> errorMessage) {
        try {
            KernelPlugInHome kernelPlugIn = (KernelPlugInHome) WaiterFactory
                    .getWaiter(KernelPlugInHome.class);

            if (!getSession().isAdministrator()) {
                errorMessage.value = messages
                        .getString("MSG_ADMIN_ROLE_REQUIRED");

                return false;
            }

            return kernelPlugIn.removeUser(user, errorMessage);
        } catch (Throwable t) {
            ExceptionFormat.format(t, errorMessage);

            return false;
        }
    }

    /**
     * Counterpart of pauseService that calls resume. The lookup, the MSG_UNKNOWN_SERVICE message
     * and the success reply for services that are not controllable are the same as there.
     */
    public boolean resumeService(String serviceName,
            VariantHolder<String> resumed) {
        if (!getSession().isAdministrator()) {
            resumed.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        MeetingContainable server = getSession().getOwner().getOwner();

        if (server == null)
            return true;

        SessionContainable service = (SessionContainable) server.getServices()
                .get(serviceName);

        if (service != null) {
            try {
                if (service instanceof ServiceControllable)
                    ((ServiceControllable) service).resume();
            } catch (Throwable t) {
                ExceptionFormat.format(t, resumed);

                return false;
            }
        } else {
            resumed.value = MessageFormat.format(
                    messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

            return false;
        }

        return true;
    }

    /**
     * Returns a single-row set describing the server and its JVM: the server name, the product
     * version and build from a bundled resource, the OS and architecture, the processor count, the
     * load average, the memory figures and the server start time.
     */
    public boolean serverInformation(VariantHolder<RecordSet> info,
            VariantHolder<String> errorMessage) {
        RecordFormat recordFormat = new RecordFormat("SERVER");

        recordFormat
                .appendField(new RecordFieldFormat("NAME", "NAME", 22, 50, 0));
        recordFormat.appendField(new RecordFieldFormat("EC_VERSION",
                "EC_VERSION", 22, 10, 0));
        recordFormat.appendField(new RecordFieldFormat("EC_BUILD", "EC_BUILD",
                22, 15, 0));
        recordFormat.appendField(new RecordFieldFormat("ARCHITECTURE",
                "ARCHITECTURE", 22, 20, 0));
        recordFormat.appendField(new RecordFieldFormat("OS",
                "OPERATING_SYSTEM", 22, 20, 0));
        recordFormat.appendField(new RecordFieldFormat("PROCESSORS",
                "PROCESSORS", 1, 3, 0));
        recordFormat.appendField(new RecordFieldFormat("SYSTEM_LOAD",
                "SYSTEM_LOAD", 1, 5, 4));
        recordFormat.appendField(new RecordFieldFormat("MAX_MEMORY",
                "MAX_MEMORY", 1, 12, 0));
        recordFormat.appendField(new RecordFieldFormat("TOTAL_MEMORY",
                "TOTAL_MEMORY", 1, 12, 0));
        recordFormat.appendField(new RecordFieldFormat("FREE_MEMORY",
                "FREE_MEMORY", 1, 12, 0));
        recordFormat.appendField(new RecordFieldFormat("START_TIME",
                "START_TIME", 13, 0, 0));

        Properties info0 = new Properties();

        try {
            // Readme.txt is parsed in properties format to read its version and build keys. If it
            // cannot be read, the stack trace is printed and both fields receive null from
            // getProperty.
            info0.load(getClass().getClassLoader().getResourceAsStream(
                    "com/jalratro/econnect/Readme.txt"));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        RecordSet serverInformation = new RecordSet(recordFormat);
        Record serverInfo = serverInformation.append();

        serverInfo.getField("NAME").setString(
                WaiterFactory.getSession().getOwner().getOwner().getName());
        serverInfo.getField("ARCHITECTURE").setString(
                System.getProperty("os.arch"));
        serverInfo.getField("EC_VERSION").setString(
                info0.getProperty("version"));
        serverInfo.getField("EC_BUILD").setString(info0.getProperty("build"));
        serverInfo.getField("OS").setString(System.getProperty("os.name"));
        serverInfo.getField("PROCESSORS").setNumber(
                new BigDecimal(Runtime.getRuntime().availableProcessors()));

        try {
            OperatingSystemMXBean os = ManagementFactory
                    .getOperatingSystemMXBean();
            // getSystemLoadAverage is called by reflection, and any failure is swallowed, so
            // SYSTEM_LOAD simply stays unset. A negative value, which the platform reports when no
            // average is available, is skipped as well.
            Method method = os.getClass().getMethod("getSystemLoadAverage");
            Double load = (Double) method.invoke(os);

            if (load >= 0.0D)
                serverInfo.getField("SYSTEM_LOAD").setNumber(
                        new BigDecimal(load.doubleValue()));
        } catch (Throwable t) {
        }

        // The three memory figures are byte counts from Runtime: the most the JVM may use, what it
        // holds now, and the free part of what it holds.
        serverInfo.getField("MAX_MEMORY").setNumber(
                new BigDecimal(Runtime.getRuntime().maxMemory()));
        serverInfo.getField("TOTAL_MEMORY").setNumber(
                new BigDecimal(Runtime.getRuntime().totalMemory()));
        serverInfo.getField("FREE_MEMORY").setNumber(
                new BigDecimal(Runtime.getRuntime().freeMemory()));
        // The owner of the caller's service must be a Server here, because START_TIME is read
        // through this cast.
        serverInfo.getField("START_TIME").setTimestamp(
                ((Server) WaiterFactory.getSession().getOwner().getOwner())
                        .getStartTime());
        serverInfo.post();
        info.value = serverInformation;

        return true;
    }

    /**
     * Resolves a mark of the form id or id@service and returns who's rows for that session id on
     * that service. For example, abc@orders looks for session abc in service orders. Unlike
     * handlerInformation, an unregistered service name is reported as MSG_UNKNOWN_SERVICE.
     */
    public boolean sessionInformation(String sessionMark,
            VariantHolder<RecordSet> sessions,
            VariantHolder<String> errorMessage) {
        SessionContainable service = getSession().getOwner();
        int index = sessionMark.indexOf('@');
        String id;

        if (index >= 0) {
            id = sessionMark.substring(0, index);

            String serviceName = sessionMark.substring(index + 1).trim();
            MeetingContainable server = service.getOwner();

            if (serviceName.length() > 0 && server != null)
                service = (SessionContainable) server.getServices().get(
                        serviceName);

            if (service == null) {
                errorMessage.value = MessageFormat.format(
                        messages.getString("MSG_UNKNOWN_SERVICE"), serviceName);

                return false;
            }
        } else
            id = sessionMark;

        // who matches both the sessionId and service filters ignoring case, so the set holds the
        // matching session or is empty.
        HashMap atts = new HashMap();

        atts.put("sessionId", id);
        atts.put("service", service.getName());

        VariantHolder<RecordSet> returnValue = new VariantHolder<RecordSet>();

        if (who(atts, returnValue, errorMessage)) {
            sessions.value = (RecordSet) returnValue.value;

            return true;
        } else
            return false;
    }

    /**
     * Chooses the data source for this session's later sql calls by registering the trimmed name
     * as the data_source topic. A null or blank name deregisters the topic, so sql and
     * dataSourceNow fall back to the default. An unknown pool name is refused before anything is
     * registered.
     */
    public boolean setDataSource(String innerName,
            VariantHolder<String> dataSourceIsSet) {
        if (!getSession().isAdministrator()) {
            dataSourceIsSet.value = messages
                    .getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        if (innerName == null || innerName.trim().length() == 0)
            getContext().deregisterTopic("data_source", 1);
        else {
            String name = innerName.trim();
            Object pool = DataMall.getPools().get(name);

            if (pool == null) {
                dataSourceIsSet.value = MessageFormat.format(
                        messages.getString("MSG_UNKNOWN_DATA_SOURCE"), name);

                return false;
            }

            getContext().registerTopic("data_source", name, 1);
        }

        return true;
    }

    /**
     * Appends a statement to a file named after the caller's service plus .sql.log in the launch
     * directory, preceded by a line holding the user and the current time. The synchronized
     * modifier serializes calls on the same waiter instance only.
     */
    private synchronized void logSql(String sql) {
        RandomAccessFile file = null;

        try {
            file = new RandomAccessFile(
                    LaunchDirectory.getFileName(WaiterFactory.getSession()
                            .getOwner().getName()
                            + ".sql" + ".log"), "rw");
            // Seeking to the current length makes every write append to the file instead of
            // overwriting its start.
            file.seek(file.length());
        } catch (IOException t) {
            System.out.println(t.getMessage());
        }

        if (file != null) {
            try {
                // getBytes uses the platform default charset, so non-ASCII text is written in
                // whatever encoding the JVM uses by default.
                file.write((WaiterFactory.getSession().getContext().getUser()
                        + " " + DateFormat.getInstance().format(new Date()))
                        .getBytes());
                file.writeBytes(System.getProperty("line.separator"));
                file.write(sql.getBytes());
                file.writeBytes(System.getProperty("line.separator"));
            } catch (Throwable t) {
                System.out.println(t.getMessage());
            }

            try {
                file.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Runs SQL for administrators on the session's chosen data source and collects every result in
     * the chain. Each step adds one entry to results, which is a TransientRecordSet for a query or
     * null otherwise, and one entry to counts holding its update count.
     */
    public boolean sql(String sql, VariantHolder<RecordSet[]> results,
            VariantHolder<Integer[]> counts, VariantHolder<String> errorMessage) {
        NamedStatement namedStatement = null;
        try {
            if (!getSession().isAdministrator()) {
                errorMessage.value = messages
                        .getString("MSG_ADMIN_ROLE_REQUIRED");

                return false;
            }

            // The disable switch is checked before tracing, so a refused statement is never
            // written to the log.
            String value = config.getProperty("disable_sql");

            if (value != null && value.equalsIgnoreCase("T")) {
                errorMessage.value = messages.getString("MSG_SQL_IS_DISABLED");

                return false;
            }

            value = config.getProperty("trace_sql");
            if (value != null && value.equalsIgnoreCase("T"))
                logSql(sql);

            // A missing or empty topic passes null to TxUnit.getConnection, which selects its
            // default connection.
            String name = (String) getContext().getTopic("data_source");
            namedStatement = new NamedStatement(
                    TxUnit.getConnection(name != null && name.length() != 0 ? name
                            : null));

            namedStatement.prepare(sql);
            ((PreparedStatement) namedStatement.getStatement()).execute();

            ArrayList list = new ArrayList();
            ArrayList processed = new ArrayList();
            boolean more = true;

            // The loop follows the JDBC protocol for multiple results and stops only when
            // getMoreResults is false and getUpdateCount is -1. For example, an update of 3 rows
            // followed by a query yields results [null, set] and counts [3, -1].
            do {
                ResultSet rset = ((PreparedStatement) namedStatement
                        .getStatement()).getResultSet();
                int rowsAffected = ((PreparedStatement) namedStatement
                        .getStatement()).getUpdateCount();

                if (rset != null) {
                    TransientRecordSet recordSet = new TransientRecordSet();

                    RecordSetHelper.loadFromResultSet(rset, recordSet);
                    list.add(recordSet);
                } else
                    list.add(null);
                // For a step that returned a result set, JDBC reports an update count of -1, and
                // that value is recorded.
                processed.add(Integer.valueOf(rowsAffected));
                more = ((PreparedStatement) namedStatement.getStatement())
                        .getMoreResults();
            } while (more || ((PreparedStatement) namedStatement.getStatement())
                    .getUpdateCount() != -1);

            namedStatement.close();
            // Either holder may be null when the caller does not want it. The two arrays line up
            // index by index, one pair per step.
            if (results != null)
                results.value = (RecordSet[]) list.toArray(new RecordSet[0]);
            if (counts != null)
                counts.value = (Integer[]) processed.toArray(new Integer[0]);

            return true;
        } catch (Throwable t) {
            ExceptionFormat.format(t, errorMessage);

            // A statement that failed is closed as well.
            if (namedStatement != null) {
                try {
                    namedStatement.close();
                } catch (Throwable e) {
                }
            }

            return false;
        }
    }

    /**
     * Signs the caller out, ignoring any error, and then closes the server on a new thread. When
     * toExit is true that thread also ends the JVM with status 0. The method returns true at once,
     * while the shutdown runs on the other thread.
     */
    public boolean shutdown(final boolean toExit,
            VariantHolder<String> shutdown) {
        if (!getSession().isAdministrator()) {
            shutdown.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        try {
            RegistryHome registry = (RegistryHome) WaiterFactory
                    .getWaiter(RegistryHome.class);

            registry.signOut(new VariantHolder<HashMap<String, Object>>(
                    new HashMap<String, Object>()), shutdown);
        } catch (Throwable localThrowable) {
        }

        new Thread() {
            public void run() {
                Thread.yield();

                MeetingContainable server = getSession().getOwner().getOwner();

                if (server != null && server instanceof Server)
                    ((Server) server).close();
                if (toExit)
                    System.exit(0);
            }
        }.start();

        return true;
    }

    /**
     * Creates and registers a new Scheduler under schedulerName. The existence check and the put
     * run in one block synchronized on the registry Hashtable, so two calls through this method
     * cannot both register the same name.
     */
    public boolean startScheduler(String schedulerName,
            VariantHolder<String> scheduler) {
        if (!getSession().isAdministrator()) {
            scheduler.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        MeetingContainable server = getSession().getOwner().getOwner();

        if (server != null && server instanceof Server) {
            Server theServer = (Server) server;
            Hashtable registry = theServer.getSchedulers();

            synchronized (registry) {
                if (registry.containsKey(schedulerName)) {
                    scheduler.value = MessageFormat.format(messages
                            .getString("MSG_SCHEDULER_CAN_NOT_BE_STARTED_TWICE"),
                            schedulerName);

                    return false;
                }
                try {
                    // If the Scheduler constructor throws, nothing is put, so the name stays free
                    // for a later attempt.
                    registry.put(schedulerName, new Scheduler(theServer,
                            schedulerName, false));
                } catch (Throwable t) {
                    ExceptionFormat.format(t, scheduler);

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Applies the same guarded check-then-put as startScheduler, creating the service through
     * ServiceFactory.getService. A name already present is refused with
     * MSG_SERVICE_CAN_NOT_BE_STARTED_TWICE, and with no server the method returns true.
     */
    public boolean startService(String serviceName, VariantHolder<String> started) {
        if (!getSession().isAdministrator()) {
            started.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        MeetingContainable server = getSession().getOwner().getOwner();

        if (server == null)
            return true;

        Hashtable registry = server.getServices();

        synchronized (registry) {
            if (registry.containsKey(serviceName)) {
                started.value = MessageFormat.format(
                        messages.getString("MSG_SERVICE_CAN_NOT_BE_STARTED_TWICE"),
                        serviceName);

                return false;
            }
            try {
                registry.put(serviceName,
                        ServiceFactory.getService(server, serviceName, false));
            } catch (Throwable t) {
                ExceptionFormat.format(t, started);

                return false;
            }
        }

        return true;
    }

    /**
     * Sets tracing on each session given by id or id@service. An unregistered service name ends
     * the whole call with MSG_UNKNOWN_SERVICE, while an unknown session id is skipped. Marks
     * processed before a failure keep their new setting.
     */
    private boolean setSessionTrace(String[] sessionMarks, boolean toTrace,
            VariantHolder<String> sessionIsSet) {
        if (!getSession().isAdministrator()) {
            sessionIsSet.value = messages.getString("MSG_ADMIN_ROLE_REQUIRED");

            return false;
        }

        SessionContainable session = getSession().getOwner();

        for (int k = 0; k < sessionMarks.length; k++) {
            SessionContainable service = session;
            String sessionMark = sessionMarks[k];
            int index = sessionMark.indexOf('@');
            String id;

            if (index >= 0) {
                id = sessionMark.substring(0, index);

                String serviceName = sessionMark.substring(index + 1).trim();
                MeetingContainable server = service.getOwner();

                if (serviceName.length() > 0 && server != null) {
                    service = (SessionContainable) server.getServices().get(
                            serviceName);
                    if (service == null) {
                        sessionIsSet.value = MessageFormat.format(messages
                                .getString("MSG_UNKNOWN_SERVICE"), serviceName);

                        return false;
                    }
                }
            } else
                id = sessionMark;
            if (service != null) {
                Object object = service.getSessions().get(id);

                if (object != null)
                    try {
                        ((JobContainable) object).setTrace(toTrace);
                    } catch (Throwable t) {
                        ExceptionFormat.format(t, sessionIsSet);

                        return false;
                    }
            }
        }

        return true;
    }

    /**
     * Turns tracing on for the listed sessions through setSessionTrace.
     */
    public boolean trace(String[] sessionMarks, VariantHolder<String> traced) {
        return setSessionTrace(sessionMarks, true, traced);
    }

    /**
     * Turns tracing off for the listed sessions through setSessionTrace.
     */
    public boolean untrace(String[] sessionMarks,
            VariantHolder<String> untraced) {
        return setSessionTrace(sessionMarks, false, untraced);
    }

    /**
     * Delegates the user listing to the kernel plug-in. No administrator check is made here.
     */
    public boolean listUser(VariantHolder<RecordSet> users,
            VariantHolder<String> errorMessage) {
        try {
            KernelPlugInHome kernelPlugIn = (KernelPlugInHome) WaiterFactory
                    .getWaiter(KernelPlugInHome.class);

            return kernelPlugIn.listUser(users, errorMessage);
        } catch (Throwable t) {
            ExceptionFormat.format(t, errorMessage);

            return false;
        }
    }

    /**
     * Lists the sessions of all services, narrowed by the optional filters service, sessionId,
     * user and status, each compared ignoring case. Two further filters, frameSentScope and
     * frameReceivedScope, are frame-count ranges written as min~max. A null or empty filter is
     * ignored.
     */
    public boolean who(HashMap<String, Object> filters,
            VariantHolder<RecordSet> sessions,
            VariantHolder<String> errorMessage) {
        MeetingContainable server = getSession().getOwner().getOwner();

        // Unlike the other listings, a missing server still yields an empty RecordSet instead of
        // leaving the holder unset.
        if (server == null) {
            sessions.value = new RecordSet();

            return true;
        }

        String serviceName = filters != null ? (String) filters.get("service")
                : null;
        String sessionId = filters != null ? (String) filters.get("sessionId")
                : null;
        String user = filters != null ? (String) filters.get("user") : null;
        String status = filters != null ? (String) filters.get("status") : null;
        String frameSent = filters != null ? (String) filters
                .get("frameSentScope") : null;
        String frameReceived = filters != null ? (String) filters
                .get("frameReceivedScope") : null;

        Hashtable serviceSet = server.getServices();
        RecordFormat recordFormat = new RecordFormat("SESSION");

        recordFormat.appendField(new RecordFieldFormat("SERVICE", "SERVICE",
                22, 15, 0));
        recordFormat.appendField(new RecordFieldFormat("SESSION", "SESSION",
                22, 12, 0));
        recordFormat.appendField(new RecordFieldFormat("USER", "USER", 22, 30,
                0));
        recordFormat.appendField(new RecordFieldFormat("STATUS", "STATUS", 22,
                15, 0));
        recordFormat.appendField(new RecordFieldFormat("IP_ADDR", "IP_ADDR", 22,
                15, 0));
        recordFormat.appendField(new RecordFieldFormat("WHEN_CONNECTED",
                "WHEN_CONNECTED", 13, 0, 0));
        recordFormat.appendField(new RecordFieldFormat("FRAME_SENT",
                "FRAME_SENT", 1, 8, 0));
        recordFormat.appendField(new RecordFieldFormat("FRAME_RECEIVED",
                "FRAME_RECEIVED", 1, 8, 0));
        recordFormat.appendField(new RecordFieldFormat("LAST_SENT_AT",
                "LAST_SENT_AT", 13, 0, 0));
        recordFormat.appendField(new RecordFieldFormat("LAST_RECEIVED_AT",
                "LAST_RECEIVED_AT", 13, 0, 0));
        recordFormat.appendField(new RecordFieldFormat("LAST_HEART_BEAT_AT",
                "LAST_HEART_BEAT_AT", 13, 0, 0));

        RecordSet filteredSessions = new RecordSet(recordFormat);
        Iterator i = serviceSet.keySet().iterator();

        while (i.hasNext()) {
            Object name = i.next();
            SessionContainable service = (SessionContainable) serviceSet
                    .get(name);

            if (service == null)
                continue;

            String serviceNameTest = service.getName();

            if (serviceName != null && serviceName.length() > 0
                    && (serviceNameTest == null || !serviceName
                            .equalsIgnoreCase(serviceNameTest)))
                continue;

            Hashtable sessionSet = service.getSessions();
            // The session keys are copied into an array first, so the loop walks a fixed list.
            // Each key is then looked up again, and sessions that were removed in the meantime are
            // skipped.
            String[] joinedSessionSet = (String[]) sessionSet.keySet()
                    .toArray(new String[0]);
            String[] arrayOfString1;

            int m = (arrayOfString1 = joinedSessionSet).length;

            for (int i1 = 0; i1 < m; i1++) {
                Object key = arrayOfString1[i1];
                Session joinedSession = (Session) sessionSet.get(key);

                if (joinedSession == null)
                    continue;

                Context joinedContext = joinedSession.getContext();
                String joinedSessionId = joinedContext != null ? joinedContext
                        .getSessionId() : null;
                String joinedUser = joinedContext != null ? joinedContext
                        .getUser() : null;
                String joinedStatus = joinedSession.getStatus();
                SessionChannel joinedChannel = joinedSession.getChannel();

                if (sessionId != null && sessionId.length() > 0)
                    if (joinedSessionId == null
                            || !sessionId.equalsIgnoreCase(joinedSessionId))
                        continue;
                if (user != null && user.length() > 0)
                    if (joinedUser == null
                            || !user.equalsIgnoreCase(joinedUser))
                        continue;
                if (status != null && status.length() > 0)
                    if (joinedStatus == null
                            || !status.equalsIgnoreCase(joinedStatus))
                        continue;

                // 10~20 keeps sessions with 10 to 20 frames sent, both ends included, and 10 alone
                // keeps 10 or more. With ~20, the empty minimum fails to parse and stays 0, so it
                // keeps 20 or fewer. Any bound that cannot be parsed keeps its default of 0 or
                // Integer.MAX_VALUE.
                if (frameSent != null && frameSent.length() > 0) {
                    String[] scopes = frameSent.split("~");
                    int min = 0;
                    int max = 2147483647;

                    if (scopes.length >= 1)
                        try {
                            min = Integer.parseInt(scopes[0]);
                        } catch (Throwable t) {
                        }
                    if (scopes.length >= 2)
                        try {
                            max = Integer.parseInt(scopes[1]);
                        } catch (Throwable t) {
                        }

                    int count = joinedSession.getFrameSentCount();

                    if (count < min || count > max)
                        continue;
                }
                // Applies the same range rules to the count of frames received.
                if (frameReceived != null && frameReceived.length() > 0) {
                    String[] scopes = frameReceived.split("~");
                    int min = 0;
                    int max = 2147483647;

                    if (scopes.length >= 1)
                        try {
                            min = Integer.parseInt(scopes[0]);
                        } catch (Throwable t) {
                        }
                    if (scopes.length >= 2)
                        try {
                            max = Integer.parseInt(scopes[1]);
                        } catch (Throwable t) {
                        }

                    int count = joinedSession.getFrameReceivedCount();

                    if (count < min || count > max)
                        continue;
                }

                Record sessionEntry = filteredSessions.append();

                sessionEntry.getField("SERVICE").setString(serviceNameTest);
                sessionEntry.getField("SESSION").setString(joinedSessionId);
                sessionEntry.getField("USER").setString(joinedUser);
                sessionEntry.getField("STATUS").setString(joinedStatus);
                // IP_ADDR comes from the channel's remoteAddress property and stays unset when the
                // session has no channel.
                if (joinedChannel != null)
                    sessionEntry.getField("IP_ADDR").setString(
                            (String) joinedChannel.getProperty("remoteAddress"));
                sessionEntry.getField("WHEN_CONNECTED").setTimestamp(
                        joinedSession.getWhenConnected());
                sessionEntry.getField("FRAME_SENT").setNumber(
                        new BigDecimal(joinedSession.getFrameSentCount()));
                sessionEntry.getField("FRAME_RECEIVED").setNumber(
                        new BigDecimal(joinedSession.getFrameReceivedCount()));
                sessionEntry.getField("LAST_SENT_AT").setTimestamp(
                        joinedSession.getLastFrameSentAt());
                sessionEntry.getField("LAST_RECEIVED_AT").setTimestamp(
                        joinedSession.getLastFrameReceivedAt());
                sessionEntry.getField("LAST_HEART_BEAT_AT").setTimestamp(
                        joinedSession.getLastHeartBeatAt());
                filteredSessions.post();
            }
        }

        sessions.value = filteredSessions;

        return true;
    }

    /**
     * Lists the calling user's sessions across all services by passing only a user filter to who.
     * The match ignores case, so every session of that user is returned, the caller's own
     * included.
     */
    public boolean whoami(VariantHolder<RecordSet> sessions,
            VariantHolder<String> errorMessage) {
        HashMap atts = new HashMap();

        atts.put("user", getContext().getUser());

        return who(atts, sessions, errorMessage);
    }

}
