package com.jalratro.econnect.util;

/**
 * Makes the objects of a Pool.
 */
public interface ObjectFactory<T> {
	/**
	 * Pool calls this outside its lock, so it may run for several callers at once.
	 */
	public T getObjectInstance() throws Exception;
}
