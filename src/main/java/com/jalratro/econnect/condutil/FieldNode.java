package com.jalratro.econnect.condutil;

import java.io.Serializable;

/**
 * A field of a FieldList.
 */
public abstract class FieldNode implements Serializable {
	private static final long serialVersionUID = 1L;

	// Field name, the alias of the column
	public String name = "";

	public abstract String encode();

	/**
	 * Reads the text that encode returns, so the two must match.
	 */
	public abstract void decode(String code);
}
