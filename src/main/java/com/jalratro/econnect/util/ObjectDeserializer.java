package com.jalratro.econnect.util;

/**
 * Reads back the objects of a payload that an ObjectSerializer of the same type wrote.
 */
public interface ObjectDeserializer {
	/**
	 * Must be called before readObject. Objects come back in the order they were written.
	 */
	public void prepare(byte[] data) throws Exception;

	public Object readObject() throws Exception;

	public void close();
}
