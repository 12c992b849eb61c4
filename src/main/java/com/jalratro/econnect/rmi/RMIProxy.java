/*
 * Client side counterpart of RMIProcessor. newStub returns a dynamic proxy that routes every call
 * through Stub.invoke into the given session. RequestEncoder writes the call in the order the
 * processor reads it, registers outgoing streams with the container and keeps callback objects by
 * parameter index. ResultDecoder reads back the return value and the updated holder values.
 * Synchronous calls return what the decoder holds after session.request; asynchronous ones hand
 * the callbacks to an RMIHookProcessor and return the request id or a placeholder value.
 */
package com.jalratro.econnect.rmi;

import com.jalratro.econnect.dataformat.VariantHoldable;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.MessageFrame;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.RemoteInputStream;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.ObjectDeserializer;
import com.jalratro.econnect.util.ObjectParserFactory;
import com.jalratro.econnect.util.ObjectSerializer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Client side RMI proxy that creates stubs for remote interfaces.
 */
public class RMIProxy {
  /**
   * Shared by every stub this proxy creates.
   */
  private Session session;

  public RMIProxy(Session session) {
    this.session = session;
  }

  /**
   * The proxy implements only cls and is defined in cls's class loader.
   */
  public Object newStub(Class<?> cls) {
    return Proxy.newProxyInstance(cls.getClassLoader(), new Class[] {cls},
                                  new Stub(session));
  }

    /**
     * A new one is built for each call. redirect can move its registered streams to another
     * container after encode has run.
     */
    private class RequestEncoder implements JobContainable.RequestEncoder {
        private JobContainable container;
        private Object stub;
        private Method method;
        private Object[] args;
        private RMIMethodParser parser;
        /**
         * Streams registered during encode; a non-empty list marks the request as tied to this
         * session.
         */
        private ArrayList<RemoteInputStream> sessionStreams;
        /**
         * Parameter index to callback object. It stays null when no callback argument is non-null
         * and is read directly by Stub for asynchronous calls.
         */
        private Hashtable<Integer, Object> callbacks = null;

        public RequestEncoder(JobContainable container, Object stub,
                              Method method, Object[] args,
                              RMIMethodParser parser) {
            this.container = container;
            this.stub = stub;
            this.method = method;
            this.args = args;
            this.parser = parser;
        }

        public byte[] encode() {
            ObjectSerializer os = null;

            try {
                os = ObjectParserFactory.getSerializer(container.
                        getObjectParserType());
                os.open();

                // Starts as the declaring class and is replaced by a stub interface whose methods
                // include this one. A method inherited from a superinterface is therefore sent
                // under the stub's interface name, which the server checks against its export
                // list.
                String iName = method.getDeclaringClass().getName();
                Class[] interfaces = stub.getClass().getInterfaces();

                for (int i = 0; i < interfaces.length; i++) {
                    Class c = interfaces[i];
                    Method[] methods = c.getMethods();

                    for (int j = 0; j < methods.length; j++) {
                        if (methods[j].equals(method)) {
                            iName = c.getName();

                            break;
                        }
                    }
                }

                os.writeObject(iName);
                os.writeObject(method.getName());
                os.writeObject(method.getParameterTypes());

                for (int i = 0; i < parser.getParameterCount(); i++) {
                    int action = parser.getParameterAction(i);

                    // Holders are sent as {1, value}, or as {null, null} for a null holder,
                    // matching the processor's action 2 branch.
                    if (action == 2) {
                        Object[] varResult = new Object[2];

                        if (args[i] == null) {
                            varResult[0] = null;
                            varResult[1] = null;
                        } else {
                            varResult[0] = Integer.valueOf(1);
                            varResult[1] = args[i].getClass().getField("value").
                                           get(args[i]);

                            if (varResult[1] != null &&
                                    varResult[1] instanceof RemoteInputStream) {
                                RemoteInputStream ris = (RemoteInputStream)varResult[
                                        1];

                                // The stream is registered with the container and bound to the
                                // returned id so the server side can read from it.
                                ris.bindId(container.registerLocalInputStream( -1,
                                        ris.getSource()));

                                if (sessionStreams == null) {
                                    sessionStreams = new ArrayList<RemoteInputStream>();
                                }

                                sessionStreams.add(ris);
                            }
                        }

                        os.writeObject(varResult);
                    } else if (action == 3) {
                        // Callback objects stay on the client; only a presence flag is sent, and
                        // the server replaces it with a stub.
                        if (args[i] == null) {
                            os.writeObject(null);
                        } else {
                            if (callbacks == null) {
                                callbacks = new Hashtable<Integer, Object>();
                            }

                            callbacks.put(i, args[i]);
                            os.writeObject(Integer.valueOf(1));
                        }
                    } else {
                        if (args[i] != null &&
                                args[i] instanceof RemoteInputStream) {
                            RemoteInputStream ris = (RemoteInputStream)args[i];

                            ris.bindId(container.registerLocalInputStream( -1,
                                    ris.getSource()));

                            if (sessionStreams == null) {
                                sessionStreams = new ArrayList<RemoteInputStream>();
                            }

                            sessionStreams.add(ris);
                        }

                        os.writeObject(args[i]);
                    }
                }

                return os.export();
            } catch (Exception e) {
                // Checked failures are rethrown unchecked, with the original kept as the cause.
                throw new RuntimeException(e.getMessage(), e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Throwable t) {
                        //ignore
                    } finally {
                        os = null;
                    }
                }
            }
        }

        /**
         * True only after encode has registered at least one stream.
         */
        public boolean isSessionDependent() {
            if (sessionStreams != null && sessionStreams.size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Moves each stream from the old container to the new one under the same id, then uses the
         * new container. It does nothing when no streams were registered or newContainer is null.
         */
        public void redirect(JobContainable newContainer) {
            if (sessionStreams == null || newContainer == null) {
                return;
            }

            for (int i = 0; i < sessionStreams.size(); i++) {
                RemoteInputStream ris = sessionStreams.get(i);

                container.deregisterLocalInputStream(ris.getId());
                newContainer.registerLocalInputStream(ris.getId(), ris.getSource());
            }

            container = newContainer;
        }
    }

    private class ResultDecoder implements JobContainable.ResultDecoder {
        private Object[] args;
        private RMIMethodParser parser;
        private Object result = null;
        private boolean sessionDependent;

        public ResultDecoder(Object[] args, RMIMethodParser parser) {
          this.args = args;
          this.parser = parser;
        }

        /**
         * Reads the return value first, then a new value for each non-null holder argument, and
         * stores it into the caller's own holder. This mirrors the processor's write order. Any
         * stream received is bound to the container and marks the result as session dependent.
         */
        public void decode(byte[] encodedResult, JobContainable container) {
            ObjectDeserializer ins = null;

            try {
                ins = ObjectParserFactory.getDeserializer(container.
                        getObjectParserType());
                ins.prepare(encodedResult);

                result = ins.readObject();

                for (int i = 0; i < parser.getParameterCount(); i++) {
                    if (parser.getParameterAction(i) == 2 &&
                            args[i] != null &&
                            args[i] instanceof VariantHoldable) {
                        Object o = ins.readObject();

                        args[i].getClass().getField("value").set(args[i], o);

                        if (o != null && o instanceof RemoteInputStream) {
                            ((RemoteInputStream)o).bindSession(container);

                            sessionDependent = true;
                        }
                    }
                }

                if (result != null && result instanceof RemoteInputStream) {
                    ((RemoteInputStream)result).bindSession(container);

                    sessionDependent = true;
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (Throwable t) {
                        //ignore
                    } finally {
                        ins = null;
                    }
                }
            }
        }

        public boolean isSessionDependent() {
          return sessionDependent;
        }

        public Object getResult() {
            return result;
        }
    }

    /**
     * Invocation handler shared by all calls on one proxy instance.
     */
    private class Stub implements InvocationHandler {
        private Session session;

        public Stub(Session session) {
            this.session = session;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws
                Throwable {
            try {
                // The session is checked before any encoding or stream registration.
                session.checkReady();

                RMIMethodParser parser = new RMIMethodParser(method);
                RequestEncoder encoder = new RequestEncoder(session, proxy,
                        method, args, parser);

                // Asynchronous calls encode at once and pass the callback map, which may be null,
                // to an RMIHookProcessor that handles later calls from the server.
                if (parser.isAsynchronous()) {
                    int id = session.request(
                            MessageFrame.PROTOCOL_RMI,
                            encoder.encode(),
                            new RMIHookProcessor(encoder.callbacks));
                    Object result = null;
                    Class returnType = method.getReturnType();
                    // int, long, Integer and Long return types receive the request id; for
                    // example, id 7 with a long return gives Long 7. Other primitive types get a
                    // placeholder value, because a null return cannot be unboxed to a primitive.
                    // Any other return type gives null.
                    if (!returnType.equals(Void.TYPE)) { // Not void

                        if (returnType.equals(Integer.TYPE) ||
                            returnType.equals(Long.TYPE) ||
                            returnType.equals(Integer.class) ||
                            returnType.equals(Long.class)) { // Integer or int or long or Long

                            result = returnType.equals(Long.TYPE) ||
                                returnType.equals(Long.class) ? (Object) Long.valueOf(id) : id;
                        } else if (returnType.isPrimitive()) { // Primitive, numeric type is transformed to 0
                            if (returnType.equals(Byte.TYPE)) {
                                return Byte.valueOf((byte)0);
                            } else if (returnType.equals(Short.TYPE)) {
                                return Short.valueOf((short)0);
                            } else if (returnType.equals(Integer.class)) {
                                return Integer.valueOf(0);
                            }else if (returnType.equals(Long.class)) {
                                return Long.valueOf(0);
                            } else if (returnType.equals(Float.TYPE)) {
                                return Float.valueOf(0);
                            } else if (returnType.equals(Double.TYPE)) {
                                return Double.valueOf(0);
                            } else if (returnType.equals(Boolean.TYPE)) {
                                return true;
                            } else if (returnType.equals(Character.TYPE)) {
                                return '0';
                            }
                        }
                    }

                    return result;
                } else {
                    // For synchronous calls the session drives the encoder and decoder, and the
                    // result is read from the decoder afterwards.
                    ResultDecoder decoder = new ResultDecoder(args, parser);

                    session.request(MessageFrame.PROTOCOL_RMI,
                                    encoder, decoder);

                    return decoder.getResult();
                }
            } catch (Throwable t) {
                // A RemoteException passes through unchanged; any other throwable is wrapped in
                // one with its message and cause.
                if (t instanceof RemoteException) {
                    throw t;
                } else if (t instanceof InterruptedException) {
                    throw new RemoteException(t.getMessage(), t);
                } else {
                    throw new RemoteException(t.getMessage(), t);
                }
            }
        }
    }

}
