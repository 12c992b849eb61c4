/*
 * Tests RecordSetHelper on small in-memory sets. It copies and appends with aliases and defaults,
 * makes inner and left joins, aggregates by key, fills lookup fields, and saves changes to a delta
 * set and backfills them into another set. table builds every fixture from a field-spec string and
 * rows, leaving no pending changes. rows turns a result into a sorted map for one-line assertions.
 */
package com.jalratro.econnect.dataformat;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;

public class RecordSetHelperTest {

	/**
	 * Each comma-separated spec, such as "ID;;1;4;0", goes to RecordFieldFormat(String). Rows are
	 * posted one by one, and applyUpdates at the end leaves the set unmodified.
	 */
	static RecordSet table(String name, String spec, Object[][] rows) {
		RecordFormat format = new RecordFormat(name, name);
		for (String field : spec.split(",")) {
			format.appendField(new RecordFieldFormat(field));
		}
		RecordSet set = new RecordSet(format);
		for (Object[] row : rows) {
			Record r = set.append();
			for (int i = 0; i < row.length; i++) {
				r.getField(i).setAsObject(row[i]);
			}
			r.post();
		}
		set.applyUpdates();
		return set;
	}

	static RecordSet customers() {
		return table("CUST", "ID;;1;4;0,NAME;;22;10", new Object[][] { { 1, "ann" }, { 2, "bob" } });
	}

	static RecordSet orders() {
		// Orders 10 and 11 belong to customer 1. Order 12 names customer 3, who does not exist, so
		// joins and lookups have a miss to handle.
		return table("ORD", "NO;;1;4;0,CUST;;1;4;0,AMT;;1;8;2",
				new Object[][] { { 10, 1, 5 }, { 11, 1, 7 }, { 12, 3, 1 } });
	}

	/**
	 * The key is the first field, '#' and the row index, so equal first values stay apart. The
	 * TreeMap sorts the keys as strings, and the other fields are joined with commas, for example
	 * "10#0" to "ann".
	 */
	static TreeMap<String, String> rows(RecordSet set, String... fields) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (int i = 0; i < set.recordCount(); i++) {
			StringBuilder sb = new StringBuilder();
			for (int j = 1; j < fields.length; j++) {
				sb.append(j > 1 ? "," : "").append(set.getRecord(i).getField(fields[j]).toString());
			}
			map.put(set.getRecord(i).getField(fields[0]).toString() + "#" + i, sb.toString());
		}
		return map;
	}

	@Test
	public void copyAndAppendBetweenRecordSets() throws Exception {
		RecordSet copy = new RecordSet();
		// The index is added before the load, to check that loaded rows get indexed. The load
		// leaves the set unmodified.
		copy.addIndex("byName", new Index(new String[] { "NAME" }));
		RecordSetHelper.loadFromRecordSet(copy, customers());
		assertEquals(2, copy.recordCount());
		assertEquals(1, copy.getIndex("byName").list("bob").length);
		assertFalse(copy.isModified());

		RecordSet target = table("T", "KEY;;1;4;0,LABEL;;22;10,FLAG;;22;1", new Object[0][]);
		HashMap<String, String> alias = new HashMap<String, String>();
		alias.put("KEY", "ID");
		alias.put("LABEL", "NAME");
		HashMap<String, Object> defaults = new HashMap<String, Object>();
		defaults.put("FLAG", "Y");
		// The alias maps target fields to source fields, and defaults fill FLAG. With 1 as the
		// last argument only one row arrives, bob, the second customer, and it counts as an
		// insert.
		RecordSetHelper.appendFromRecordSet(target, customers(), alias, defaults, 1);
		assertEquals(1, target.recordCount());
		assertEquals("bob", target.getRecord(0).getField("LABEL").getString());
		assertEquals("Y", target.getRecord(0).getField("FLAG").getString());
		assertEquals(1, target.insertedCount());
	}

	@Test
	public void joinsInnerAndLeft() throws Exception {
		// "2.NAME AS WHO" takes NAME from the second set and names it WHO.
		String[] fields = { "NO", "2.NAME AS WHO" };
		RecordSet inner = RecordSetHelper.joinRecordSets(orders(), customers(), RecordSetHelper.INNER_JOIN,
				new String[] { "CUST" }, new String[] { "ID" }, fields);
		assertEquals("{10#0=ann, 11#1=ann}", rows(inner, "NO", "WHO").toString());
		RecordSet left = RecordSetHelper.joinRecordSets(orders(), customers(), RecordSetHelper.LEFT_OUTER_JOIN,
				new String[] { "CUST" }, new String[] { "ID" }, fields);
		// Order 12 has no customer 3. The inner join drops it, and the left join keeps it with an
		// empty WHO.
		assertEquals("{10#0=ann, 11#1=ann, 12#2=}", rows(left, "NO", "WHO").toString());
		try {
			// Key arrays of different lengths are refused with IllegalArgumentException.
			RecordSetHelper.joinRecordSets(orders(), customers(), RecordSetHelper.INNER_JOIN,
					new String[] { "CUST" }, new String[0], fields);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void aggregatesGroupsWithAndWithoutSums() {
		// Customer 1 sums 5 + 7 = 12.00 and customer 3 sums 1.00. The NO shown for those groups is
		// 10 and 12.
		RecordSet sums = RecordSetHelper.aggregateRecordSet(orders(), new String[] { "CUST" },
				new String[] { "AMT" }, new String[] { "NO" });
		TreeMap<String, String> byCustomer = rows(sums, "CUST", "AMT", "NO");
		assertEquals(2, byCustomer.size());
		assertTrue(byCustomer.toString(), byCustomer.containsValue("12.00,10"));
		assertTrue(byCustomer.containsValue("1.00,12"));
		// With no sums, only the distinct keys 1 and 3 remain, giving two rows.
		RecordSet keys = RecordSetHelper.aggregateRecordSet(orders(), new String[] { "CUST" }, null);
		assertEquals(2, keys.recordCount());
	}

	@Test
	public void lookupsFillFieldsFromAnotherSet() {
		RecordSet orders = table("ORD", "NO;;1;4;0,CUST;;1;4;0,WHO;;22;10",
				new Object[][] { { 10, 2, "x" }, { 11, 3, "y" } });
		// Each CUST is looked up among customer IDs and the NAME is copied into WHO. Order 11's
		// CUST 3 finds nothing, and its "y" becomes null.
		RecordSetHelper.completeLookups(orders, new String[] { "CUST" }, new String[] { "WHO" },
				new RecordSet[] { customers() }, new String[] { "ID" }, new String[] { "NAME" });
		assertEquals("bob", orders.getRecord(0).getField("WHO").getString());
		assertTrue(orders.getRecord(1).getField("WHO").isNull());
		// each record is posted, so the set knows of both changes
		assertEquals(2, orders.updatedCount());
		assertFalse(orders.getRecord(0).isEditing() || orders.getRecord(1).isEditing());
	}

	@Test
	public void deltaSaveAndBackfill() {
		RecordSet source = customers();
		RecordSet replica = customers();
		source.getRecord(0).getField("NAME").setString("anne");
		source.getRecord(0).post();
		source.delete(1);
		Record r = source.append();
		r.getField("ID").setInt(3);
		r.getField("NAME").setString("cy");
		r.post();

		DeltaRecordSet delta = new DeltaRecordSet();
		RecordSetHelper.saveToDeltaRecordSet(source, delta);
		RecordSetHelper.backfillFromDeltaRecordSet(replica, delta);
		// The replica started equal to source. After the backfill it matches source: ann renamed
		// anne, bob gone, cy added.
		assertEquals("{1#0=anne, 3#1=cy}", rows(replica, "ID", "NAME").toString());
	}
}
