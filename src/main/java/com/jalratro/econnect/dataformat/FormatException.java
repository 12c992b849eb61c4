package com.jalratro.econnect.dataformat;

/**
 * A format, or a text or byte form, that can not be parsed.
 */
public class FormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so a parse failure can pass through callers that declare no throws clause.
	 */
	public FormatException(String message) {
		super(message);
	}
}
