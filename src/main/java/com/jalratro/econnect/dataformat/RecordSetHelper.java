/*
 * Moves data between JDBC result sets and this package's record sets, and reshapes record sets by
 * copying, delta capture, grouping with sums, joining and lookup filling. To load a result set,
 * loadFormatFromResultSet first builds a record format from the column metadata, and
 * loadFromResultSet then resets the target to that format. After that, appendFromResultSet maps
 * each field to a column by label or name and reads every row according to the field's type. The
 * load, delta, aggregate and join methods turn tracing off on the record set they write and
 * restore the caller's setting afterwards. The append and join loops check Thread.interrupted
 * every 100 rows and stop with InterruptedException. All methods are static and keep no state
 * between calls.
 */
package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.util.ExByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

public class RecordSetHelper {
	// Field type codes: 1 number, 11 date, 12 time, 13 timestamp, 21 char,
	// 22 varchar, 23 text, 31 binary, 32 varbinary, 33 blob, 41 object.
	public static int getFieldSqlType(int fieldType) {
		// Maps a record field type code to its java.sql.Types counterpart; any code without a
		// case, for example 99, yields Types.OTHER.
		switch (fieldType) {
		case RecordFieldFormat.TYPE_NUMBER:
			return Types.NUMERIC;
		case RecordFieldFormat.TYPE_DATE:
			return Types.DATE;
		case RecordFieldFormat.TYPE_TIME:
			return Types.TIME;
		case RecordFieldFormat.TYPE_TIMESTAMP:
			return Types.TIMESTAMP;
		case RecordFieldFormat.TYPE_CHAR:
			return Types.CHAR;
		case RecordFieldFormat.TYPE_VARCHAR:
			return Types.VARCHAR;
		case RecordFieldFormat.TYPE_CLOB:
			return Types.CLOB;
		case RecordFieldFormat.TYPE_BINARY:
			return Types.BINARY;
		case RecordFieldFormat.TYPE_VARBINARY:
			return Types.VARBINARY;
		case RecordFieldFormat.TYPE_BLOB:
			return Types.BLOB;
		case RecordFieldFormat.TYPE_OBJECT:
			return Types.JAVA_OBJECT;
		}

		return Types.OTHER;
	}

	/**
	 * Reverse mapping, where several SQL types collapse into one field type, so a round trip is
	 * not exact: INTEGER becomes the number type, which getFieldSqlType turns into NUMERIC. SQL
	 * types with no case, such as BOOLEAN or ARRAY, give -1.
	 */
	public static int getSqlFieldType(int sqlType) {
		switch (sqlType) {
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return RecordFieldFormat.TYPE_CLOB;
		case Types.NCHAR:
		case Types.CHAR:
			return RecordFieldFormat.TYPE_CHAR;
		case Types.NVARCHAR:
		case Types.VARCHAR:
			return RecordFieldFormat.TYPE_VARCHAR;
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return RecordFieldFormat.TYPE_NUMBER;
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return RecordFieldFormat.TYPE_BLOB;
		case Types.VARBINARY:
			return RecordFieldFormat.TYPE_VARBINARY;
		case Types.BINARY:
			return RecordFieldFormat.TYPE_BINARY;
		case Types.DATE:
			return RecordFieldFormat.TYPE_DATE;
		case Types.TIME:
			return RecordFieldFormat.TYPE_TIME;
		case Types.TIMESTAMP:
			return RecordFieldFormat.TYPE_TIMESTAMP;
		case Types.JAVA_OBJECT:
			return RecordFieldFormat.TYPE_OBJECT;
		}

		return -1;
	}

	/**
	 * Appends one field format to recFmt for each column with a supported SQL type. The returned
	 * array has one slot per column, holding recFmt.fieldCount() right after that column's append,
	 * or -1 when the column produced no field.
	 */
	public static int[] loadFormatFromResultSet(ResultSetMetaData rsmd,
			RecordFormat recFmt) throws SQLException {
		int[] indexes = new int[rsmd.getColumnCount()];
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String column = rsmd.getColumnName(i);

			// A column without a name is called "@" plus its position, so the third column becomes
			// "@3"; appendFromResultSet resolves such names back to the same column number.
			if (column == null || column.length() == 0)
				column = "@" + i;

			String label = rsmd.getColumnLabel(i);

			// A non-empty label overrides the column name, so the field's name and label both
			// become the label; a column selected as AMT AS TOTAL yields a field TOTAL.
			if (label == null || label.length() <= 0)
				label = column;
			else
				column = label;

			int type = rsmd.getColumnType(i);
			// The field type is derived once here; the switch below only chooses the precision and
			// scale stored with it.
			int fieldType = RecordSetHelper.getSqlFieldType(type);
			RecordFieldFormat fieldFmt = null;

			switch (type) {
			case Types.LONGNVARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						rsmd.getPrecision(i), 0);
				break;
			case Types.NCHAR:
			case Types.CHAR:
				fieldFmt = new RecordFieldFormat(column, label, RecordFieldFormat.TYPE_CHAR,
						rsmd.getPrecision(i), 0);
				break;
			case Types.NVARCHAR:
			case Types.VARCHAR:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						rsmd.getPrecision(i), 0);
				break;
			// Integer types get fixed digit counts instead of driver metadata: TINYINT 3, BIGINT
			// 20, INTEGER 10, SMALLINT 5. FLOAT and REAL get 15 with scale 4, DOUBLE 20 with scale
			// 6. Only NUMERIC and DECIMAL take both precision and scale from the driver.
			case Types.TINYINT:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						3, 0);
				break;
			case Types.BIGINT:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						20, 0);
				break;
			case Types.LONGVARBINARY:
			case Types.BLOB:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						rsmd.getPrecision(i), 0);
				break;
			case Types.VARBINARY:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						rsmd.getPrecision(i), 0);
				break;
			case Types.BINARY:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						rsmd.getPrecision(i), 0);
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						rsmd.getPrecision(i), rsmd.getScale(i));
				break;
			case Types.INTEGER:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						10, 0);
				break;
			case Types.SMALLINT:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						5, 0);
				break;
			case Types.FLOAT:
			case Types.REAL:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						15, 4);
				break;
			case Types.DOUBLE:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						20, 6);
				break;
			// Date, time and timestamp fields carry no precision or scale, so both are 0.
			case Types.DATE:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						0, 0);
				break;
			case Types.TIME:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						0, 0);
				break;
			case Types.TIMESTAMP:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						0, 0);
				break;
			case Types.JAVA_OBJECT:
				fieldFmt = new RecordFieldFormat(column, label, fieldType,
						rsmd.getPrecision(i), 0);
			}

			// A column with no case gets no field and the marker -1. After such a column, later
			// columns no longer line up one to one with field positions.
			if (fieldFmt != null) {
				recFmt.appendField(fieldFmt);
				indexes[i - 1] = recFmt.fieldCount();
			} else
				indexes[i - 1] = -1;
		}

		return indexes;
	}

	/**
	 * Replaces the record set's format and contents with the whole result set, with no aliases, no
	 * defaults and no row limit.
	 */
	public static void loadFromResultSet(ResultSet rs, RecordSet recSet)
			throws SQLException, InterruptedException {
		loadFromResultSet(rs, recSet, (HashMap<String, String>) null,
				(HashMap<String, Object>) null, -1);
	}

	public static void loadFromResultSet(ResultSet rs, RecordSet recSet,
			HashMap<String, String> maps, HashMap<String, Object> defaults)
			throws SQLException, InterruptedException {
		loadFromResultSet(rs, recSet, maps, defaults, -1);
	}

	public static void loadFromResultSet(ResultSet rs, RecordSet recSet,
			HashMap<String, String> maps, HashMap<String, Object> defaults,
			int length) throws SQLException, InterruptedException {
		// The format is built from the result set's metadata and installed by clear before any row
		// is appended, so the appended records take exactly these fields.
		RecordFormat recFmt = new RecordFormat("@");

		loadFormatFromResultSet(rs.getMetaData(), recFmt);

		recSet.clear(recFmt);

		// The previous trace flag is restored in the finally block, so a SQL error or interruption
		// leaves the caller's setting as it was.
		boolean oldTrace = recSet.getTrace();

		try {
			recSet.setTrace(false);

			appendFromResultSet(rs, recSet, maps, defaults, length);
		} finally {
			recSet.setTrace(oldTrace);
		}
	}

	public static void appendFromResultSet(ResultSet rs, RecordSet recSet)
			throws SQLException, InterruptedException {
		appendFromResultSet(rs, recSet, (HashMap<String, String>) null,
				(HashMap<String, Object>) null);
	}

	/**
	 * Appends using the record set's existing format, with no row limit.
	 */
	public static void appendFromResultSet(ResultSet rs, RecordSet recSet,
			HashMap<String, String> alias, HashMap<String, Object> defaults)
			throws SQLException, InterruptedException {
		appendFromResultSet(rs, recSet, alias, defaults, -1);
	}

	/**
	 * Keeps recSet's current format and maps each field to a result set column. alias maps a field
	 * name to a column label or name, defaults supplies values for fields with no column, and a
	 * positive length caps the number of rows read.
	 */
	public static void appendFromResultSet(ResultSet rs, RecordSet recSet,
			HashMap<String, String> alias, HashMap<String, Object> defaults,
			int length) throws SQLException, InterruptedException {
		int[] indexes = new int[recSet.getFormat().fieldCount()];
		Object[] values = null;

		// The defaults array exists only when defaults are given; without it, an unmapped field
		// keeps whatever the newly appended record holds.
		if (defaults != null)
			values = new Object[recSet.getFormat().fieldCount()];

		ResultSetMetaData rsmd = rs.getMetaData();
		// Maps each column's label, or its name when the label is empty, to its 1-based position.
		// When two columns share a label, the later position overwrites the earlier one.
		HashMap<String, Integer> columns = new HashMap<String, Integer>();

		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String column = rsmd.getColumnName(i);
			String label = rsmd.getColumnLabel(i);

			if (label != null && label.length() > 0)
				column = label;

			columns.put(column, Integer.valueOf(i));
		}

		for (int i = 0; i < recSet.getFormat().fieldCount(); i++) {
			String field = recSet.getFormat().getFields()
					.get(i).getName();
			String column = null;

			// An alias entry redirects a field to another column, so {"CUST" -> "CUSTOMER_ID"}
			// fills field CUST from column CUSTOMER_ID; without an entry the field's own name is
			// looked up.
			if (alias != null)
				column = alias.get(field);

			if (column == null)
				column = field;

			Integer index = columns.get(column);

			indexes[i] = index != null ? index.intValue() : -1;

			// The default is captured before the "@n" rule below runs. If that rule then finds a
			// column, the default is never used, because rows read the column whenever the index
			// is not negative.
			if (indexes[i] < 0 && values != null)
				values[i] = defaults.get(field);

			// A field named "@n" with no column of that name reads column n directly. An example
			// is "@3" to column 3. The number is accepted only when it names a column of the
			// result set. A non-numeric suffix leaves the field unmapped.
			if (indexes[i] < 0 && field.startsWith("@")) {
				try {
					int ix = Integer.parseInt(field.substring(1));

					if (ix >= 1 && ix <= rsmd.getColumnCount())
						indexes[i] = ix;
				} catch (NumberFormatException e) {
				}
			}
		}

		// rc becomes -1 on interruption, start is the position of the first record this call
		// appends, j counts the rows read and l is the number of fields.
		int rc = 0;
		int start = recSet.recordCount();
		int j = 0;
		int l = recSet.getFormat().fieldCount();

		while (rs.next()) {
			// Each row becomes a newly appended record that is filled field by field and then
			// posted.
			Record rec = recSet.append();

			for (int i = 0; i < l; i++) {
				RecordField fld = rec.getFields().get(i);
				int idx = indexes[i];

				// With no column, the field is set only when a non-null default exists for it.
				if (idx < 0) {
					if (values != null && values[i] != null)
						fld.setAsObject(values[i]);
				} else
					switch (fld.getFormat().getType()) {
					// The read method follows the field's type, not the column's type, so a number
					// field mapped to a VARCHAR column is read with getBigDecimal.
					case RecordFieldFormat.TYPE_NUMBER:
						fld.setNumber(rs.getBigDecimal(idx));
						break;
					case RecordFieldFormat.TYPE_DATE:
						fld.setDate(rs.getDate(idx));
						break;
					case RecordFieldFormat.TYPE_TIME:
						fld.setTime(rs.getTime(idx));
						break;
					case RecordFieldFormat.TYPE_TIMESTAMP:
						fld.setTimestamp(rs.getTimestamp(idx));
						break;
					case RecordFieldFormat.TYPE_CHAR:
					case RecordFieldFormat.TYPE_VARCHAR:
						fld.setString(rs.getString(idx));
						break;
					case RecordFieldFormat.TYPE_CLOB:
						// Text is only read from character-stream columns
						switch (rsmd.getColumnType(idx)) {
						case Types.LONGNVARCHAR:
						case Types.LONGVARCHAR:
						case Types.CLOB:
						case Types.NCLOB: {
							try {
								// Text is read in chunks of 4096 characters until read returns -1.
								// A column whose text is empty is left unset, the same as a NULL
								// column.
								Reader reader = rs.getCharacterStream(idx);

								if (reader != null) {
									StringBuffer sb = new StringBuffer();
									char[] buf = new char[4096];
									int r;

									while ((r = reader.read(buf)) > 0)
										sb.append(new String(buf, 0, r));

									if (sb.length() > 0)
										fld.setString(sb.toString());
								}
							} catch (IOException e) {
							}
							break;
						}
						}
						break;
					// Fixed and variable binary columns are read whole as a byte array.
					case RecordFieldFormat.TYPE_BINARY:
					case RecordFieldFormat.TYPE_VARBINARY:
						fld.setBinary(rs.getBytes(idx));
						break;
					case RecordFieldFormat.TYPE_BLOB:
						// Blobs are only read from binary-stream columns
						switch (rsmd.getColumnType(idx)) {
						case Types.LONGVARBINARY:
						case Types.BLOB: {
							try {
								// The stream is copied in chunks of 4096 bytes, and setBinary is
								// called even when the stream gave no bytes; a null stream leaves
								// the field unset.
								InputStream is = rs.getBinaryStream(idx);

								if (is != null) {
									ExByteArrayOutputStream out = new ExByteArrayOutputStream();
									byte[] buf = new byte[4096];
									int r;

									while ((r = is.read(buf)) > 0)
										out.write(buf, 0, r);

									out.flush();
									fld.setBinary(out.getData());
									out.close();
									out = null;
								}
							} catch (IOException e) {
							}
							break;
						}
						}
						break;
					// Object fields are read only from JAVA_OBJECT columns; any other column type
					// leaves the field as the appended record has it, and an error thrown while
					// reading does the same.
					case RecordFieldFormat.TYPE_OBJECT: {
						try {
							switch (rsmd.getColumnType(idx)) {
							case Types.JAVA_OBJECT:
								fld.setObject(rs.getObject(idx));
								break;
							}
						} catch (Throwable e) {
						}
						break;
					}
					}
			}

			rec.post();

			// With length 50, the loop stops right after the 50th row. Otherwise, after every
			// 100th row it checks the thread's interrupt flag, which Thread.interrupted also
			// clears.
			j++;

			if ((length > 0) && (j >= length))
				break;
			else if (j % 100 == 0)
				if (Thread.interrupted()) {
					rc = -1;
					break;
				}
		}

		// The result set is closed here in both outcomes, before an interruption is raised, so
		// callers cannot read it further.
		rs.close();

		// On success with at least one row, the cursor moves to the first record this call
		// appended.
		if (rc == -1)
			throw new InterruptedException();
		else if (j > 0)
			recSet.goToIndex(start);
	}

	/**
	 * A target without fields takes a clone of the source format, so changing one format later
	 * does not alter the other. A target that has fields keeps them and only loses its records.
	 * Copying then goes field by field through appendFromRecordSet.
	 */
	public static void loadFromRecordSet(RecordSet targetRecordSet,
			RecordSet sourceRecordSet, HashMap<String, String> defaultAlias)
			throws InterruptedException {
		if (targetRecordSet.getFormat() == null
				|| targetRecordSet.getFormat().fieldCount() == 0)
			targetRecordSet.clear((RecordFormat) sourceRecordSet.getFormat()
					.clone());
		else
			targetRecordSet.clear();

		boolean oldTrace = targetRecordSet.getTrace();

		try {
			targetRecordSet.setTrace(false);

			appendFromRecordSet(targetRecordSet, sourceRecordSet, defaultAlias);
		} finally {
			targetRecordSet.setTrace(oldTrace);
		}
	}

	/**
	 * Loads with no aliases, so each field is copied from the source field of the same name.
	 */
	public static void loadFromRecordSet(RecordSet targetRecordSet,
			RecordSet sourceRecordSet) throws InterruptedException {
		loadFromRecordSet(targetRecordSet, sourceRecordSet,
				(HashMap<String, String>) null);
	}

	/**
	 * Appends every source record with aliases but without defaults.
	 */
	public static void appendFromRecordSet(RecordSet targetRecordSet,
			RecordSet sourceRecordSet, HashMap<String, String> defaultAlias)
			throws InterruptedException {
		appendFromRecordSet(targetRecordSet, sourceRecordSet, defaultAlias,
				(HashMap<String, Object>) null, 0);
	}

	/**
	 * Returns without any change when either record set has no format or no fields. It appends one
	 * target record per source record starting at index from. Each target field is filled from the
	 * source field named by defaultAlias (or by the same name), or else from defaultValue.
	 */
	public static void appendFromRecordSet(RecordSet targetRecordSet,
			RecordSet sourceRecordSet, HashMap<String, String> defaultAlias,
			HashMap<String, Object> defaultValue, int from)
			throws InterruptedException {
		if (targetRecordSet.getFormat() == null
				|| targetRecordSet.getFormat().fieldCount() == 0
				|| sourceRecordSet.getFormat() == null
				|| sourceRecordSet.getFormat().fieldCount() == 0)
			return;

		int start = targetRecordSet.recordCount();

		for (int i = from; i < sourceRecordSet.recordCount(); i++) {
			Record rec = targetRecordSet.append();

			for (int j = 0; j < targetRecordSet.getFormat().fieldCount(); j++) {
				String tfld = targetRecordSet.getFormat()
						.getFields().get(j).getName();
				String sfld;

				// containsKey is used rather than a null check on get, so an alias present with a
				// null value is used as it stands.
				if (defaultAlias != null && defaultAlias.containsKey(tfld))
					sfld = defaultAlias.get(tfld);
				else
					sfld = tfld;

				// Copies the value when the source format has a field of that name. When it has
				// none, the field gets a non-null default if there is one, or otherwise stays as
				// appended.
				if (tfld != null
						&& sourceRecordSet.getFormat().getField(sfld) != null)
					rec.getField(tfld).copyFrom(
							sourceRecordSet.getRecord(i).getField(sfld));
				else if (defaultValue != null) {
					Object val = defaultValue.get(tfld);

					if (val != null)
						rec.getField(tfld).setAsObject(val);
				}
			}

			rec.post();

			// The interrupt check uses the source index, so with from 0 it runs at indexes 0, 100,
			// 200 and so on.
			if (i % 100 == 0)
				if (Thread.interrupted())
					throw new InterruptedException();
		}

		// The cursor moves to the first appended record whenever the source has any records.
		if (sourceRecordSet.recordCount() > 0)
			targetRecordSet.goToIndex(start);
	}

	public static void appendFromRecordSet(RecordSet targetRecordSet,
			RecordSet sourceRecordSet) throws InterruptedException {
		appendFromRecordSet(targetRecordSet, sourceRecordSet, null);
	}

	/**
	 * Posts any pending edit first so that it is counted. If the record set is unmodified, the
	 * delta is left untouched. Otherwise the delta is reset to recSet's format and filled with
	 * deletions, updates and insertions, in that order, each under the record's id.
	 */
	public static void saveToDeltaRecordSet(RecordSet recSet,
			DeltaRecordSet dltRecSet) {
		recSet.post();

		if (!recSet.isModified())
			return;

		boolean oldTrace = dltRecSet.getTrace();

		dltRecSet.setTrace(false);

		dltRecSet.clear(recSet.getFormat());

		// Delta states: 1 inserted, 2 updated, 3 deleted
		for (int i = 0; i < recSet.deletedCount(); i++) {
			// Clones keep the delta's records apart from the live record set.
			Record rec = (Record) recSet.getDeleted(i).clone();

			dltRecSet.append(recSet.getDeletedId(i), 3, rec, null);
		}

		for (int i = 0; i < recSet.updatedCount(); i++) {
			Record rec = (Record) recSet.getUpdated(i).clone();
			// One clone with its pending changes applied gives the new image, and the other with
			// them cancelled gives the old one. An update that restored every original value
			// yields equal images and is skipped.
			Record oldRec = (Record) rec.clone();

			rec.applyUpdates();
			oldRec.cancelUpdates();

			if (!rec.isSameAs(oldRec))
				dltRecSet.append(recSet.getUpdatedId(i), 2, rec, oldRec);
		}

		for (int i = 0; i < recSet.insertedCount(); i++) {
			Record rec = (Record) recSet.getInserted(i).clone();

			// An inserted record is stored with its pending changes applied and without an old
			// image.
			rec.applyUpdates();
			dltRecSet.append(recSet.getInsertedId(i), 1, rec, null);
		}

		dltRecSet.setTrace(oldTrace);
	}

	/**
	 * Builds the second delta from the new-record set of the first.
	 */
	public static void saveToDeltaRecordSet(DeltaRecordSet dltRecSet1,
			DeltaRecordSet dltRecSet2) {
		saveToDeltaRecordSet(dltRecSet1.getNewRecordSet(), dltRecSet2);
	}

	/**
	 * Replays delta entries in their stored order. An insert appends a clone of the new image, an
	 * update copies the new image's bytes into the record with the same id, and a delete removes
	 * it by id. Updates and deletes whose id is not found are skipped, as are states other than 1,
	 * 2 and 3.
	 */
	public static void backfillFromDeltaRecordSet(RecordSet recSet,
			DeltaRecordSet dltRecSet) {
		for (int i = 0; i < dltRecSet.recordCount(); i++)
			switch (dltRecSet.getState(i)) {
			case 1: {
				recSet.append((Record) dltRecSet.getNewRecord(i).clone());
				break;
			}
			case 2: {
				Record rec = recSet.findRecordById(dltRecSet.getId(i));

				if (rec != null)
					rec.setBytes(dltRecSet.getNewRecord(i).getBytes());

				break;
			}
			case 3: {
				if (recSet.findRecordById(dltRecSet.getId(i)) != null)
					recSet.deleteById(dltRecSet.getId(i));

				break;
			}
			}
	}

	/**
	 * Groups into a new record set with no saved fields.
	 */
	public static RecordSet aggregateRecordSet(RecordSet sourceRecordSet,
			String[] keyFields, String[] sumFields) {
		RecordSet rs = new RecordSet();

		aggregateRecordSet(rs, sourceRecordSet, keyFields, sumFields, null);

		return rs;
	}

	/**
	 * Groups into a new record set and also keeps the saveFields values.
	 */
	public static RecordSet aggregateRecordSet(RecordSet sourceRecordSet,
			String[] keyFields, String[] sumFields, String[] saveFields) {
		RecordSet rs = new RecordSet();

		aggregateRecordSet(rs, sourceRecordSet, keyFields, sumFields, saveFields);

		return rs;
	}

	/**
	 * Groups into the given target without saved fields.
	 */
	public static RecordSet aggregateRecordSet(RecordSet targetRecordSet,
			RecordSet sourceRecordSet, String[] keyFields, String[] sumFields) {
		return aggregateRecordSet(targetRecordSet, sourceRecordSet, keyFields,
				sumFields, null);
	}

	/**
	 * Builds the target format from the key fields, then the sum fields, then the save fields,
	 * each cloned from the source format. Records are grouped by their key values, and the result
	 * has one record per group. That record holds the key values, the BigDecimal totals of the sum
	 * fields and the save values taken from the group's first record.
	 */
	public static RecordSet aggregateRecordSet(RecordSet targetRecordSet,
			RecordSet sourceRecordSet, String[] keyFields, String[] sumFields,
			String[] saveFields) {
		RecordFormat rf = new RecordFormat("@");

		if (keyFields != null)
			for (int i = 0; i < keyFields.length; i++) {
				String fieldName = keyFields[i];
				RecordFieldFormat fmt = (RecordFieldFormat) sourceRecordSet
						.getFormat().getField(fieldName).clone();

				rf.appendField(fmt);
			}

		if (sumFields != null)
			for (int i = 0; i < sumFields.length; i++) {
				String fieldName = sumFields[i];
				RecordFieldFormat fmt = (RecordFieldFormat) sourceRecordSet
						.getFormat().getField(fieldName).clone();

				rf.appendField(fmt);
			}

		if (saveFields != null)
			for (int i = 0; i < saveFields.length; i++) {
				String fieldName = saveFields[i];
				RecordFieldFormat fmt = (RecordFieldFormat) sourceRecordSet
						.getFormat().getField(fieldName).clone();

				rf.appendField(fmt);
			}

		targetRecordSet.clear(rf);

		boolean oldTrace = targetRecordSet.getTrace();

		targetRecordSet.setTrace(false);

		try {
			HashMap<ArrayWrapper, Object[]> map = new HashMap<ArrayWrapper, Object[]>();

			for (int i = 0; i < sourceRecordSet.recordCount(); i++) {
				Record rec = sourceRecordSet.getRecord(i);
				// The key values are read in keyFields order and wrapped in an ArrayWrapper, which
				// serves as the map key for grouping.
				Object[] keyValues = new Object[(keyFields == null ? 0
						: keyFields.length)];

				for (int j = 0; j < keyValues.length; j++)
					keyValues[j] = rec.getField(keyFields[j]).getAsObject();

				BigDecimal[] sumValues = null;

				if (sumFields != null) {
					sumValues = new BigDecimal[sumFields.length];

					for (int j = 0; j < sumFields.length; j++)
						sumValues[j] = rec.getField(sumFields[j]).getNumber();
				}

				ArrayWrapper key = new ArrayWrapper(keyValues);
				Object[] value = map.get(key);

				// The first record of a group stores its own sum array, and later records add into
				// it: amounts 5 and 7 under key A leave a total of 12.
				if (value != null) {
					BigDecimal[] sums = (BigDecimal[]) value[0];

					// With no sum fields a repeated key only joins its group.
					for (int j = 0; sumValues != null && j < sums.length; j++)
						sums[j] = sums[j].add(sumValues[j]);
				} else {
					Object[] saves = null;

					if (saveFields != null) {
						saves = new Object[saveFields.length];

						for (int j = 0; j < saves.length; j++)
							saves[j] = rec.getField(saveFields[j])
									.getAsObject();
					}

					// Each group entry holds the running sums in slot 0 and the first record's
					// save values in slot 1.
					map.put(key, new Object[] { sumValues, saves });
				}
			}

			// Output records follow the HashMap's iteration order, not the order of the source
			// records.
			Iterator<ArrayWrapper> it = map.keySet().iterator();

			while (it.hasNext()) {
				ArrayWrapper key = it.next();
				Record rec = targetRecordSet.append();

				// Key values are written back by position, matching the order in keyFields.
				for (int i = 0; i < key.getData().length; i++)
					rec.getField(keyFields[i]).setAsObject(key.getData()[i]);

				Object[] value = map.get(key);

				if (sumFields != null) {
					BigDecimal[] sums = (BigDecimal[]) value[0];

					for (int i = 0; i < sumFields.length; i++)
						rec.getField(sumFields[i]).setNumber(sums[i]);
				}

				if (saveFields != null) {
					Object[] saves = (Object[]) value[1];

					for (int i = 0; i < saveFields.length; i++)
						rec.getField(saveFields[i]).setAsObject(saves[i]);
				}

				// Posts the group record just appended and filled through the record set.
				targetRecordSet.post();
			}

			return targetRecordSet;
		} finally {
			targetRecordSet.setTrace(oldTrace);
		}
	}

	/**
	 * Join types accepted by joinRecordSets: INNER_JOIN keeps only matching pairs, the outer types
	 * also keep unmatched records from set 1 (left), set 2 (right) or both (full).
	 */
	public static final int INNER_JOIN = 0;

	public static final int LEFT_OUTER_JOIN = 1;

	public static final int RIGHT_OUTER_JOIN = 2;

	public static final int FULL_OUTER_JOIN = 3;

	/**
	 * Joins into a new record set.
	 */
	public static RecordSet joinRecordSets(RecordSet recordSet1,
			RecordSet recordSet2, int joinType, String[] keyFields1,
			String[] keyFields2, String[] combineFields)
			throws IllegalArgumentException, InterruptedException {
		return joinRecordSets(new RecordSet(), recordSet1, recordSet2,
				joinType, keyFields1, keyFields2, combineFields);
	}

	/**
	 * Entries in combineFields are "[n.]field[ AS alias]". n is 1 or 2 and picks the record set.
	 * "AS" matches in any case but needs a space on both sides. Without a prefix the field comes
	 * from set 1 if it has one, else from set 2. Example: "2.QTY as Q" takes QTY of set 2 into
	 * field Q.
	 */
	public static RecordSet joinRecordSets(RecordSet resultRecordSet,
			RecordSet recordSet1, RecordSet recordSet2, int joinType,
			String[] keyFields1, String[] keyFields2, String[] combineFields)
			throws IllegalArgumentException, InterruptedException {
		// Both key lists must be the same length, because values are matched by position,
		// keyFields1[k] against keyFields2[k].
		if (keyFields1.length != keyFields2.length) {
			throw new IllegalArgumentException(
					"Sizes of keys can't be different.");
		}

		HashMap<String, String> fromFields1 = new HashMap<String, String>();
		HashMap<String, String> fromFields2 = new HashMap<String, String>();
		RecordFormat combinedFieldFmt = new RecordFormat("@");

		for (String fieldSpec : combineFields) {
			String combineField = fieldSpec;
			String asName = null;
			// Only the first " AS " is used, and everything after it, trimmed, becomes the result
			// field name.
			int position = fieldSpec.toUpperCase().indexOf(" AS ");

			if (position >= 0) {
				combineField = fieldSpec.substring(0, position).trim();
				asName = fieldSpec.substring(position + 4).trim();
			}

			int recordSetNo = 0;

			position = combineField.indexOf('.');

			if (position >= 0) {
				// A prefix that is not a number throws NumberFormatException, which is an
				// IllegalArgumentException. A number other than 1 or 2, such as "3.X", is treated
				// like no prefix.
				recordSetNo = Integer.parseInt(combineField.substring(0, position));
				combineField = combineField.substring(position + 1);
			}

			if (asName == null)
				asName = combineField;

			RecordFieldFormat fldFmt = null;

			if (recordSetNo == 1)
				fldFmt = recordSet1.getFormat().getField(combineField);
			else if (recordSetNo == 2)
				fldFmt = recordSet2.getFormat().getField(combineField);
			else {
				// Without a usable prefix, set 1 is searched first. If neither set has the field,
				// fldFmt stays null and the spec is rejected below.
				fldFmt = recordSet1.getFormat().getField(combineField);

				if (fldFmt != null)
					recordSetNo = 1;
				else {
					fldFmt = recordSet2.getFormat().getField(combineField);
					recordSetNo = 2;
				}
			}

			if (fldFmt == null) {
				throw new IllegalArgumentException("Unknown field: "
						+ fieldSpec);
			} else {
				fldFmt = (RecordFieldFormat) fldFmt.clone();

				fldFmt.setName(asName);

				combinedFieldFmt.appendField(fldFmt);

				// Every result field goes into both maps, with null on the side that does not
				// supply it, so each copyFrom call below covers all result fields.
				if (recordSetNo == 1) {
					fromFields1.put(asName, combineField);
					fromFields2.put(asName, null);
				} else {
					fromFields1.put(asName, null);
					fromFields2.put(asName, combineField);
				}
			}
		}

		resultRecordSet.clear(combinedFieldFmt);

		boolean oldTrace = resultRecordSet.getTrace();

		resultRecordSet.setTrace(false);

		try {
			// First pass: set 2 is indexed on its keys and each record of set 1 is looked up. A
			// match produces one result row per matching record of set 2, and a miss produces a
			// row from set 1 alone, but only for left and full joins.
			if (joinType == INNER_JOIN || joinType == LEFT_OUTER_JOIN
					|| joinType == FULL_OUTER_JOIN) {
				Index index = new Index(keyFields2);
				Record[] found;

				index.build(recordSet2);

				Object[] values = new Object[keyFields1.length];

				for (int i = 0; i < recordSet1.recordCount(); i++) {
					Record rec1 = recordSet1.getRecord(i);

					for (int j = 0; j < keyFields1.length; j++)
						values[j] = rec1.getField(keyFields1[j]).getAsObject();

					// A single key is looked up as the bare value and several keys as the whole
					// array.
					found = index.list(values.length == 1 ? values[0] : values);

					if (found != null) {
						for (int j = 0; j < found.length; j++) {
							Record rec = resultRecordSet.append();

							rec.copyFrom(rec1, fromFields1);
							rec.copyFrom(found[j], fromFields2);
							rec.post();
						}
					} else if (joinType == LEFT_OUTER_JOIN
							|| joinType == FULL_OUTER_JOIN) {
						Record rec = resultRecordSet.append();

						rec.copyFrom(rec1, fromFields1);
						rec.post();
					}

					if (i % 100 == 0)
						if (Thread.interrupted())
							throw new InterruptedException();
				}
			}

			// Second pass: set 1 is indexed and each record of set 2 is looked up. Unmatched set 2
			// records are added for right and full joins. Matched pairs are added only for a right
			// join, because the first pass already wrote them for a full join.
			if (joinType == RIGHT_OUTER_JOIN || joinType == FULL_OUTER_JOIN) {
				Index index = new Index(keyFields1);
				Record[] found;

				index.build(recordSet1);

				Object[] values = new Object[keyFields2.length];

				for (int i = 0; i < recordSet2.recordCount(); i++) {
					Record rec2 = recordSet2.getRecord(i);

					for (int j = 0; j < keyFields2.length; j++)
						values[j] = rec2.getField(keyFields2[j]).getAsObject();

					found = index.list(values.length == 1 ? values[0] : values);

					if (found == null) {
						Record rec = resultRecordSet.append();

						rec.copyFrom(rec2, fromFields2);
						rec.post();
					} else {
						if (joinType == RIGHT_OUTER_JOIN) {
							for (int j = 0; j < found.length; j++) {
								Record rec = resultRecordSet.append();

								rec.copyFrom(rec2, fromFields2);
								rec.copyFrom(found[j], fromFields1);
								rec.post();
							}
						}
					}

					if (i % 100 == 0)
						if (Thread.interrupted())
							throw new InterruptedException();
				}
			}
		} finally {
			resultRecordSet.setTrace(oldTrace);
		}

		return resultRecordSet;
	}

	/**
	 * Fills the lookup fields of one record: for each i, the value of byFields[i] is searched in
	 * the lookupKeys[i] field of lookupRSs[i]. On a hit, the lookupValues[i] value of the found
	 * record goes into lookupFields[i]; on a miss, that field is cleared. The arrays are parallel,
	 * and byFields sets their length.
	 */
	public static void completeLookups(Record targetRec,
			String[] byFields, String[] lookupFields, RecordSet[] lookupRSs,
			String[] lookupKeys, String[] lookupValues) {
		boolean editStarted = false;

		// edit() and the final post() run only when the record is not editing on entry; a record
		// that was editing stays so.
		if (!targetRec.isEditing()) {
			editStarted = true;
			targetRec.edit();
		}

		for (int i = 0; i < byFields.length; i++) {
			int ix = lookupRSs[i].locate(0,
					lookupKeys[i], targetRec.getField(byFields[i])
							.getAsObject(), 0);

			if (ix < 0)
				targetRec.getField(lookupFields[i]).clear();
			else
				targetRec.getField(lookupFields[i]).setAsObject(
						lookupRSs[i].getRecord(ix).getField(lookupValues[i])
								.getAsObject());
		}

		if (editStarted)
			targetRec.post();
	}

	/**
	 * Applies the lookups to records from through to, both inclusive.
	 */
	public static void completeLookups(RecordSet targetRecSet,
			String[] byFields, String[] lookupFields, RecordSet[] lookupRSs,
			String[] lookupKeys, String[] lookupValues, int from, int to) {
		for (int j = from; j <= to; j++)
			completeLookups(targetRecSet.getRecord(j), byFields, lookupFields,
					lookupRSs, lookupKeys, lookupValues);
	}

	/**
	 * Covers every record; an empty set gives to = -1, so nothing runs.
	 */
	public static void completeLookups(RecordSet targetRecSet,
			String[] byFields, String[] lookupFields, RecordSet[] lookupRSs,
			String[] lookupKeys, String[] lookupValues) {
		completeLookups(targetRecSet, byFields, lookupFields, lookupRSs,
				lookupKeys, lookupValues, 0, targetRecSet.recordCount() - 1);
	}
}
