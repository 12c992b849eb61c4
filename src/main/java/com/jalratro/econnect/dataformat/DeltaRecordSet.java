package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.util.ExByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;

//  Class: DeltaRecordSet
//  Description: Record set that supports update (insert, delete and modify)
//               and keeps update states, record IDs and old data of the
//               records. It can be marshalled to and unmarshalled from a
//               byte array.

public class DeltaRecordSet implements Serializable
{
	private static final long serialVersionUID = -8570114039969968684L;

	public final static int MAX_RECORD_COUNT = Integer.MAX_VALUE;

	/**
	 * Kept in step with recordIds and the rows of newRecordSet: the entry at each index belongs to
	 * the row at that position.
	 */
	ArrayList<Integer> states = new ArrayList<Integer>(); // Record states

	ArrayList<Integer> recordIds = new ArrayList<Integer>(); // Record IDs

	RecordSet newRecordSet = new TransientRecordSet(); // New record set

	/**
	 * Holds old data only for rows that have it. Each record's ID is the row's position, not its
	 * record ID, so these IDs must be renumbered whenever rows move.
	 */
	RecordSet oldRecordSet = new TransientRecordSet(); // Old record set

	public DeltaRecordSet() // Constructor without assigned record format
	{
		this(null);
	}

	public DeltaRecordSet(RecordFormat rf) // Construct with given record format
	{
		super();

		newRecordSet.clear(rf);
		oldRecordSet.clear(rf);
	}

	// <information interface>
	public RecordFormat getFormat() // Return the record format
	{
		return newRecordSet.getFormat();
	}

	public int recordCount() // Return number of records
	{
		return newRecordSet.recordCount();
	}

	// <information interface>

	// <operation interface>

	public void append(int iId, // Record ID
			int iState, // Update state
			Record nr, // New data
			Record or) // Old data
			throws DataException
	{
		// Unlike insert, append does not take the format from the record.
		if (getFormat() == null)
			throw new RuntimeException(
					"Record format hasn't been assigned yet.");

		insert(iId, iState, nr, or, recordCount());
	}

	public void insert(int iId, // Record ID
			int iState, // Update State
			Record nr, // new data
			Record or, // old data
			int iPosition) // Record position
			throws DataException, ArrayIndexOutOfBoundsException
	{
		// With no format yet, the first new record sets it for both sets. This runs before the
		// null check, so a null record leaves the format unset.
		if (getFormat() == null && nr != null) {
			newRecordSet.clear(nr.getFormat());
			oldRecordSet.clear(nr.getFormat());
		}

		if (nr == null)
			throw new DataException("New record must be supplied.");

		if (iState == 2 && or == null) // Modified record needs old data
			throw new DataException("Old record must be supplied.");

		// Formats are compared by reference: records must use this set's own RecordFormat
		// instance, and an equal copy is rejected.
		if (nr.getFormat() != getFormat()
				|| (or != null && or.getFormat() != getFormat()))
			throw new DataException(
					"Format of the new record isn't the same as current record set.");

		recordIds.add(iPosition, Integer.valueOf(iId));
		states.add(iPosition, Integer.valueOf(iState));

		nr.applyUpdates(); // Reset change state of the new record

		boolean bOldTrace = this.newRecordSet.getTrace();
		try {
			// Tracing is off while rows are rearranged, so these moves are not tracked as changes.
			// The finally block restores it even when insert throws.
			this.newRecordSet.setTrace(false);
			this.newRecordSet.insert(nr, iPosition, iId);
		} finally {
			this.newRecordSet.setTrace(bOldTrace);
		}

		// The old data of the rows after the new one moves, whether or not the new row has old data.
		if (or != null || iPosition < recordIds.size() - 1) {
			bOldTrace = this.oldRecordSet.getTrace();
			try {
				this.oldRecordSet.setTrace(false);

				// Next Id should be shifted
				if (iPosition < recordIds.size() - 1) {
					for (int i = 0; i < this.oldRecordSet.recordCount(); ++i) {
						int iRecordId = this.oldRecordSet.getRecordId(i);
						Record r = this.oldRecordSet.getRecord(i);

						// Old records at or after the new position are renumbered first, so the
						// new old record, added below with ID iPosition, is not shifted. For
						// example, with old IDs 1 and 3 and an insert at 2, they become 1 and 4,
						// and the new one takes 2. Deleting and inserting at the same index keeps
						// the loop's order.
						if (iRecordId >= iPosition) {
							this.oldRecordSet.delete(i);
							this.oldRecordSet.insert(r, i, ++iRecordId);
						}
					}
				}

				if (or != null) {
					or.applyUpdates ( ) ;// Reset change state
					// Added at the end, because the old set is looked up by ID, not by index.
					this.oldRecordSet.insert(or, this.oldRecordSet.recordCount(),
							iPosition);
				}
			} finally {
				this.oldRecordSet.setTrace(bOldTrace);
			}
		}
	}

	/**
	 * Removes the row from all four structures, and old records after it take IDs one lower. For
	 * example, with old IDs 1, 2 and 4 and a delete at 2, ID 2 is removed and 4 becomes 3.
	 */
	public void delete(int iPosition) // Delete by position
			throws ArrayIndexOutOfBoundsException
	{
		recordIds.remove(iPosition);
		states.remove(iPosition);

		boolean bOldTrace = this.newRecordSet.getTrace();
		try {
			this.newRecordSet.setTrace(false);
			this.newRecordSet.delete(iPosition);
		} finally {
			this.newRecordSet.setTrace(bOldTrace);
		}

		bOldTrace = this.oldRecordSet.getTrace();
		try {
			this.oldRecordSet.setTrace(false);
			// Only a row with old data has a record in the old set.
			if (this.oldRecordSet.findRecordById(iPosition) != null)
				this.oldRecordSet.deleteById(iPosition);

			// Next Id should be shifted
			if (iPosition < recordIds.size()) {
				for (int i = 0; i < this.oldRecordSet.recordCount(); ++i) {
					int iRecordId = this.oldRecordSet.getRecordId(i);
					Record r = this.oldRecordSet.getRecord(i);

					if (this.oldRecordSet.getRecordId(i) > iPosition) {
						this.oldRecordSet.delete(i);
						this.oldRecordSet.insert(r, i, --iRecordId);
					}
				}
			}
		} finally {
			this.oldRecordSet.setTrace(bOldTrace);
		}
	}

	public void clear() // Clear records
	{
		recordIds.clear();
		states.clear();

		newRecordSet.clear();
		oldRecordSet.clear();
	}

	public void clear(RecordFormat rf) // Clear records with record format
										// assignment
	{
		clear();

		newRecordSet.clear(rf);
		oldRecordSet.clear(rf);
	}

	public int getId(int iPosition) // Get record ID by position
			throws ArrayIndexOutOfBoundsException
	{
		return recordIds.get(iPosition).intValue();
	}

	public RecordSet getNewRecordSet() {
		return newRecordSet;
	}

	public RecordSet getOldRecordSet() {
		return oldRecordSet;
	}

	public int getState(int iPosition) // Return record state
			throws ArrayIndexOutOfBoundsException
	{
		return states.get(iPosition).intValue();
	}

	public void setState(int iPosition, int iState) // Set record state
			throws ArrayIndexOutOfBoundsException
	{
		int iOldState = states.get(iPosition).intValue();

		if (iState == iOldState)
			return;

		boolean bAllowed = false;

		// Transitions not listed, and any unknown old state, are ignored without an error. No
		// state may change to 2, so a row only gets it from insert, which requires old data.
		switch (iOldState) // State transition matrix
		{
		case 0:
			if (iState == 1 || iState == 3)
				bAllowed = true;

			break;
		case 1:
			if (iState == 0 || iState == 3)
				bAllowed = true;

			break;
		case 2:
			if (iState == 0 || iState == 1 || iState == 3)
				bAllowed = true;

			break;
		case 3:
			if (iState == 0 || iState == 1)
				bAllowed = true;

			break;
		default:
			break;
		}

		if (bAllowed) {
			if (iOldState == 2) // When switch from the modified state, old
								// record should be deleted.
			{
				// Read before deleteById, so the old data can be put back as the row's new data.
				Record r = this.oldRecordSet.getRecordById(iPosition);

				if (iState != 2)
					this.oldRecordSet.deleteById(iPosition);

				if (iState == 3) // Restore old record data into current new
									// record set
				{
					boolean bOldTrace = this.newRecordSet.getTrace();
					try {
						this.newRecordSet.setTrace(false);
						this.newRecordSet.delete(iPosition);
						this.newRecordSet.insert(r, iPosition);
					} finally {
						this.newRecordSet.setTrace(bOldTrace);
					}
				}
			}

			states.set(iPosition, iState);
		}
	}

	public Record getNewRecord(int iPosition) // Return new data
			throws ArrayIndexOutOfBoundsException {
		return newRecordSet.getRecord(iPosition);
	}

	public Record getOldRecord(int iPosition) // Return old data
			throws ArrayIndexOutOfBoundsException {
		return oldRecordSet.getRecordById(iPosition);
	}

	/**
	 * Trace is read from and set on the new set only; the old set keeps its own setting.
	 */
	public boolean getTrace() {
		return this.newRecordSet.getTrace();
	}

	public void setTrace(boolean bTrace) {
		this.newRecordSet.setTrace(bTrace);
	}

	// <operation interface>

	// <support interface for Accessory client>

	public byte[] marshal() // Marshal to buffer for transmit out
	{
		// The layout is six sections, each "<n>" followed by n bytes: name:label, format, new
		// records, old records, IDs and states. With no format nothing is written, and the empty
		// array unmarshals to an empty set with no format.
		try {
			ExByteArrayOutputStream oos = new ExByteArrayOutputStream();
			RecordFormat rf = this.newRecordSet.getFormat();

			if (rf != null) {
				// Record format name and label in String format
				byte[] byNameLabel = (((rf.getName() == null) ? "" : rf
						.getName())
						+ ":" + ((rf.getLabel() == null) ? "" : rf.getLabel()))
						.getBytes();

				// The length counts bytes, not characters.
				oos.write(("<" + byNameLabel.length + ">").getBytes());
				oos.write(byNameLabel);

				// RecordFormat object
				ExByteArrayOutputStream baos = new ExByteArrayOutputStream();
				MetaRecordSet mrs = new MetaRecordSet(rf);
				mrs.save(baos, true);
				baos.flush();
				oos.write(("<" + baos.size() + ">").getBytes());
				oos.write(baos.getBuffer(), 0, baos.size());
				baos.close();
				baos = null;

				// New records
				baos = new ExByteArrayOutputStream();
				this.newRecordSet.save(baos, true);
				baos.flush();
				oos.write(("<" + baos.size() + ">").getBytes());
				oos.write(baos.getBuffer(), 0, baos.size());
				baos.close();
				baos = null;

				// Old records
				baos = new ExByteArrayOutputStream();
				this.oldRecordSet.save(baos, true);
				baos.flush();
				oos.write(("<" + baos.size() + ">").getBytes());
				oos.write(baos.getBuffer(), 0, baos.size());
				baos.close();
				baos = null;

				// Record IDs
				baos = new ExByteArrayOutputStream();

				// IDs are joined by '|': IDs 5, 7 and 9 give "<5>5|7|9", and no rows give "<0>".
				for (int i = 0; i < this.recordIds.size(); ++i) {
					if (i > 0)
						baos.write(new byte[] { '|' });

					baos.write(recordIds.get(i).toString().getBytes());
				}

				baos.flush();
				oos.write(("<" + baos.size() + ">").getBytes());
				oos.write(baos.getBuffer(), 0, baos.size());
				baos.close();
				baos = null;

				// States
				baos = new ExByteArrayOutputStream();

				for (int i = 0; i < this.states.size(); ++i) {
					if (i > 0)
						baos.write(new byte[] { '|' });

					baos.write(states.get(i).toString().getBytes());
				}

				baos.flush();
				oos.write(("<" + baos.size() + ">").getBytes());
				oos.write(baos.getBuffer(), 0, baos.size());
				baos.close();
				baos = null;
			}

			oos.flush();

			byte[] buf = oos.getData();

			oos.close();
			oos = null;

			return buf;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void unmarshal(byte[] byBytes) // Unmarshal to record set
			throws FormatException {
		try {
			// Cleared first, so an empty array leaves no rows and no format.
			clear(null);

			if (byBytes.length == 0)
				return;

			ByteArrayInputStream bais = null;
			String sFormatName = null;
			String sFormatLabel = null;
			int iCursor = 0;

			for (int iSection = 0; iSection < 6; ++iSection) // Including
																// name and
																// label,
																// format,
																// new, old,
																// id, and
																// state
			{
				// assertion
				if (byBytes[iCursor] != '<')
					throw new Exception();

				// Find length of current section data
				int iEnd = iCursor + 1;

				// A missing '>' or a cut-off array ends in an exception, which the catch below
				// turns into a FormatException.
				while (iEnd < byBytes.length && byBytes[iEnd] != '>')
					++iEnd;

				if (iEnd >= byBytes.length)
					throw new Exception();

				int iLength = Integer.parseInt(new String(byBytes,
						iCursor + 1, iEnd - iCursor - 1));

				iCursor = iEnd + 1; // Points to section data

				if (iSection == 0) // Read out format name and label
				{
					// Split at the first colon only, so the label may hold colons but the name may
					// not. An empty label comes back as null.
					String[] saTemp = (new String(byBytes, iCursor, iLength))
							.split(":", 2);

					sFormatName = saTemp[0];

					if (saTemp.length > 1 && saTemp[1].length() > 0)
						sFormatLabel = saTemp[1];

					saTemp = null;
				} else if (iSection == 1) // Construct record format from bytes
											// directly
				{
					// The format must be set before the records are loaded, since clear empties
					// both record sets.
					MetaRecordSet mrs = new MetaRecordSet();

					bais = new ByteArrayInputStream(byBytes, iCursor, iLength);
					mrs.load(bais, true);
					bais.close();
					clear(mrs.toRecordFormat(sFormatName, sFormatLabel)); // Set
																			// record
																			// format
				} else if (iSection == 2) // Load new records
				{
					bais = new ByteArrayInputStream(byBytes, iCursor, iLength);
					this.newRecordSet.load(bais, true);
					bais.close();
					bais = null;
				} else if (iSection == 3) // Load old records
				{
					bais = new ByteArrayInputStream(byBytes, iCursor, iLength);
					this.oldRecordSet.load(bais, true);
					bais.close();
					bais = null;
				} else if (iSection == 4) // Obtain record IDs
				{
					// Zero length means no rows. Splitting "" would give one empty part, which
					// parseInt rejects.
					if (iLength > 0) {
						String[] saTemp = (new String(byBytes, iCursor,
								iLength)).split("\\|");

						for (String s : saTemp)
							recordIds.add(Integer.valueOf(Integer.parseInt(s)));

						saTemp = null;
					}
				} else // States
				{
					if (iLength > 0) {
						String[] saTemp = (new String(byBytes, iCursor,
								iLength)).split("\\|");

						for (String s : saTemp)
							states.add(Integer.valueOf(Integer.parseInt(s)));

						saTemp = null;
					}
				}

				iCursor += iLength; // Next section
			}
		} catch (Exception e) {
			// The bare Exceptions thrown above carry no message, so the fixed text stands in.
			String sMsg = e.getMessage();

			if (sMsg == null || sMsg.length() == 0)
				sMsg = "Invalid DeltaRecordSet data format.";

			throw new FormatException(sMsg);
		}
	}
	// <support interface for Accessory client>
}
