package com.jalratro.econnect.util;

import java.lang.reflect.InvocationTargetException;

import com.jalratro.econnect.dataformat.VariantHolder;

/**
 * Turns an exception into the text that logs and error replies carry.
 */
public class ExceptionFormat {

	/**
	 * @return the message of the exception (its class name when it has none), followed by the
	 *         messages of its causes
	 */
	public static String format(Throwable t) {
		// Reflection wraps the thrown exception, and its cause carries the useful message.
		if(t instanceof InvocationTargetException && t.getCause() != null) {
			t = t.getCause();
		}
		String message = t.getMessage();
		StringBuilder sb = new StringBuilder(message == null || message.length() == 0 ?
				t.getClass().getName() : message);
		// The loop stops at a cause that is its own cause, so a self-referencing chain ends.
		for(Throwable cause = t.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
			// A message already contained in the text is not repeated, as when a wrapper quotes
			// its cause.
			if(cause.getMessage() != null && !sb.toString().contains(cause.getMessage())) {
				sb.append(" <- ").append(cause.getMessage());
			}
		}
		return sb.toString();
	}

	public static void format(Throwable t, VariantHolder<String> message) {
		if(message != null) {
			message.value = format(t);
		}
	}

}
