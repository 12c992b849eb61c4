package com.jalratro.econnect.util;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import com.jalratro.econnect.util.assembler.ObjectAssembler;

/**
 * Writes objects in the universal form, each as "&lt;class name&gt;&lt;length&gt;" and its bytes;
 * null is "&lt;&gt;". The bytes of an object come from the assembler
 * com.jalratro.econnect.util.assembler.&lt;SimpleName&gt;Assembler of its class or of the nearest
 * superclass that has one (ObjectAssembler last). Arrays hold their items in this form;
 * byte[] and UniversalTransferable objects give their bytes themselves.
 */
public class UniversalObjectSerializer implements ObjectSerializer {
	private static final ConcurrentHashMap<Class<?>, UniversalObjectAssembler> assemblers =
			new ConcurrentHashMap<Class<?>, UniversalObjectAssembler>();
	private ExByteArrayOutputStream out;

	/**
	 * Must be called before writeObject or export; each call starts a new, empty buffer.
	 */
	public void open() {
		out = new ExByteArrayOutputStream();
	}

	public void writeObject(Object object) throws Exception {
		if (object == null) {
			out.write("<>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Class<?> type = object.getClass();
		byte[] data;
		// byte[] is tested before the general array case, so its bytes are written as they are
		// rather than item by item.
		if (object instanceof byte[]) {
			data = (byte[]) object;
		} else if (type.isArray()) {
			// Items go into their own serializer so the whole item block can be measured before
			// this array's header; null items become "<>".
			UniversalObjectSerializer items = new UniversalObjectSerializer();
			items.open();
			for (int i = 0; i < Array.getLength(object); i++) {
				items.writeObject(Array.get(object, i));
			}
			data = items.export();
		} else if (object instanceof UniversalTransferable) {
			data = ((UniversalTransferable) object).serialize();
		} else {
			data = getAssembler(type).marshal(type, object);
		}
		// The header needs the byte length, so it comes after the data is built. A 4-byte byte[]
		// writes "<[B><4>" and then those 4 bytes.
		out.write(("<" + type.getName() + "><" + data.length + ">").getBytes(StandardCharsets.UTF_8));
		out.write(data);
	}

	public byte[] export() {
		return out.getData();
	}

	public void close() {
		out = null;
	}

	/**
	 * @return the assembler of the class, or of its nearest superclass that has one
	 */
	static UniversalObjectAssembler getAssembler(Class<?> type) {
		UniversalObjectAssembler assembler = assemblers.get(type);
		if (assembler == null) {
			// A class without a matching assembler makes Class.forName fail; the error is
			// swallowed and the superclass is tried next.
			for (Class<?> c = type; assembler == null && c != null; c = c.getSuperclass()) {
				try {
					assembler = (UniversalObjectAssembler) Class.forName(ObjectAssembler.class.getPackage().getName()
							+ "." + c.getSimpleName() + "Assembler").newInstance();
				} catch (Exception e) {
				}
			}
			// Stored under the requested class, so a subclass that uses a parent's assembler skips
			// the walk next time.
			assemblers.put(type, assembler);
		}
		return assembler;
	}
}
