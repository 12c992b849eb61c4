/*
 * Checks that objects written by an ObjectSerializer come back equal from the ObjectDeserializer
 * of the same type, both for the parser chosen by a null type and for UNIVERSAL. Every test goes
 * through roundTrip, which writes all objects into one byte array before any are read, so they
 * must come back in the order written. Further tests run the same round trip on four threads at
 * once and feed damaged input that the matching parser must refuse with its own exception.
 */
package com.jalratro.econnect.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.condutil.SortNode;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteInputStream;

public class SerializationTest {

	/**
	 * Opens the serializer, writes each object, takes the bytes with export before close, then
	 * reads back exactly as many objects as were written, from a fresh deserializer prepared with
	 * those bytes.
	 */
	static Object[] roundTrip(String type, Object... objects) throws Exception {
		ObjectSerializer out = ObjectParserFactory.getSerializer(type);
		out.open();
		for (Object o : objects) {
			out.writeObject(o);
		}
		byte[] bytes = out.export();
		out.close();
		ObjectDeserializer in = ObjectParserFactory.getDeserializer(type);
		in.prepare(bytes);
		Object[] read = new Object[objects.length];
		for (int i = 0; i < read.length; i++) {
			read[i] = in.readObject();
		}
		in.close();
		return read;
	}

	@Test
	public void rmiPayloadsRoundTripThroughBothParsers() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("user", "ann");
		map.put("isServiceLink", Boolean.TRUE);
		Object[] payload = { "com.x.Registry", new Class<?>[] { int.class, String[].class, HashMap.class },
				new Object[] { 1, null, "x" }, new Object[][] { { 1, "a" }, { null } }, map, new byte[] { 0, '<', (byte) 255 } };
		for (String type : new String[] { null, "UNIVERSAL" }) {
			Object[] read = roundTrip(type, payload);
			assertEquals(type, "com.x.Registry", read[0]);
			assertArrayEquals(type, (Object[]) payload[1], (Object[]) read[1]);
			assertArrayEquals(type, (Object[]) payload[2], (Object[]) read[2]);
			// The nested arrays, with their null row, are compared element by element down to the
			// leaves.
			assertTrue(type, Arrays.deepEquals((Object[]) payload[3], (Object[]) read[3]));
			assertEquals(type, map, read[4]);
			assertArrayEquals(type, (byte[]) payload[5], (byte[]) read[5]);
		}
	}

	@Test
	public void everyAssemblerTypeRoundTripsUniversally() throws Exception {
		// Rounded down to a whole second, e.g. 5123 ms becomes 5000 ms; the Timestamp below is
		// built from the same value.
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		ArrayList<Object> list = new ArrayList<Object>(Arrays.asList("a", 2L, null));
		Object[] plain = { Boolean.TRUE, (byte) 7, (short) -3, 42, 1L << 40, 1.5f, -2.25d, new BigDecimal("123.4500"),
				'\u00e9', "h\u00e9llo <x>", String.class, now, java.sql.Date.valueOf("2024-06-15"),
				java.sql.Time.valueOf("12:34:56"), new java.sql.Timestamp(now.getTime()), list };
		Object[] read = roundTrip("UNIVERSAL", plain);
		for (int i = 0; i < plain.length; i++) {
			assertEquals(plain[i], read[i]);
			// The class is compared as well, because a java.util.Date with the same time would
			// pass equals against the java.sql.Date; BigDecimal.equals already fails on a lost
			// scale, such as 123.45 for 123.4500.
			assertEquals(plain[i].getClass(), read[i].getClass());
		}

		RecordFormat format = new RecordFormat("T", "Table");
		format.appendField(new RecordFieldFormat("ID", null, RecordFieldFormat.TYPE_NUMBER, 4, 0));
		format.appendField(new RecordFieldFormat("NAME", "Name", RecordFieldFormat.TYPE_VARCHAR, 10, 0));
		RecordSet set = new RecordSet(format);
		Record r = set.append();
		r.getField("ID").setInt(1);
		r.getField("NAME").setString("\u00e4nn");
		r.post();
		TransientRecordSet transientSet = new TransientRecordSet();
		transientSet.clear(format);
		transientSet.append().getField("ID").setInt(2);
		DeltaRecordSet delta = new DeltaRecordSet(format);
		// The state 1 given here is what getState(0) must return after the round trip.
		delta.append(0, 1, (Record) r.clone(), null);
		ConditionLeafNode leaf = new ConditionLeafNode("NAME", 22, "=");
		leaf.setString("x");
		ConditionTree tree = new ConditionTree();
		tree.root = leaf;
		SortList sort = new SortList();
		sort.add(new SortNode("NAME", true));

		RemoteInputStream stream = new RemoteInputStream();
		// Bound to id 5, the number getId must report on the copy that is read back.
		stream.bindId(5);

		read = roundTrip("UNIVERSAL", new VariantHolder<Object>(5), r, format, set, transientSet, delta, tree, sort,
				stream);
		assertEquals(5, ((VariantHolder<?>) read[0]).value);
		assertEquals("\u00e4nn", ((Record) read[1]).getField("NAME").getString());
		assertEquals("Name", ((RecordFormat) read[2]).getField("NAME").getLabel());
		assertEquals("\u00e4nn", ((RecordSet) read[3]).getRecord(0).getField("NAME").getString());
		assertEquals(TransientRecordSet.class, read[4].getClass());
		assertEquals(2, ((RecordSet) read[4]).getRecord(0).getField("ID").getInt());
		assertEquals(1, ((DeltaRecordSet) read[5]).getState(0));
		// Trees and sort lists are compared through their encoded text.
		assertEquals(tree.encode(), ((ConditionTree) read[6]).encode());
		assertEquals(sort.encode(), ((SortList) read[7]).encode());
		assertEquals(5, ((RemoteInputStream) read[8]).getId());
	}

	@Test
	public void datesRoundTripOnManyThreadsAtOnce() throws Exception {
		final Throwable[] failure = new Throwable[1];
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// Each thread uses another day, t times 400 days back at 86400000 ms a day, so thread
			// 3 round-trips a date 1200 days earlier, still on a whole second.
			final Date day = new Date(System.currentTimeMillis() / 1000 * 1000 - t * 400 * 86400000L);
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 2000; i++) {
						assertEquals(day, roundTrip("UNIVERSAL", day)[0]);
					}
				} catch (Throwable e) {
					// Only the last failure is kept, and the main thread reports it after joining,
					// because an error thrown in a worker thread would not fail the test.
					failure[0] = e;
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// String.valueOf turns the failure, or null, into the assertion message.
		assertNull(String.valueOf(failure[0]), failure[0]);
	}

	@Test
	public void unknownClassesAreRefused() throws Exception {
		ObjectDeserializer in = ObjectParserFactory.getDeserializer("UNIVERSAL");
		// A class name that cannot be loaded must be named in the FormatException message.
		in.prepare("<com.x.Missing><1>a".getBytes());
		try {
			in.readObject();
			fail();
		} catch (FormatException e) {
			assertTrue(e.getMessage().contains("com.x.Missing"));
		}
		// The same deserializer is prepared again with new bytes after the failed read.
		in.prepare("<java.lang.String><9>ab".getBytes());
		try {
			in.readObject();
			fail();
		} catch (FormatException e) {
		}
		byte[] java = roundTripBytes(new Date(0));
		// ISO-8859-1 maps each byte to one char, so the string index is the byte index; offset 10
		// in java.util.Date is the D, which becomes X and names a class that does not exist.
		java[new String(java, "ISO-8859-1").indexOf("java.util.Date") + 10] = 'X';
		ObjectDeserializer javaIn = ObjectParserFactory.getDeserializer(null);
		javaIn.prepare(java);
		try {
			javaIn.readObject();
			fail();
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Writes one object with the parser chosen by a null type and returns the exported bytes.
	 */
	static byte[] roundTripBytes(Object o) throws Exception {
		ObjectSerializer out = ObjectParserFactory.getSerializer(null);
		out.open();
		out.writeObject(o);
		return out.export();
	}
}
