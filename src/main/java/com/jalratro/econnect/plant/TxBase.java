/*
 * Picks the transaction class once, when this class loads: it is named by the "class" key of the
 * TxBase.impl resource next to this class, or is TxBase itself if none is named. getInstance then
 * builds instances through that class's public int constructor. Per-thread state holds the bound
 * transaction and the default data source name. In the base class, commit and rollback do no
 * database work, and commit only diverts to rollback when the transaction is marked or the thread
 * is interrupted.
 */
package com.jalratro.econnect.plant;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Properties;

public class TxBase {
	public static final int TX_NONE = 0;
	public static final int TX_REQUIRED = 1;
	public static final int TX_REQUIRED_NEW = 2;

	private static Constructor<?> txConstructor = null;
	private static Exception loadError = null;
	
	static {
		String txClassName = null;

		try {
		    Properties prop = new Properties();
		    // A missing TxBase.impl makes getResourceAsStream return null and load fail with a
		    // NullPointerException, which leaves TxBase itself as the class.
		    prop.load(TxBase.class.getResourceAsStream("TxBase.impl")); 
		    txClassName = prop.getProperty("class");
		} catch (IOException | RuntimeException e) {
			
		}
		
		if(txClassName == null || txClassName.length() == 0) {
			txClassName = TxBase.class.getName();
		}
		
		// A failure to find the class or its int constructor is stored instead of thrown. Class
		// loading therefore succeeds, and every later getInstance call rethrows that same
		// exception.
		try {
			Class<?> cls = Class.forName(txClassName);
			Class<?>[] paramTypes = { Integer.TYPE };
			txConstructor = cls.getConstructor(paramTypes);
		} catch (Throwable e) {
			if(e instanceof Exception) {
				loadError = (Exception)e;
			} else {
				loadError = new Exception(e);
			}
		}
	}
	
	protected static ThreadLocal<String> defaultDs = new ThreadLocal<String>();
	
	public static String getDefaultDs() {
		return defaultDs.get();
	}
	
	public static void setDefaultDs(String ds) {
        defaultDs.set(ds);
    }
	
	protected static ThreadLocal<TxBase> currentTx = new ThreadLocal<TxBase>();
	
	static TxBase getCurrent() {
		return currentTx.get();
	}
	
	static void setCurrent(TxBase tx) {
		currentTx.set(tx);
	}
	
	/**
	 * Marks only the transaction bound to the calling thread, and does nothing when none is bound.
	 */
	public static void setRollback() {
		TxBase tx = getCurrent();
		if(tx != null) {
			tx.rollbacked = true;
		}
	}

	public static TxBase getInstance(int txMode) throws Exception {
		if(loadError != null) {
			throw loadError;
		}
		
		return (TxBase)txConstructor.newInstance(txMode);
	}
	
	protected boolean rollbacked = false;
	protected int txMode = TX_NONE;
	
	public TxBase(int txMode) {
	    this.txMode = txMode;
	}

	public int getTxMode() {
		return txMode;
	}

	void commit() throws Exception {
		if (txMode == TX_NONE)
			return;

		if (rollbacked || Thread.currentThread().isInterrupted()) {
			rollback();
		}
	}
	
	void rollback() throws Exception {
		if (txMode == TX_NONE)
			return;
	}
	
	public void close() {
	}
}
