package com.jalratro.econnect.util;

/**
 * Writes the objects of one message payload.
 */
public interface ObjectSerializer {
	/** Starts a payload. */
	public void open() throws Exception;

	/**
	 * Objects are read back in the order they are written.
	 */
	public void writeObject(Object object) throws Exception;

	/** @return the bytes written so far */
	public byte[] export() throws Exception;

	public void close();
}
