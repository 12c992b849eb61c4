package com.jalratro.econnect.dataformat;

/**
 * A value that a field or a record can not take.
 */
public class DataException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public DataException(String message) {
		super(message);
	}
}
