package com.jalratro.econnect.plant;

import java.lang.reflect.Method;

/**
 * Tells the transaction mode a waiter method runs in. The class that WaiterFactory uses is named
 * by the resource TxModeParser.impl.
 */
public interface TxModeParser {
	/**
	 * Receives the interface method of the proxy, not the method of the implementing class.
	 */
	public int parse(Method method);
}
