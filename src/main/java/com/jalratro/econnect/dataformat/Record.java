package com.jalratro.econnect.dataformat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

//  Class: Record
//  Description: Data record of table format.

public class Record implements DataTraceable, Serializable
{
	private static final long serialVersionUID = -141401052441909587L;

	/**
	 * Shared with every record of the same format; fields[i] always belongs to field i of this
	 * format.
	 */
	private RecordFormat format; // Record format

	private RecordField[] fields; // Field data

	Object owner; // Owner set

	/**
	 * 0 means no pending update; afterUpdate sets 2 while tracking is on, and applyUpdates or
	 * cancelUpdates set it back to 0.
	 */
	byte state = 0; // Update state

	boolean editing = false; // Whether in edit mode

	boolean dirty = false; // Whether changed since the last applyUpdates

	/**
	 * Fields are created in format order, which getField(String) relies on when it indexes by the
	 * field format's position.
	 */
	public Record(RecordFormat rf) {
		format = rf;
		fields = new RecordField[rf.getFields().size()];

		for (int i = 0; i < fieldCount(); ++i) {
			RecordField f = new RecordField(rf.getFields()
					.get(i)); // Field value
			f.owner = this;
			this.fields[i] = f;
		}
	}

	// <information interface>
	public RecordFormat getFormat() // Return data format
	{
		return format;
	}

	public ArrayList<RecordField> getFields() // Return fields in an array
												// list
	{
		ArrayList<RecordField> als = new ArrayList<RecordField>();

		for (int i = 0; i < fields.length; ++i)
			als.add(fields[i]);

		return als;
	}

	public RecordField getField(int iPosition) // Return field object for
												// directly access
	{
		return fields[iPosition];
	}

	public RecordField getField(String sFieldName) // Return field object for
													// directly access
	{
		RecordFieldFormat rff = format.getField(sFieldName);

		// Returns null for a name the format does not have.
		return (rff == null ? null : fields[rff.getIndex()]);
	}

	public int fieldCount() // Return total number of fields
	{
		return format.fieldCount();
	}

	public byte[][] getBytes() // Return data in binaries
	{
		byte[][] byaByte = new byte[fieldCount()][];

		for (int i = 0; i < fieldCount(); ++i) {
			byaByte[i] = fields[i].getBytes();
		}

		return byaByte;
	}

	/**
	 * byaValue needs at least fieldCount entries; a null entry clears that field.
	 */
	public void setBytes(byte[][] byaValue) // Set data with binary data
			throws DataException {
		for (int i = 0; i < fieldCount(); ++i) {
			fields[i].setBytes(byaValue[i]);
		}
	}

	public void copyFrom(Record r, HashMap<String, String> hmMap) // Copy given
																	// record's
																	// value to
																	// this
																	// record by
																	// name,
																	// according
																	// to hmMap
																	// which is a
																	// map
																	// table,
																	// map from
																	// this to
																	// r field
																	// names
	{
		for (int i = 0; i < this.getFormat().fieldCount(); ++i) {
			String sFieldName = this.getFormat()
					.getFields().get(i).getName();
			String sMappedFieldName = sFieldName;

			if (hmMap != null && hmMap.containsKey(sFieldName))
				sMappedFieldName = hmMap.get(sFieldName);

			// Fields with no counterpart in r are skipped; equal bytes are not copied, so no edit
			// or change notice is raised for them.
			if (r.getFormat().getField(sMappedFieldName) != null) {
				RecordField rf = this.getField(sFieldName);
				RecordField rfs = r.getField(sMappedFieldName);

				if (!rf.isSameAs(rfs)) // Optimizing...
					rf.copyFrom(rfs);
			}
		}
	}

	public void copyTo(Record r, HashMap<String, String> hmMap) // Copy this
																// record's
																// value to
																// given record
																// by name,
																// according to
																// hmMap which
																// is a map
																// table, map
																// from this to r
																// field names
	{
		for (int i = 0; i < this.getFormat().fieldCount(); ++i) {
			String sFieldName = this.getFormat()
					.getFields().get(i).getName();
			String sMappedFieldName = sFieldName;

			if (hmMap != null && hmMap.containsKey(sFieldName))
				sMappedFieldName = hmMap.get(sFieldName);

			// Fields with no counterpart in r are skipped, and equal bytes are left alone to avoid
			// a needless edit on r.
			if (r.getFormat().getField(sMappedFieldName) != null) {
				RecordField rf = this.getField(sFieldName);
				RecordField rfd = r.getField(sMappedFieldName);

				if (!rfd.isSameAs(rf)) // Optimizing...
					rfd.copyFrom(rf);
			}
		}
	}

	// <information interface>

	// <record operation interface>
	public boolean getTrace() // Whether recording updates
	{
		if (owner != null && owner instanceof DataTraceable
				&& ((DataTraceable) owner).getTrace())
			return true;

		return false;
	}

	public boolean isEditing() // Whether in edit mode.
	{
		return editing;
	}

	public void edit() // Start edit mode.
	{
		if (editing)
			return;

		// Without tracking, edit mode is never entered, so post and cancel then have nothing to
		// do.
		if (!getTrace())
			return; // If no trace, no edit

		editing = true;
	}

	public void post() // Accept edit and quit edit mode.
	{
		if (!editing)
			return;

		// The owner's callbacks wrap the field posts, so it sees the record both before and after
		// the change.
		if (owner instanceof DataTraceable)
			((DataTraceable) owner).beforeUpdate(this);

		for (int i = 0; i < fieldCount(); ++i) {
			fields[i].post();
		}

		editing = false;

		if (owner instanceof DataTraceable)
			((DataTraceable) owner).afterUpdate(this);
	}

	public void cancel() // Undo edit and quit edit mode.
	{
		if (!editing)
			return;

		for (int i = 0; i < fieldCount(); ++i) {
			fields[i].cancel();
		}

		editing = false;
	}

	public void applyUpdates() // Apply update if in edit switch quit edit mode
								// and commit update.
	{
		// A pending edit is posted first, so its changes are committed together with the earlier
		// ones.
		if (editing)
			post();

		if (state == 0)
			return;

		for (int i = 0; i < fieldCount(); ++i) {
			fields[i].applyUpdate();
		}

		state = 0;
	}

	public void cancelUpdates() // Undo update and switch edit mode off.
	{
		if (editing)
			cancel();

		if (state == 0)
			return;

		for (int i = 0; i < fieldCount(); ++i) {
			fields[i].cancelUpdate();
		}

		state = 0;
	}

	public void beforeUpdate(Object o) // Called before update (edit).
	{
		edit();
	}

	public void afterUpdate(Object o) // Called after update (edit).
	{
		// Only a record with no pending state is marked; a state that is already non-zero is kept.
		if (state == 0 && getTrace())
			state = 2; // Mark as modified
	}

	// record operation interface

	// <variant interface>
	public Object getOwner() {
		return owner;
	}

	public byte getState() {
		return state;
	}

	// <variant interface>

	public void save(OutputStream os, boolean bIncludeState) // Save into output
																// stream.
																// bIncludeState
																// determine
																// whether
																// state is
																// saved or not
			throws IOException {
		for (int i = 0; i < fieldCount(); ++i) {
			fields[i].save(os, bIncludeState);
		}
	}

	/**
	 * Must be read with the same bIncludeState that save used, or the field boundaries shift.
	 */
	public void load(InputStream is, boolean bIncludeState) // Load from stream
															// corresponding to
															// save
			throws IOException, DataException {
		for (int i = 0, iCount = fieldCount(); i < iCount; ++i) {
			fields[i].load(is, bIncludeState);
		}
	}

	@Override
	public Object clone() // Clone the this object and Return the new created
							// clone
	{
		// The clone has no owner, so it does not trace updates until it is placed in a set.
		Record r = new Record(this.format);

		r.state = this.state;
		r.editing = this.editing;

		for (int i = 0, iCount = this.fieldCount(); i < iCount; ++i) {
			RecordField f = (RecordField) this.fields[i].clone();
			f.owner = r;
			r.fields[i] = f;
		}

		return r;
	}

	public boolean isSameAs(Record r) // Compare with other
	{
		// Formats are compared by identity, so two equal but separate formats never match.
		if (r.getFormat() != this.getFormat())
			return false;

		boolean bResult = true;

		for (int i = 0; i < this.getFields().size(); ++i) {
			if (!(this.getFields().get(i).isSameAs(r
					.getFields().get(i)))) {
				bResult = false;
				break;
			}
		}

		return bResult;
	}
}
