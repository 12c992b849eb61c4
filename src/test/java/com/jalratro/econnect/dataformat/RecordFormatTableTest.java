/*
 * Reads a record-format definition from a stream and checks four things: malformed lines are
 * printed and skipped, field attributes are parsed, a derived record inherits its base record's
 * fields, and an alias field refers to its original. The table is then saved, reloaded and saved
 * again, and both saves must match.
 */
package com.jalratro.econnect.dataformat;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.jalratro.econnect.DataModel;

public class RecordFormatTableTest {

	/**
	 * Line by line, ORDER gets PARTY's fields before its own (see names below). NAME@CUSTOMER is
	 * an alias with its own width. BAD and the ::NOBODY@GHOST header are reported, and no third
	 * record results (recordCount is 2).
	 */
	static final String DEFINITION = "# orders\n"
			+ "::PARTY=Party\n"
			+ "ID=Id;1;10;0\n"
			+ "NAME=Name;22;40;0;20;U\n"
			+ "::PARTY@ORDER=Order\n"
			+ "AMT=Amt. due;1;10;2\n"
			+ "DAY=Day;DATE\n"
			+ "NAME@CUSTOMER=Customer;12\n"
			+ "BAD=Bad;99;1\n"
			+ "::NOBODY@GHOST\n"
			+ "GHOSTLY=Ghostly;1;3;0\n";

	@Test
	public void definitionFileLoadsSavesAndLoadsBackEqual() throws Exception {
		// System.out is swapped to capture the parser's reports. It is restored in finally even if
		// the constructor throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		RecordFormatTable table;
		try {
			System.setOut(new PrintStream(printed, true));
			table = new RecordFormatTable(new ByteArrayInputStream(DEFINITION.getBytes("UTF-8")));
		} finally {
			System.setOut(out);
		}
		// the malformed line is reported and skipped
		assertTrue(printed.toString().contains("Failed to parse data model line: BAD=Bad;99;1"));
		assertTrue(printed.toString().contains("Failed to parse data model line: NOBODY@GHOST"));

		RecordFormat order = table.getRecord("ORDER");
		assertEquals("[ID, NAME, AMT, DAY, CUSTOMER]", names(order));
		assertEquals("Amt. due", order.getField("AMT").getLabel());
		assertEquals(2, order.getField("AMT").getDecimal());
		assertEquals(RecordFieldFormat.TYPE_DATE, order.getField("DAY").getType());
		assertEquals("NAME", order.getField("CUSTOMER").getAliasFor());
		// The alias keeps its own width, 12, while isSameAs still ties it to NAME.
		assertEquals(12, order.getField("CUSTOMER").getWidth());
		assertTrue(order.getField("CUSTOMER").isSameAs(order.getField("NAME")));
		assertEquals(CharacterCase.upperCase, order.getField("NAME").getCharacterCase());
		// a "record.field" spec copies the field of the default data model
		DataModel.setDefault(new DataModel(table));
		assertEquals(2, new RecordFieldFormat("ORDER.AMT").getDecimal());

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		table.saveToStream(saved);
		RecordFormatTable again = new RecordFormatTable(new ByteArrayInputStream(saved.toByteArray()));
		ByteArrayOutputStream savedAgain = new ByteArrayOutputStream();
		again.saveToStream(savedAgain);
		// The first save is compared with the save of its own reload, not with the text above.
		// This holds whatever layout saveToStream uses.
		assertEquals(saved.toString("UTF-8"), savedAgain.toString("UTF-8"));
		assertEquals(2, again.recordCount());
		assertEquals("NAME", again.getRecord("ORDER").getField("CUSTOMER").getAliasFor());
	}

	/**
	 * Renders field names in format order, for example "[ID, NAME]".
	 */
	static String names(RecordFormat format) {
		StringBuilder sb = new StringBuilder();
		for (RecordFieldFormat field : format.getFields()) {
			sb.append(sb.length() == 0 ? "" : ", ").append(field.getName());
		}
		return "[" + sb + "]";
	}
}
