/*
 * Hands out the writer and reader of a payload by parser type: a case-insensitive match of
 * UNIVERSAL gives the universal pair, and any other text or null gives the pair built on
 * ObjectOutputStream and ObjectInputStream. A serializer needs open before writeObject, and a
 * deserializer needs prepare before readObject.
 */
package com.jalratro.econnect.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Gives the serializer and deserializer of an object parser type: the session's object_parser
 * setting. null stands for Java serialization, "UNIVERSAL" for the universal form that
 * UniversalObjectSerializer writes.
 */
public class ObjectParserFactory {
	public static final String UNIVERSAL = "UNIVERSAL";

	public static ObjectSerializer getSerializer(String type) {
		return UNIVERSAL.equalsIgnoreCase(type) ? new UniversalObjectSerializer() : new JavaSerializer();
	}

	public static ObjectDeserializer getDeserializer(String type) {
		return UNIVERSAL.equalsIgnoreCase(type) ? new UniversalObjectDeserializer() : new JavaDeserializer();
	}

	static class JavaSerializer implements ObjectSerializer {
		private ByteArrayOutputStream bytes;
		private ObjectOutputStream out;

		public void open() throws Exception {
			bytes = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bytes);
		}

		public void writeObject(Object object) throws Exception {
			out.writeObject(object);
		}

		public byte[] export() throws Exception {
			// ObjectOutputStream buffers block data, so without this flush the exported bytes
			// could miss the last objects written.
			out.flush();
			return bytes.toByteArray();
		}

		public void close() {
			// Close errors are swallowed so close can run in a finally block, even when open
			// failed and out is still null.
			try {
				out.close();
			} catch (Throwable t) {
			}
		}
	}

	static class JavaDeserializer implements ObjectDeserializer {
		private ObjectInputStream in;

		public void prepare(byte[] data) throws Exception {
			in = new ObjectInputStream(new ByteArrayInputStream(data));
		}

		public Object readObject() throws Exception {
			return in.readObject();
		}

		public void close() {
			try {
				in.close();
			} catch (Throwable t) {
			}
		}
	}
}
