/*
 * Carries a record format as a record set, one record a field, so the format can travel in a
 * record set's byte form. The constructor that takes a format appends one record for each of its
 * fields, in order; toRecordFormat reads the records back in the same order into a new format. The
 * shared META_FORMAT gives the columns that both directions read and write.
 */
package com.jalratro.econnect.dataformat;

/**
 * A record set that describes a record format, one record a field, so that the format can travel
 * in the byte form of a record set.
 */
public class MetaRecordSet extends RecordSet {
	private static final long serialVersionUID = 1L;
	/**
	 * Its fields are appended once in the static block below; every MetaRecordSet uses it as its
	 * format.
	 */
	private static final RecordFormat META_FORMAT = new RecordFormat("META", "Record format");

	static {
		META_FORMAT.appendField(new RecordFieldFormat("NAME", null, RecordFieldFormat.TYPE_VARCHAR,
				RecordFieldFormat.MAX_LENGTH_OF_NAME, 0));
		META_FORMAT.appendField(new RecordFieldFormat("LABEL", null, RecordFieldFormat.TYPE_CLOB, 0, 0));
		META_FORMAT.appendField(new RecordFieldFormat("TYPE", null, RecordFieldFormat.TYPE_NUMBER, 2, 0));
		META_FORMAT.appendField(new RecordFieldFormat("LENGTH", null, RecordFieldFormat.TYPE_NUMBER, 10, 0));
		META_FORMAT.appendField(new RecordFieldFormat("DECIMAL", null, RecordFieldFormat.TYPE_NUMBER, 2, 0));
		META_FORMAT.appendField(new RecordFieldFormat("WIDTH", null, RecordFieldFormat.TYPE_NUMBER, 10, 0));
		META_FORMAT.appendField(new RecordFieldFormat("CASE", null, RecordFieldFormat.TYPE_CHAR, 1, 0));
		META_FORMAT.appendField(new RecordFieldFormat("ALIAS_FOR", null, RecordFieldFormat.TYPE_VARCHAR,
				RecordFieldFormat.MAX_LENGTH_OF_NAME, 0));
	}

	public MetaRecordSet() {
		super(META_FORMAT);
		// Tracing is turned off before any record is appended.
		setTrace(false);
	}

	public MetaRecordSet(RecordFormat format) {
		this();
		for (RecordFieldFormat field : format.getFields()) {
			Record record = append();
			record.getField("NAME").setString(field.getName());
			record.getField("LABEL").setString(field.getLabel());
			record.getField("TYPE").setInt(field.getType());
			record.getField("LENGTH").setInt(field.getLength());
			record.getField("DECIMAL").setInt(field.getDecimal());
			record.getField("WIDTH").setInt(field.getWidth());
			// The case goes out as the letter of the definition files: U upper, L lower, N for any
			// other case.
			record.getField("CASE").setString(field.getCharacterCase() == CharacterCase.upperCase ? "U"
					: field.getCharacterCase() == CharacterCase.lowerCase ? "L" : "N");
			record.getField("ALIAS_FOR").setString(field.getAliasFor());
		}
	}

	/**
	 * @return the record format that the records describe
	 */
	public RecordFormat toRecordFormat(String name, String label) throws FormatException {
		RecordFormat format = new RecordFormat(name, label);
		for (int i = 0; i < recordCount(); i++) {
			Record record = getRecord(i);
			String fieldName = record.getField("NAME").getString();
			String fieldLabel = record.getField("LABEL").getString();
			int width = record.getField("WIDTH").getInt();
			String aliasFor = record.getField("ALIAS_FOR").getString();
			// An alias is built from its base field, which is looked up only among the fields
			// appended so far; a base that comes later, or not at all, throws FormatException.
			if (!record.getField("ALIAS_FOR").isNull()) {
				RecordFieldFormat base = format.getField(aliasFor);
				if (base == null) {
					throw new FormatException("Unknown alias base field name: " + aliasFor);
				}
				// For an alias only its name, label and width come from the record; its TYPE,
				// LENGTH, DECIMAL and CASE are not read.
				format.appendField(new RecordFieldFormat(fieldName, fieldLabel, width, base));
			} else {
				// Any CASE other than U or L, null included, reads back as normal.
				String c = record.getField("CASE").getString();
				format.appendField(new RecordFieldFormat(fieldName, fieldLabel,
						record.getField("TYPE").getInt(), record.getField("LENGTH").getInt(),
						record.getField("DECIMAL").getInt(), width, "U".equals(c) ? CharacterCase.upperCase
								: "L".equals(c) ? CharacterCase.lowerCase : CharacterCase.normal));
			}
		}
		return format;
	}
}
