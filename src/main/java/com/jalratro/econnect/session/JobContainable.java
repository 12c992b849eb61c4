/*
 * Declares what a job offers the session layer: its owning service, channel and context, tracing,
 * requests sent by protocol name, tables of local and remote input streams and of cowork entries,
 * user sign-in and binding, isolation, and a reference count. In the code shown, the handler and
 * clerk engines report through handlerDone and clerkDone. RemoteInputStream registers itself here
 * and sends text commands through the byte-array request. SessionHandler records redirected
 * requests with registerCowork.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>
 * Title: JobContainable
 * </p>
 * <p>
 * Description: JobContainable Interface
 * </p>
 *
 */
public interface JobContainable {
    /**
     * requestEncoder interface
     */
    public interface RequestEncoder {
        byte[] encode();

        boolean isSessionDependent();

        void redirect(JobContainable job);
    }

    /**
     * resultDecoder interface
     */
    public interface ResultDecoder {
        void decode(byte[] data, JobContainable job);

        boolean isSessionDependent();

        Object getResult();
    }

    SessionContainable getOwner();

    SessionChannel getChannel();

    Context getContext();

    String getStatus();

    Date getWhenConnected();

    String getObjectParserType();

    void setObjectParserType(String objectParserType);

    boolean getTrace();

    void setTrace(boolean trace) throws IOException;

    void trace(String message, boolean alert);

    /**
     * SessionHandler's engine passes true when it is no longer attached to the handler, and
     * SessionHandler.kill passes the handler's stopped flag. SessionClerk uses clerkDone the same
     * way.
     */
    void handlerDone(Object handler, boolean lastHandler);

    void hookDone(Object hook, boolean lastHook);

    void clerkDone(Object clerk, boolean lastClerk);

    /**
     * SessionClerk's engine hands over any Throwable that escapes a delegate it runs.
     */
    void registerOrphanException(Throwable exception);

    /**
     * The blocking forms return the reply bytes and declare InterruptedException and
     * RemoteException. The forms taking a hook, and post, return an int instead.
     */
    byte[] request(String protocol,
            RequestEncoder requestEncoder,
            ResultDecoder resultDecoder) throws InterruptedException, RemoteException;

    byte[] request(String protocol, byte[] request) throws InterruptedException, RemoteException;

    int request(String protocol, RequestEncoder requestEncoder, SessionHookable hook);

    int request(String protocol, byte[] request, SessionHookable hook);

    int post(String protocol, byte[] post);

    void cancel(int id);

    int registerLocalInputStream(int id, InputStream stream);

    InputStream deregisterLocalInputStream(int id);

    void clearLocalInputStream(Date timestamp);

    InputStream getLocalInputStream(int id);

    void registerRemoteInputStream(RemoteInputStream stream);

    boolean deregisterRemoteInputStream(RemoteInputStream stream);

    void clearRemoteInputStream(Date timestamp);

    void registerCowork(CoworkToken cowork, MessageFrame request);

    MessageFrame deregisterCowork(CoworkToken cowork);

    void clearCowork(Date timestamp);

    boolean signIn(HashMap<String, Object> criteria,
            HashMap<String, Object> result,
            VariantHolder<String> errMsg);

    boolean signOut(HashMap<String, Object> result, VariantHolder<String> errMsg);

    boolean bindUser(HashMap<String, Object> criteria,
            HashMap<String, Object> context,
            VariantHolder<String> errMsg);

    boolean unbindUser(HashMap<String, Object> context, VariantHolder<String> errMsg);

    void close(boolean force);

    void clear();

    boolean isServiceLink();

    boolean isAdministrator();

    void isolate(String key);

    void recall();

    boolean isIsolated();

    int addRef();

    int removeRef();

    int getRef();
}
