/*
 * Declares the session that the processors and streams in this package work against. It covers
 * owner, channel, context and status, tracing, sign-in and user binding, and requests to the peer.
 * It also holds registries of local input streams, remote input streams and cowork frames.
 * InputStreamProcessor reads the local registry by the id in each peer request. RemoteInputStream
 * registers itself in the remote registry when bound, and sends its reads through request with the
 * input stream protocol.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

public interface JobContainable {
	
	/**
	 * Supplies a request body through encode. redirect hands it a different session, and
	 * isSessionDependent reports whether it depends on one.
	 */
	public static interface RequestEncoder {
	     
	     public byte[] encode();
	     
	     public boolean isSessionDependent();
	     
	     public void redirect(JobContainable newSession);
	}
	 
	/**
	 * Turns a reply buffer into a result object for the session passed in; the result is read back
	 * with getResult.
	 */
	public static interface ResultDecoder {
	     
	     public void decode(byte[] buffer, JobContainable newSession);
	     
	     public boolean isSessionDependent();
	     
	     public Object getResult();
	}
	 
	public SessionContainable getOwner();
	 
	public SessionChannel getChannel();
	 
	public Context getContext();
	 
	public String getStatus();
	 
	public Date getWhenConnected();
	 
	public String getObjectParserType();
	 
	public void setObjectParserType(String type);
	 
	public boolean getTrace();
	 
	public void setTrace(boolean trace) throws IOException;
	 
	public void trace(String tag, boolean skipHeader);
	 
	public void handlerDone(Object handler, boolean signIn);
	 
	public void hookDone(Object hook, boolean signIn);
	 
	public void clerkDone(Object clerk, boolean signIn);
	 
	public void registerOrphanException(Throwable exception);
	 
	/**
	 * Forms that return byte[] give the reply to the caller and declare InterruptedException, so
	 * they wait for it.
	 */
	public byte[] request(String protocol,
	                      JobContainable.RequestEncoder encoder,
	                      JobContainable.ResultDecoder decoder)
		throws InterruptedException, IOException, RemoteException;
	 
	public byte[] request(String protocol, byte[] data)
		throws InterruptedException, IOException, RemoteException;
	 
	/**
	 * These forms give the reply to a processor instead and return an int; cancel likewise takes
	 * an int id.
	 */
	public int request(String protocol,
	                          JobContainable.RequestEncoder encoder,
	                          AsynchroSessionProcessable processor)
		throws IOException;
	 
	public int request(String protocol, byte[] data,
	                          AsynchroSessionProcessable processor)
		throws IOException;
	 
	public int post(String protocol, byte[] data) throws IOException;
	 
	public void cancel(int id) throws IOException;

	//for InputStream
	
	public void registerLocalInputStream(String id, InputStream inputStream);
	
	/**
	 * InputStreamProcessor removes a stream here when it serves a close request, and closes what
	 * comes back.
	 */
	public InputStream deregisterLocalInputStream(String id);
	
	public void clearLocalInputStream(Date expireTime);
	
	/**
	 * InputStreamProcessor looks streams up here by the id sent in each available, read or skip
	 * request.
	 */
	public InputStream getLocalInputStream(String id);

	/**
	 * RemoteInputStream.bindSession calls this and deregisterRemoteInputStream when it moves
	 * between sessions.
	 */
	public void registerRemoteInputStream(RemoteInputStream inputStream);
	
	public boolean deregisterRemoteInputStream(RemoteInputStream inputStream);
	
	public void clearRemoteInputStream(Date expireTime);
	
	//for Cowork
	public void registerCowork(CoworkToken token, MessageFrame frame);
	
	/**
	 * Pairs with registerCowork and returns a MessageFrame for the given token.
	 */
	public MessageFrame deregisterCowork(CoworkToken token);
	
	public void clearCowork(Date expireTime);
	
	public boolean signIn(HashMap<String, Object> credential,
	                             HashMap<String, Object> user,
	                             VariantHolder<String> userCode);
	 
	public boolean signOut(HashMap<String, Object> user,
	                              VariantHolder<String> cause);
	 
	public boolean bindUser(HashMap<String, Object> credential,
	                               HashMap<String, Object> user,
	                               VariantHolder<String> cause);
	 
	public boolean unbindUser(HashMap<String, Object> user,
	                                VariantHolder<String> cause);
	 
	public void close(boolean trace);
	 
	public void clear();
	 
	public boolean isServiceLink();
	 
	public boolean isAdministrator();
	 
	public void isolate(String hook);
	 
	public void recall();
	 
	public boolean isIsolated();
	 
	public int addRef();
	 
	public int removeRef();
	 
	public int getRef();
}
