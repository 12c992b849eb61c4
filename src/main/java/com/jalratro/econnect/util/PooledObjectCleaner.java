package com.jalratro.econnect.util;

/**
 * Disposes of an object that leaves a Pool.
 */
public interface PooledObjectCleaner {
	/**
	 * Pool swallows anything this throws. It may be called while the pool is locked.
	 */
	public void clean(Object o);
}
