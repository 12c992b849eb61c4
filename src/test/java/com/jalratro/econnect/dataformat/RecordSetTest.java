/*
 * Tests RecordSet and its relatives on a seven-field order format. Covered are typed getters and
 * setters, edit/post/cancel and change tracking, locate and indexes, the text table, byte and
 * object-stream round trips, DeltaRecordSet rows and their byte form, and a TransientRecordSet
 * that packs its records and serializes. orders fills a set with three known rows, and
 * assertSameRows compares sets field by field in their byte form.
 */
package com.jalratro.econnect.dataformat;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class RecordSetTest {

	/**
	 * One field per type: number, varchar, date, time, timestamp, binary, and a number with 2
	 * decimals.
	 */
	static RecordFormat orderFormat() {
		RecordFormat format = new RecordFormat("ORDER", "Order");
		format.appendField(new RecordFieldFormat("ID", null, RecordFieldFormat.TYPE_NUMBER, 10, 0));
		format.appendField(new RecordFieldFormat("NAME", null, RecordFieldFormat.TYPE_VARCHAR, 20, 0));
		format.appendField(new RecordFieldFormat("DAY", null, RecordFieldFormat.TYPE_DATE, 0, 0));
		format.appendField(new RecordFieldFormat("AT", null, RecordFieldFormat.TYPE_TIME, 0, 0));
		format.appendField(new RecordFieldFormat("STAMP", null, RecordFieldFormat.TYPE_TIMESTAMP, 0, 0));
		format.appendField(new RecordFieldFormat("DATA", null, RecordFieldFormat.TYPE_VARBINARY, 8, 0));
		format.appendField(new RecordFieldFormat("AMT", null, RecordFieldFormat.TYPE_NUMBER, 10, 2));
		return format;
	}

	static Date at(String text) throws Exception {
		return new SimpleDateFormat("yyyyMMddHHmmss").parse(text);
	}

	/**
	 * Row i gets ID i+1, DATA ending in byte i, and AMT 10.5 × (i+1): 10.50, 21.00, 31.50.
	 * applyUpdates leaves no pending changes.
	 */
	static RecordSet orders(RecordSet set) throws Exception {
		set.clear(orderFormat());
		String[] names = { "ann", "bob", "cy" };
		for (int i = 0; i < names.length; i++) {
			Record r = set.append();
			r.getField("ID").setInt(i + 1);
			r.getField("NAME").setString(names[i]);
			r.getField("DAY").setDate(at("20240615000000"));
			r.getField("AT").setTime(at("19700101123456"));
			r.getField("STAMP").setTimestamp(at("20240615123456"));
			r.getField("DATA").setBinary(new byte[] { 1, 2, (byte) i });
			r.getField("AMT").setNumber(new BigDecimal("10.5").multiply(BigDecimal.valueOf(i + 1)));
			r.post();
		}
		set.applyUpdates();
		return set;
	}

	@Test
	public void typedFieldsEditsAndChangeTracking() throws Exception {
		RecordSet set = orders(new RecordSet());
		Record bob = set.getRecord(1);
		// bob is row 1, with 10.5 × 2 = 21.0 stored at scale 2. BigDecimal.equals is
		// scale-sensitive, so "21.00" is required.
		assertEquals(new BigDecimal("21.00"), bob.getField("AMT").getNumber());
		assertEquals(at("20240615000000"), bob.getField("DAY").getDate());
		assertEquals(at("20240615123456"), bob.getField("STAMP").getTimestamp());
		// Only the time of day is compared, through HHmmss, so the date part of the stored time
		// plays no role.
		assertEquals("123456", new SimpleDateFormat("HHmmss").format(bob.getField("AT").getTime()));
		assertArrayEquals(new byte[] { 1, 2, 1 }, bob.getField("DATA").getBinary());
		// the date and the time of a timestamp are set each on its own
		bob.getField("STAMP").setDate(at("20250101000000"));
		assertEquals(at("20250101123456"), bob.getField("STAMP").getTimestamp());
		bob.getField("STAMP").setTime(at("19700101080000"));
		assertEquals(at("20250101080000"), bob.getField("STAMP").getTimestamp());
		// Restoring the original timestamp before applyUpdates leaves the set unmodified.
		bob.getField("STAMP").setTimestamp(at("20240615123456"));
		set.applyUpdates();
		assertFalse(set.isModified());
		try {
			// 123456789 with two decimals does not fit AMT's width 10 and scale 2, so the setter
			// throws DataException.
			bob.getField("AMT").setNumber(new BigDecimal(123456789));
			fail();
		} catch (DataException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("exceeds scope of field [AMT]."));
		}

		// an edit that is cancelled leaves nothing to apply
		set.goToIndex(1);
		set.edit();
		bob.getField("NAME").setString("bobby");
		set.cancel();
		assertEquals("bob", bob.getField("NAME").getString());

		bob.getField("NAME").setString("robert");
		set.post();
		Record dan = set.insert(0);
		dan.getField("ID").setInt(4);
		dan.getField("NAME").setString("dan");
		dan.post();
		// locate finds cy's index, and that row is deleted. Together with the edit and the insert
		// above, each counter ends at 1.
		set.delete(set.locate(0, "NAME", "cy", 0));
		assertEquals(1, set.updatedCount());
		assertEquals(1, set.insertedCount());
		assertEquals(1, set.deletedCount());
		// The updated record still holds the value from before the edit.
		assertEquals("bob", set.getUpdated(0).getField("NAME").getOldString());

		// Undoes all three changes: dan goes, cy comes back, and bob's name reverts. The count is
		// back to 3.
		set.cancelUpdates();
		assertEquals(3, set.recordCount());
		assertEquals("bob", bob.getField("NAME").getString());
		assertEquals(-1, set.locate(0, "NAME", "dan", 0));

		set.goToIndex(0);
		set.getRecord(0).getField("NAME").setString("anne");
		set.applyUpdates();
		assertFalse(set.isModified());
		assertEquals("anne", set.getRecord(0).getField("NAME").getString());

		// a row that cancelUpdates restored is tracked again
		set.goToIndex(set.locate(0, "NAME", "cy", 0));
		set.getCurrentRecord().getField("NAME").setString("cyd");
		set.post();
		// Only this change is pending, because the earlier ones were applied.
		assertEquals(1, set.updatedCount());
		// deleting the current row next to the last keeps the position, on the row that moved up
		set.goToIndex(1);
		set.delete();
		// With three rows, deleting index 1 moves the former index 2 up to 1, and the position
		// stays at 1.
		assertEquals(1, set.getCurrentIndex());
	}

	@Test
	public void locateAndIndexes() throws Exception {
		RecordSet set = orders(new RecordSet());
		// With flags 1|2 the search for "BO" finds bob. With flags 0 it finds nothing.
		assertEquals(1, set.locate(0, "NAME", "BO", 1 | 2));
		assertEquals(-1, set.locate(0, "NAME", "BO", 0));
		// Starting at row 2 with flag 4, the search still finds ID 1 at row 0.
		assertEquals(0, set.locate(2, "ID", 1, 4));
		set.addIndex("byName", new Index(new String[] { "NAME" }));
		Index index = set.getIndex("byName");
		assertSame(set.getRecord(2), index.list("cy")[0]);
		// an edit re-keys the record, a delete drops it
		set.getRecord(2).getField("NAME").setString("cyd");
		set.post();
		assertNull(index.list("cy"));
		assertSame(set.getRecord(2), index.list("cyd")[0]);
		set.delete(2);
		assertNull(index.list("cyd"));
		Index twoKeys = new Index(new String[] { "ID", "NAME" });
		twoKeys.build(set);
		// Keys go in field order. ID is a number field, so its key is given as a BigDecimal.
		assertEquals(1, twoKeys.list(new Object[] { new BigDecimal("2"), "bob" }).length);
		// inserted and loaded records are indexed too
		Record dan = new Record(set.getFormat());
		dan.getField("NAME").setString("dan");
		// The appended record has no ID, yet the name index picks it up.
		set.append(dan);
		assertEquals(1, index.list("dan").length);
		// unmarshal replaces the whole content, and the index is rebuilt, so bob appears once
		// rather than twice.
		set.unmarshal(orders(new RecordSet()).marshal());
		assertEquals(1, index.list("bob").length);
	}

	@Test
	public void textOutIsATextTable() throws Exception {
		RecordSet set = new RecordSet(new RecordFormat("T", "T"));
		set.getFormat().appendField(new RecordFieldFormat("ID", null, RecordFieldFormat.TYPE_NUMBER, 4, 0));
		set.getFormat().appendField(new RecordFieldFormat("NAME", null, RecordFieldFormat.TYPE_VARCHAR, 6, 0));
		Record r = set.append();
		r.getField("ID").setInt(7);
		r.getField("NAME").setString("ann");
		set.post();
		String nl = System.getProperty("line.separator");
		// Column widths are 5 and 6. The number header and value are right-aligned, the text
		// left-aligned, and an '=' line sits under the header. No line separator follows the last
		// row.
		assertEquals("   ID NAME  " + nl + "===== ======" + nl + "    7 ann   ", set.textOut());
	}

	@Test
	public void recordSetByteFormsRoundTrip() throws Exception {
		RecordSet set = orders(new RecordSet());
		// A null NAME in row 2 checks that nulls survive each byte form.
		set.getRecord(2).getField("NAME").clear();
		set.applyUpdates();

		RecordSet copy = new RecordSet();
		copy.unmarshal(set.marshal());
		assertEquals("ORDER", copy.getFormat().getName());
		assertSameRows(set, copy);

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		set.save(saved, true);
		RecordSet loaded = new RecordSet(set.getFormat());
		loaded.load(new ByteArrayInputStream(saved.toByteArray()), true);
		assertSameRows(set, loaded);
		assertTrue(loaded.getRecord(2).getField("NAME").isNull());
		// a stream that gives a byte at a time, as a network stream may
		loaded.load(new ByteArrayInputStream(saved.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		}, true);
		assertSameRows(set, loaded);

		try {
			// Malformed input must raise FormatException rather than give a partial set.
			new RecordSet().unmarshal("<3>abc".getBytes());
			fail();
		} catch (FormatException e) {
		}

		// a format with no name and no label comes back in both forms
		RecordFormat bare = new RecordFormat("", null);
		bare.appendField(new RecordFieldFormat("ID", null, RecordFieldFormat.TYPE_NUMBER, 10, 0));
		RecordSet plain = new RecordSet(bare);
		copy = new RecordSet();
		copy.unmarshal(plain.marshal());
		assertEquals("", copy.getFormat().getName());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The object-stream form with false is read back with the same flag.
		plain.marshal(out, false);
		out.close();
		copy = new RecordSet();
		copy.unmarshal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
		assertEquals(1, copy.getFormat().fieldCount());
	}

	@Test
	public void deltaRecordSetByteFormRoundTrips() throws Exception {
		RecordSet set = orders(new RecordSet());
		set.getRecord(0).getField("NAME").setString("anne");
		set.getRecord(0).post();
		set.delete(1);
		Record r = set.append();
		r.getField("ID").setInt(9);
		r.post();
		DeltaRecordSet delta = new DeltaRecordSet();
		RecordSetHelper.saveToDeltaRecordSet(set, delta);
		// One update, one delete and one insert give three delta rows.
		assertEquals(3, delta.recordCount());

		DeltaRecordSet copy = new DeltaRecordSet();
		copy.unmarshal(delta.marshal());
		assertEquals(3, copy.recordCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(delta.getState(i), copy.getState(i));
			assertEquals(delta.getId(i), copy.getId(i));
			assertArrayEquals(delta.getNewRecord(i).getBytes(), copy.getNewRecord(i).getBytes());
		}
		// The update is taken to be row 1 when its state is 2, and row 0 otherwise.
		int updated = delta.getState(1) == 2 ? 1 : 0;
		assertEquals("ann", copy.getOldRecord(updated).getField("NAME").getString());
		assertEquals("anne", copy.getNewRecord(updated).getField("NAME").getString());
	}

	@Test
	public void deltaRowsWithoutOldData() throws Exception {
		RecordSet set = orders(new RecordSet());
		DeltaRecordSet delta = new DeltaRecordSet(set.getFormat());
		Record oldRecord = (Record) set.getRecord(0).clone();
		// Two rows, the second with state 2 and old data. Deleting row 0 leaves only that one,
		// still holding ann as its old record.
		delta.append(0, 1, (Record) set.getRecord(1).clone(), null);
		delta.append(1, 2, (Record) set.getRecord(0).clone(), oldRecord);
		delta.delete(0);
		assertEquals(1, delta.recordCount());
		assertEquals(2, delta.getState(0));
		assertEquals("ann", delta.getOldRecord(0).getField("NAME").getString());
		// a new row without old data inserted before it moves its old data on
		delta.insert(7, 1, (Record) set.getRecord(2).clone(), null, 0);
		assertEquals("ann", delta.getOldRecord(1).getField("NAME").getString());
	}

	@Test
	public void transientRecordSetPacksAndSerializes() throws Exception {
		TransientRecordSet set = new TransientRecordSet();
		set.clear(orderFormat());
		set.setTrace(false);
		RecordSet source = orders(new RecordSet());
		for (int i = 0; i < source.recordCount(); i++) {
			set.insert((Record) source.getRecord(i).clone(), -1, -1, false);
		}
		// Records added through this insert stay packed until something needs them unpacked.
		assertTrue(set.isPacked());
		assertEquals(3, set.recordCount());
		// The record stream yields rows in insertion order.
		set.openRecordStream();
		assertEquals("ann", set.readRecord().getField("NAME").getString());
		assertEquals("bob", set.readRecord().getField("NAME").getString());
		// a load that fails, here on an interrupted thread, keeps the packed records
		Thread.currentThread().interrupt();
		try {
			set.getRecord(0);
			fail();
		} catch (DataException e) {
		}
		// After the failed load the set is still packed, and row 2 still reads back as cy.
		assertTrue(set.isPacked());
		assertEquals("cy", set.getRecord(2).getField("NAME").getString());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Serializing unpacks the original, as the isPacked check below shows. The copy must hold
		// the same rows as the source set.
		out.writeObject(set);
		out.close();
		TransientRecordSet copy = (TransientRecordSet) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertSameRows(source, copy);
		assertFalse(set.isPacked());
	}

	/**
	 * Compares every field through getBytes and every record id, so a null and a value with equal
	 * text still differ.
	 */
	static void assertSameRows(RecordSet expected, RecordSet actual) {
		assertEquals(expected.recordCount(), actual.recordCount());
		for (int i = 0; i < expected.recordCount(); i++) {
			for (int j = 0; j < expected.getFormat().fieldCount(); j++) {
				assertArrayEquals(expected.getRecord(i).getField(j).getBytes(), actual.getRecord(i).getField(j).getBytes());
			}
			assertEquals(expected.getRecordId(i), actual.getRecordId(i));
		}
	}
}
