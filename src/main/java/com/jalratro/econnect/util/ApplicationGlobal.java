package com.jalratro.econnect.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values shared by the whole process under a name.
 */
public class ApplicationGlobal {

	private static final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	public static void set(String key, Object value) {
		// ConcurrentHashMap holds no null values, so setting null removes the key.
		if(value == null) values.remove(key);
		else values.put(key, value);
	}

	public static void remove(String key) {
		values.remove(key);
	}

}
