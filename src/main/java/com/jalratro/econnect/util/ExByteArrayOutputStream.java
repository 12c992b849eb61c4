package com.jalratro.econnect.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream that lends out its buffer without copying it.
 */
public class ExByteArrayOutputStream extends ByteArrayOutputStream {

	/**
	 * @return the internal buffer; its first size() bytes are the data
	 */
	public byte[] getBuffer() {
		// The buffer is usually longer than size(), and later writes may change or replace it.
		return buf;
	}

	public byte[] getData() {
		// Returns a copy of the first size() bytes.
		return toByteArray();
	}

}
