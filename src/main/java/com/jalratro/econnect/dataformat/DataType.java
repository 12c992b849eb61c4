package com.jalratro.econnect.dataformat;

/**
 * Names of the field types of RecordFieldFormat.
 */
public class DataType {
	/**
	 * TYPES and NAMES are parallel: the name at each index belongs to the type at the same index.
	 * Add or remove entries in both.
	 */
	private static final int[] TYPES = { RecordFieldFormat.TYPE_NUMBER, RecordFieldFormat.TYPE_DATE,
			RecordFieldFormat.TYPE_TIME, RecordFieldFormat.TYPE_TIMESTAMP, RecordFieldFormat.TYPE_CHAR,
			RecordFieldFormat.TYPE_VARCHAR, RecordFieldFormat.TYPE_CLOB, RecordFieldFormat.TYPE_BINARY,
			RecordFieldFormat.TYPE_VARBINARY, RecordFieldFormat.TYPE_BLOB, RecordFieldFormat.TYPE_OBJECT };
	private static final String[] NAMES = { "NUMBER", "DATE", "TIME", "TIMESTAMP", "CHAR", "VARCHAR",
			"CLOB", "BINARY", "VARBINARY", "BLOB", "OBJECT" };

	/**
	 * @return the name of the type, or "UNKNOWN"
	 */
	public static String getDescription(int type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == type) return NAMES[i];
		}
		return "UNKNOWN";
	}

	/**
	 * @param text a type number, such as "22", or name, such as "VARCHAR"
	 * @return the type, or 0 (no type) for any other text
	 */
	public static int getType(String text) {
		for (int i = 0; i < TYPES.length; i++) {
			// Names match in any case. Numbers must match exactly, so "22 " with a space gives 0.
			if (NAMES[i].equalsIgnoreCase(text) || String.valueOf(TYPES[i]).equals(text)) return TYPES[i];
		}
		return 0;
	}
}
