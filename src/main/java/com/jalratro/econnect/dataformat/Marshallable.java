package com.jalratro.econnect.dataformat;

/**
 * An object with a byte form of its own.
 */
public interface Marshallable {
	public byte[] marshal();

	/**
	 * Throws FormatException when the bytes are not a form this object can read.
	 */
	public void unmarshal(byte[] bytes) throws FormatException;
}
