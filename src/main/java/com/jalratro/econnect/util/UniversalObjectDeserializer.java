/*
 * Parses the universal form back into objects: readObject takes a bracketed class name and a
 * bracketed byte length, cuts out that many bytes and turns them into a value by type. A byte[] is
 * returned as it is, an array is read item by item with a fresh reader over its bytes, and a
 * UniversalTransferable is made by its no-argument constructor and fills itself. Other classes go
 * through the assembler lookup of UniversalObjectSerializer. prepare sets the buffer and resets
 * the position, which each read advances.
 */
package com.jalratro.econnect.util;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import com.jalratro.econnect.dataformat.FormatException;

/**
 * Reads back the objects that a UniversalObjectSerializer wrote.
 */
public class UniversalObjectDeserializer implements ObjectDeserializer {
	/**
	 * Caches resolved classes by name; the primitive names are loaded up front because
	 * Class.forName does not resolve them.
	 */
	private static final ConcurrentHashMap<String, Class<?>> classes = new ConcurrentHashMap<String, Class<?>>();

	static {
		for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
				long.class, float.class, double.class, void.class }) {
			classes.put(c.getName(), c);
		}
	}

	private byte[] data;
	private int position;

	public void prepare(byte[] data) {
		this.data = data;
		position = 0;
	}

	public boolean eof() {
		return position >= data.length;
	}

	public Object readObject() throws Exception {
		String className = readBracketed();
		// An empty name is the null marker "<>", which carries no length part.
		if (className.length() == 0) return null;
		int length;
		try {
			length = Integer.parseInt(readBracketed());
		} catch (NumberFormatException e) {
			throw new FormatException("Invalid object length of " + className);
		}
		// For example, "<java.lang.String><5>" with only 3 bytes left fails here rather than in
		// arraycopy.
		if (length < 0 || position + length > data.length) {
			throw new FormatException("Object data of " + className + " is cut short");
		}
		byte[] bytes = new byte[length];
		System.arraycopy(data, position, bytes, 0, length);
		position += length;

		Class<?> type;
		try {
			type = getClass(className);
		} catch (ClassNotFoundException e) {
			throw new FormatException("Unknown class: " + className);
		}
		if (type == byte[].class) {
			return bytes;
		} else if (type.isArray()) {
			UniversalObjectDeserializer items = new UniversalObjectDeserializer();
			items.prepare(bytes);
			ArrayList<Object> list = new ArrayList<Object>();
			while (!items.eof()) {
				list.add(items.readObject());
			}
			// For a primitive component type, Array.set unwraps each boxed item, so Integer items
			// fill an int[].
			Object array = Array.newInstance(type.getComponentType(), list.size());
			for (int i = 0; i < list.size(); i++) {
				Array.set(array, i, list.get(i));
			}
			return array;
		} else if (UniversalTransferable.class.isAssignableFrom(type)) {
			UniversalTransferable object = (UniversalTransferable) type.newInstance();
			object.deserialize(bytes);
			return object;
		} else {
			return UniversalObjectSerializer.getAssembler(type).unmarshal(type, bytes);
		}
	}

	public void close() {
		data = null;
	}

	/**
	 * @param name a class name as Class.getName() gives it, or the name of a primitive type
	 */
	public static Class<?> getClass(String name) throws ClassNotFoundException {
		Class<?> c = classes.get(name);
		if (c == null) {
			c = Class.forName(name);
			classes.put(name, c);
		}
		return c;
	}

	private String readBracketed() {
		// Scans for the first '>' from the current position; for example, "<int><4>" read at 0
		// gives "int" and moves the position to 5.
		int end = position;
		while (end < data.length && data[end] != '>') end++;
		if (position >= data.length || data[position] != '<' || end >= data.length) {
			throw new FormatException("Invalid object data at " + position);
		}
		String text = new String(data, position + 1, end - position - 1, StandardCharsets.UTF_8);
		position = end + 1;
		return text;
	}
}
