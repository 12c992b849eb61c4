package com.jalratro.econnect;

import java.util.Locale;

/**
 * The locale of the session that the current thread serves.
 */
public class ThreadLocale {

	/**
	 * Each thread holds its own value, which stays null until that thread calls set.
	 */
	private static final ThreadLocal<Locale> locale = new ThreadLocal<Locale>();

	public static void set(Locale l) {
		locale.set(l);
	}

}
