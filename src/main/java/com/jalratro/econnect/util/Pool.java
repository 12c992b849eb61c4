package com.jalratro.econnect.util;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps idle objects for reuse. An object pushed back waits in the pool until it is popped
 * again or its life period ends; what the pool cannot or no longer keeps goes to the cleaner.
 */
public class Pool<T> {
	private int capacity;
	private final int lifePeriod;
	private final ObjectFactory<T> factory;
	private final PooledObjectCleaner cleaner;
	/**
	 * Each entry is {object, Long time pushed}, with the latest push at the tail.
	 */
	private final ArrayDeque<Object[]> idle = new ArrayDeque<Object[]>();
	private boolean closed = false;

	/**
	 * @param capacity most objects kept idle, -1 for no limit
	 * @param lifePeriod milliseconds an idle object is kept, -1 for ever
	 * @param factory makes a new object when none is idle
	 * @param cleaner disposes of the objects the pool drops; may be null
	 */
	public Pool(int capacity, int lifePeriod, ObjectFactory<T> factory, PooledObjectCleaner cleaner) {
		this.capacity = capacity;
		this.lifePeriod = lifePeriod;
		this.factory = factory;
		this.cleaner = cleaner;
	}

	/**
	 * @return the idle object pushed last, or a new one from the factory
	 */
	@SuppressWarnings("unchecked")
	public T pop() throws Exception {
		synchronized(this) {
			// Expiry runs only on access; no timer drops idle objects.
			expire();
			// Last in, first out: the most recently pushed object goes out first, which lets older
			// ones expire.
			Object[] entry = idle.pollLast();
			if(entry != null) return (T) entry[0];
		}
		// The factory runs outside the lock, so a slow creation does not hold up other callers.
		return factory.getObjectInstance();
	}

	public void push(T object) {
		boolean kept = false;
		synchronized(this) {
			expire();
			// After close, or when full, the object goes straight to the cleaner. Capacity 0 keeps
			// nothing.
			if(!closed && (capacity < 0 || idle.size() < capacity)) {
				idle.addLast(new Object[] { object, System.currentTimeMillis() });
				kept = true;
			}
		}
		if(!kept) clean(object);
	}

	public synchronized int getPooledCount() {
		expire();
		return idle.size();
	}

	public void setCapacity(int capacity) {
		synchronized(this) {
			this.capacity = capacity;
		}
		// Lowering the capacity cleans the oldest idle entries until the new limit is met.
		trim();
	}

	public void clear() {
		Object[][] entries;
		synchronized(this) {
			entries = idle.toArray(new Object[0][]);
			idle.clear();
		}
		// Entries are taken out under the lock and cleaned outside it.
		for(Object[] entry : entries) clean(entry[0]);
	}

	public void close() {
		synchronized(this) {
			closed = true;
		}
		clear();
	}

	private void trim() {
		while(true) {
			Object[] entry;
			synchronized(this) {
				if(capacity < 0 || idle.size() <= capacity) return;
				entry = idle.pollFirst();
			}
			clean(entry[0]);
		}
	}

	private void expire() {
		if(lifePeriod < 0) return;
		long now = System.currentTimeMillis();
		for(Iterator<Object[]> it = idle.iterator(); it.hasNext();) {
			Object[] entry = it.next();
			// An entry expires once it has been idle for lifePeriod ms or more. With 0, every idle
			// entry expires at the next access.
			if(now - (Long) entry[1] >= lifePeriod) {
				it.remove();
				// expire runs under the pool lock, so this clean runs locked too.
				clean(entry[0]);
			}
		}
	}

	private void clean(Object object) {
		if(cleaner != null) {
			try {
				// A failing cleaner is ignored, so one bad object does not stop a trim or clear.
				cleaner.clean(object);
			} catch(Throwable t) {}
		}
	}

}
