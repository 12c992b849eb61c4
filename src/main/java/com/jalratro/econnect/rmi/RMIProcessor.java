/*
 * Server side handler that decodes one remote method call from a message frame and runs it. Export
 * patterns and redirect rules are loaded once when the class loads. Each call's interface is
 * checked against the export patterns and may be redirected to another host. The method is then
 * invoked on the object WaiterFactory returns, and the reply is serialized. The request must hold,
 * in order, the interface name, the method name, the parameter types and one entry per parameter.
 * The reply holds either the return value followed by the holder parameters' values, or, for
 * asynchronous methods, the callback calls that RMICallbackProxy recorded. Any failure other than
 * a redirect becomes an error frame.
 */
package com.jalratro.econnect.rmi;

import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.MessageFrame;
import com.jalratro.econnect.session.RedirectException;
import com.jalratro.econnect.session.RemoteInputStream;
import com.jalratro.econnect.session.SessionHandleable;
import com.jalratro.econnect.util.DeployRule;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ObjectDeserializer;
import com.jalratro.econnect.util.ObjectParserFactory;
import com.jalratro.econnect.util.ObjectSerializer;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Remote procedure call processor.
 */
public class RMIProcessor implements SessionHandleable {

  /**
   * Export file name for RMI processor
   */
  public final static String rmiExportFileName = "rmi.export";

  /**
   * Redirect file name for RMI processor
   */
  public final static String rmiRedirectFileName = "rmi.redirect";

  /**
   * Appended to every trace line.
   */
  private final String lineSeparator = System.getProperty("line.separator");

  /**
   * Export patterns, one for each non-blank line of rmi.export that does not start with #. An
   * interface may be called only if DeployRule.match accepts it against at least one entry. The
   * list is filled once in the static block and shared by all instances.
   */
  private static Vector<String> exportEntries  = new Vector();

  /**
   * Redirect rules, each {class pattern, method name or "" for every method, {host, port}}. They
   * are checked in file order, so the first matching rule wins.
   */
  private static Vector<Object[]> redirectEntries  = new Vector();

  static {
    // If loading fails, the lists keep whatever entries were read so far, the message is printed,
    // and class loading still completes.
    try {
      InputStream is = ResourceLocater.loadStream(rmiExportFileName);

      if (is != null) {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));

        try {
          // Reading stops as soon as ready() reports false.
          while (r.ready()) {
            String l = r.readLine().trim();

            // Lines starting with # are comments and are skipped.
            if (l.length() != 0 && !l.startsWith("#")) {
              exportEntries.add(l);
            }
          }
        } catch (Throwable t) {
          System.out.println(t.getMessage());
        } finally {
          try {
            r.close();
            is.close();
          } catch (Throwable t) {
            //ignore
          }
        }
      }

      is = ResourceLocater.loadStream(rmiRedirectFileName);

      if (is != null) {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));

        try {
          // Maps "@name" to an endpoint so that rules can write "@name" instead of host:port. An
          // alias is looked up while its rule line is read, so it must be defined on an earlier
          // line.
          HashMap<String, Object[]> aliases = new HashMap();

          while (r.ready()) {
            String l = r.readLine().trim();

            if (l.length() != 0 && !l.startsWith("#")) {
              int p = l.indexOf('=');

              // p > 0 requires a non-empty left side; lines without '=' or starting with '=' are
              // skipped.
              if (p > 0) {
                String lhs = l.substring(0, p);
                String rhs = l.substring(p + 1);

                if (lhs.startsWith("@")) {
                     Object[] a = parseEndpoint(rhs);

                     if (a != null) {
                          aliases.put(lhs, a);
                     }

                     continue;
                }

                String className, methodName;

                // "com.x.Api:call=h:9000" redirects only the method call, while "com.x.Api=h:9000"
                // has no colon and redirects every method of the matching interfaces.
                p = lhs.indexOf(':');

                if (p >= 0) {
                  className = lhs.substring(0, p);
                  methodName = lhs.substring(p + 1);
                } else {
                  className = lhs;
                  methodName = "";
                }

                Object endpoint = null;

                if (rhs.startsWith("@")) {
                     endpoint = aliases.get(rhs);
                } else {
                   endpoint = parseEndpoint(rhs);
                }

                // A rule whose alias is unknown or whose endpoint does not parse is dropped
                // without notice.
                if (endpoint != null) {
                  redirectEntries.add(new Object[]{className, methodName, endpoint});
                }
              }
            }
          }
        } catch (Throwable t) {
          System.out.println(t.getMessage());
        } finally {
          try {
            r.close();
            is.close();
          } catch (Throwable t) {
            //ignore
          }
        }
      }
    } catch (Throwable t) {
      System.out.println(t.getMessage());
    }
  }

  /**
   * Splits at the first colon and returns {String host, Integer port}, or null if the host is
   * empty, the port is not a number, or the port is not positive. For example, "srv:8080" gives
   * {"srv", 8080}, while "srv:x" and "srv:0" give null.
   */
  private static Object[] parseEndpoint(String s) {
          Object[] endpoint = null;
          int p = s.indexOf(':');

          if (p > 0) {
           String host = s.substring(0, p);
           int port = 0; try {port = Integer.parseInt(s.substring(p + 1));} catch (NumberFormatException nfe) { }

           if (host.length() > 0 && port > 0) {
             endpoint = new Object[] {host, port};
           }
          }

          return endpoint;
  }

  /**
   * Handle one session job content
   *
   * @param container job container for accessing job context
   * @param jobContent job content to handle
   * @return result content
   */
  @SuppressWarnings("unchecked")
  public MessageFrame process(JobContainable container, MessageFrame jobContent) {
    // Tracing happens only when a container is present and asks for it.
    boolean trace = container != null && container.getTrace();

    if (trace) {
      container.trace("Processor started at " + new Date() + lineSeparator, false);
    }

    MessageFrame result = new MessageFrame();
    ObjectSerializer outs = null;
    ObjectDeserializer ins = null;

    try {
      ins = ObjectParserFactory.getDeserializer(container.getObjectParserType());
      ins.prepare(jobContent.data);
      // The read order must match RequestEncoder.encode in RMIProxy.
      String iName = (String)ins.readObject();
      String mName = (String)ins.readObject();
      Class[] pTypes = (Class[])ins.readObject();
      Object[] pArgs = new Object[pTypes.length];
      boolean legal = false;

      // The export check runs before Class.forName, so unlisted names are never loaded; an empty
      // export list rejects every call.
      for (int i = 0; i < exportEntries.size(); i++) {
        if (DeployRule.match(exportEntries.elementAt(i), iName)) {
          legal = true;

          break;
        }
      }

      if (!legal) {
        throw new Exception("Illegal access to interface " + iName + ".");
      }

      if (trace) {
        container.trace("Request parsed at " + new Date() + lineSeparator, false);
        container.trace("\tRequest: " + iName + "#" + mName + lineSeparator, false);
      }

      Class<?> iClass = Class.forName(iName);
      Method method = iClass.getMethod(mName, pTypes);
      RMIMethodParser parser = new RMIMethodParser(method);

      // Only synchronous calls that have not already been redirected are considered. A frame of
      // TYPE_REDIRECT is never bounced again, and asynchronous calls always run here.
      if (!jobContent.type.equals(MessageFrame.TYPE_REDIRECT) &&
          !parser.isAsynchronous()) {
        if (redirectEntries.size() > 0) {
          boolean redirect = false;
          Object[] redirectHost = null;

          for (int i = 0; i < redirectEntries.size(); i++) {
            if (DeployRule.match((String)redirectEntries.elementAt(i)[0], iName) &&
                (((String)redirectEntries.elementAt(i)[1]).length() == 0 ||
                 redirectEntries.elementAt(i)[1].equals(mName))) {
                 redirectHost = (Object[])redirectEntries.elementAt(i)[2];
                 redirect = true;

                 break;
            }
          }

          if (redirect) {
            // The catch block rethrows this exception instead of turning it into an error frame,
            // so the caller can forward the job to that host.
            throw new RedirectException((String)redirectHost[0], (Integer)redirectHost[1]);
          }
        }
      }

      // Collects the calls the invoked method makes on callback parameter stubs; for asynchronous
      // methods those recorded calls become the reply.
      RMICallbackProxy callbackProxy = new RMICallbackProxy();

      for (int i = 0; i < parser.getParameterCount(); i++) {
        int action = parser.getParameterAction(i);

        // Action 2 marks a holder parameter, sent as {flag, value}. A null flag means the holder
        // itself was null; otherwise a new holder is built with its no-arg constructor and its
        // public value field is set.
        if (action == 2) {
          Object[] varResult = (Object[])ins.readObject();

          if (varResult[0] == null) {
            pArgs[i] = null;
          } else {
            pArgs[i] = parser.getParameter(i).newInstance();
            pArgs[i].getClass().getField("value").set(pArgs[i], varResult[1]);

            if (varResult[1] != null && varResult[1] instanceof RemoteInputStream) {
              ((RemoteInputStream)varResult[1]).bindSession(container);
            }
          }
        } else if (action == 3) {
          // Action 3 marks a callback: only a presence flag arrives, and the argument becomes a
          // local stub tagged with the parameter index.
          Object stubFlag = ins.readObject();

          if (stubFlag == null) {
            pArgs[i] = null;
          } else {
            pArgs[i] = callbackProxy.newStub(parser.getParameter(i), i);
          }
        } else {
          // RemoteInputStream arguments are bound to the session so that reading them reaches the
          // client.
          pArgs[i] = ins.readObject();

          if (pArgs[i] != null && pArgs[i] instanceof RemoteInputStream) {
            ((RemoteInputStream)pArgs[i]).bindSession(container);
          }
        }
      }

      ins.close();
      ins = null;

      if (trace) {
        container.trace("Workspace prepared at " + new Date() + lineSeparator, false);
      }

      Object instance = WaiterFactory.getWaiter(iClass);

      if (trace) {
        container.trace("Waiter created at " + new Date() + lineSeparator, false);
      }

      Object mResult = method.invoke(instance, pArgs);

      if (trace) {
        container.trace("Waiter replied at " + new Date() + lineSeparator, false);
      }

      outs = ObjectParserFactory.getSerializer(container.getObjectParserType());
      outs.open();

      if (parser.isAsynchronous()) {
        // Each row is {stub parameter index, method name, parameter types, arguments}, taken from
        // the same position in the proxy's queues. For example, two recorded calls give a 2x4
        // array.
        Object[][] resultSet = new Object[callbackProxy.getCalls()][4];

        for (int i = 0; i < callbackProxy.getCalls(); i++) {
          resultSet[i][0] = callbackProxy.getStubQueue().elementAt(i).intValue();
          resultSet[i][1] = callbackProxy.getMethodQueue().elementAt(i).
                             getName();
          resultSet[i][2] = callbackProxy.getMethodQueue().
                             elementAt(i).getParameterTypes();
          resultSet[i][3] = callbackProxy.getArgQueue().elementAt(i);
        }

        outs.writeObject(resultSet);
      } else {
        // A returned stream is registered with the container and bound to the new id so the client
        // can read it.
        if (mResult instanceof RemoteInputStream) {
          ((RemoteInputStream)mResult).
              bindId(container.registerLocalInputStream( -1,
            ((RemoteInputStream)mResult).getSource()));
        }

        outs.writeObject(mResult);

        // After the return value, one entry is written for each non-null holder parameter, in
        // parameter order; ResultDecoder reads them back in the same order.
        for (int i = 0; i < parser.getParameterCount(); i++) {
          if (pArgs[i] != null &&
              parser.getParameterAction(i) == 2) {
            Object o = pArgs[i].getClass().getField("value").get(pArgs[i]);

            if (o != null && o instanceof RemoteInputStream) {
              ((RemoteInputStream)o).
                  bindId(container.registerLocalInputStream( -1,
                ((RemoteInputStream)o).getSource()));
            }

            outs.writeObject(o);
          }
        }
      }

      byte[] outArray = outs.export();

      outs.close();
      outs = null;

      result.type = MessageFrame.TYPE_RESPOND;
      result.protocol = jobContent.protocol;
      result.data = outArray;

      if (trace) {
        container.trace("Response prepared at " + new Date() + lineSeparator, false);
      }
    } catch (Throwable t) {
      // Both streams are closed before the error is reported; failures while closing are ignored.
      try {
        if (outs != null) {
          outs.close();
        }

        if (ins != null) {
          ins.close();
        }
      } catch (Exception e) {
        //ignore
      }

      if (t instanceof RedirectException) {
        throw (RedirectException)t;
      }

      // Error frames always use the raw protocol and carry the formatted text of the throwable.
      result.type = MessageFrame.TYPE_ERROR;
      result.protocol = MessageFrame.PROTOCOL_RAW;
      result.data = ExceptionFormat.format(t).getBytes();
    }

    return result;
  }

}
