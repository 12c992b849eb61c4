/*
 * Holds one typed value of a record as a byte array: numbers as plain decimal text, dates and
 * times as yyyyMMdd/HHmmss digits, strings as platform-charset bytes and objects in Java
 * serialization form. Typed getters and setters check the type of the RecordFieldFormat first.
 * Each setter calls edit(), writes data and calls notifyChanged(), and calls cancel() when a step
 * fails. When the owner is a DataTraceable with tracing on, edit() keeps snapshots (previousData
 * for the open edit, oldData for the value before the first change), so reads can target the
 * current, old or previous state. post, cancel, applyUpdate and cancelUpdate commit or roll back
 * those states. Without tracing no snapshots are kept and each change refreshes the indexes of the
 * owning RecordSet instead; save and load stream the value as a length, '#', then the bytes.
 */
package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.util.ExByteArrayOutputStream;
import com.jalratro.econnect.util.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordField implements Serializable {

	private static final long serialVersionUID = 7825710334178445590L;
	/**
	 * Selectors passed to the private read methods and to compareState: CURRENT reads data, OLD
	 * reads oldData and PREVIOUS reads previousData; the conditional chains treat any other number
	 * as PREVIOUS.
	 */
	public final static int DATA_STATE_CURRENT = 1;
	public final static int DATA_STATE_OLD = 2;
	public final static int DATA_STATE_PREVIOUS = 3;
	/**
	 * Never assigned in this class, so it stays null unless code in the package sets it; a null
	 * owner means no tracing and no index refresh.
	 */
	Object owner;
	private RecordFieldFormat fieldFormat;
	/**
	 * Current value; null means the field holds no value, and numbers and text are kept as the
	 * bytes of their characters.
	 */
	byte[] data;
	/**
	 * Copy of data taken when the open edit began; cancel() restores it and post() drops it.
	 */
	private byte[] previousData = null;
	/**
	 * Copy of data taken at the first tracked edit after the last applyUpdate, cancelUpdate or
	 * load, i.e. the value before any tracked change; cancelUpdate() restores it after a post.
	 */
	private byte[] oldData = null;
	/**
	 * True between a tracked edit() and the post() or cancel() that ends it; it is never set while
	 * tracing is off.
	 */
	private boolean editing = false;
	/**
	 * Set only by notifyChanged() with tracing on; while true, later edits keep the existing
	 * oldData.
	 */
	private boolean modified = false;
	/**
	 * Set by post(); it makes cancel() keep oldData and modified, and lets cancelUpdate() restore
	 * oldData.
	 */
	private boolean posted = false;

	public RecordField(RecordFieldFormat fieldFormat) {
		this.fieldFormat = fieldFormat;
		this.data = null;
	}

	/**
	 * The owner is still null here, so setBytes() runs untraced: no snapshots are taken and the
	 * value starts out unmodified.
	 */
	public RecordField(RecordFieldFormat fieldFormat, byte[] bytes)
			throws DataException {
		this(fieldFormat);
		setBytes(bytes);
	}

	public Object getOwner() {
		return owner;
	}

	public RecordFieldFormat getFormat() {
		return fieldFormat;
	}

	/**
	 * Fixed formats report the declared length even when the value is null or stored shorter;
	 * variable formats report the stored byte count, and 0 when the value is null.
	 */
	public int getLength() {
		if (fieldFormat.isFixed()) {
			return fieldFormat.getLength();
		} else {
			if (data == null) {
				return 0;
			} else {
				return data.length;
			}
		}
	}

	/**
	 * Uses the same edit/notify steps as the setters, so a traced owner sees clearing as a change.
	 * DataException is thrown here without a throws clause, so it is unchecked.
	 */
	public void clear() {
		edit();
		try {
			data = null;
			notifyChanged();
		} catch (Throwable t) {
			cancel();
			throw new DataException(t.getMessage());
		}
	}

	public boolean isNull() {
		if (data == null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isOldNull() {
		if (oldData == null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPreviousNull() {
		if (previousData == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Renders the value by type: null gives an empty string, and dates and times use the
	 * default-locale styles of SimpleDateFormat. Binary bytes are decoded as platform-default
	 * text, serialized objects show only a placeholder, and unknown types give "".
	 */
	@Override
	public String toString() {
		if (isNull()) {
			return "";
		} else {
			switch (fieldFormat.getType()) {
			default:
				return "";

			case RecordFieldFormat.TYPE_NUMBER:
				return getNumber().toString();

			case RecordFieldFormat.TYPE_DATE:
				return SimpleDateFormat.getDateInstance().format(getDate());

			case RecordFieldFormat.TYPE_TIME:
				return SimpleDateFormat.getTimeInstance().format(getTime());

			case RecordFieldFormat.TYPE_TIMESTAMP:
				return SimpleDateFormat.getDateTimeInstance().format(
						getTimestamp());

			case RecordFieldFormat.TYPE_CHAR:
			case RecordFieldFormat.TYPE_VARCHAR:
			case RecordFieldFormat.TYPE_CLOB:
				return getString();

			case RecordFieldFormat.TYPE_BINARY:
			case RecordFieldFormat.TYPE_VARBINARY:
			case RecordFieldFormat.TYPE_BLOB:
				return new String(data);

			case RecordFieldFormat.TYPE_OBJECT:
				return "<OBJECT>";
			}
		}
	}

	/**
	 * Shared by the three number getters. The type check comes first, so a null value in a
	 * non-number field still throws. A null in the chosen state reads as zero; otherwise the
	 * stored plain text, e.g. "-12.50", is parsed with its scale kept. Text that is not a decimal
	 * makes BigDecimal throw NumberFormatException.
	 */
	private BigDecimal readDecimal(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_NUMBER) {
			throw new DataException(MessageFormat.format(
					"Can not get decimal value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return new BigDecimal(0);
			} else {
				return new BigDecimal(new String(
						dataState == DATA_STATE_CURRENT ? data
								: dataState == DATA_STATE_OLD ? oldData
										: previousData));
			}
		}
	}

	public BigDecimal getNumber() throws DataException {
		return readDecimal(DATA_STATE_CURRENT);
	}

	public BigDecimal getOldNumber() throws DataException {
		return readDecimal(DATA_STATE_OLD);
	}

	public BigDecimal getPreviousNumber() throws DataException {
		return readDecimal(DATA_STATE_PREVIOUS);
	}

	/**
	 * Parses the stored text directly with Double.parseDouble rather than through BigDecimal, so
	 * "0.10" yields the nearest double; a null state reads as 0.
	 */
	private double readDouble(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_NUMBER) {
			throw new DataException(MessageFormat.format(
					"Can not get double value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return 0;
			} else {
				return Double
						.parseDouble(new String(
								dataState == DATA_STATE_CURRENT ? data
										: dataState == DATA_STATE_OLD ? oldData
												: previousData));
			}
		}
	}

	public double getDouble() throws DataException {
		return readDouble(DATA_STATE_CURRENT);
	}

	public double getOldDouble() throws DataException {
		return readDouble(DATA_STATE_OLD);
	}

	public double getPreviousDouble() throws DataException {
		return readDouble(DATA_STATE_PREVIOUS);
	}

	/**
	 * Same as readDouble but parsed to the nearest float, so digits beyond float precision are
	 * lost, e.g. "123456789" reads as 123456792.
	 */
	private float readFloat(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_NUMBER) {
			throw new DataException(MessageFormat.format(
					"Can not get double value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return (float) 0;
			} else {
				return Float
						.parseFloat(new String(
								dataState == DATA_STATE_CURRENT ? data
										: dataState == DATA_STATE_OLD ? oldData
												: previousData));
			}
		}
	}

	public float getFloat() throws DataException {
		return readFloat(DATA_STATE_CURRENT);
	}

	public float getOldFloat() throws DataException {
		return readFloat(DATA_STATE_OLD);
	}

	public float getPreviousFloat() throws DataException {
		return readFloat(DATA_STATE_PREVIOUS);
	}

	/**
	 * Goes through BigDecimal so text with decimals still converts: intValue() drops the fraction,
	 * so "12.99" gives 12, and it keeps only the low 32 bits when the value is outside the int
	 * range.
	 */
	private int readInt(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_NUMBER) {
			throw new DataException(MessageFormat.format(
					"Can not get long value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return 0;
			} else {
				BigDecimal bigDecimal = new BigDecimal(new String(
						dataState == DATA_STATE_CURRENT ? data
								: dataState == DATA_STATE_OLD ? oldData
										: previousData));

				return bigDecimal.intValue();
			}
		}
	}

	public int getInt() throws DataException {
		return readInt(DATA_STATE_CURRENT);
	}

	public int getOldInt() throws DataException {
		return readInt(DATA_STATE_OLD);
	}

	public int getPreviousInt() throws DataException {
		return readInt(DATA_STATE_PREVIOUS);
	}

	/**
	 * Like readInt but narrowed to 16 bits, so "70000" reads as 4464 (70000 - 65536).
	 */
	private short readShort(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_NUMBER) {
			throw new DataException(MessageFormat.format(
					"Can not get long value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return 0;
			} else {
				BigDecimal bigDecimal = new BigDecimal(new String(
						dataState == DATA_STATE_CURRENT ? data
								: dataState == DATA_STATE_OLD ? oldData
										: previousData));

				return bigDecimal.shortValue();
			}
		}
	}

	public short getShort() throws DataException {
		return readShort(DATA_STATE_CURRENT);
	}

	public int getOldShort() throws DataException {
		return readShort(DATA_STATE_OLD);
	}

	public int getPreviousShort() throws DataException {
		return readShort(DATA_STATE_PREVIOUS);
	}

	/**
	 * Like readInt with 64 bits; the fraction is truncated toward zero, e.g. "-7.9" gives -7.
	 */
	private long readLong(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_NUMBER) {
			throw new DataException(MessageFormat.format(
					"Can not get long value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return 0;
			} else {
				BigDecimal bigDecimal = new BigDecimal(new String(
						dataState == DATA_STATE_CURRENT ? data
								: dataState == DATA_STATE_OLD ? oldData
										: previousData));

				return bigDecimal.longValue();
			}
		}
	}

	public long getLong() throws DataException {
		return readLong(DATA_STATE_CURRENT);
	}

	public long getOldLong() throws DataException {
		return readLong(DATA_STATE_OLD);
	}

	public long getPreviousLong() throws DataException {
		return readLong(DATA_STATE_PREVIOUS);
	}

	/**
	 * Accepts DATE and TIMESTAMP fields, both stored with the yyyyMMdd digits first. A null value
	 * and unparsable text both read as new Date(0), so callers cannot tell them apart from the
	 * epoch itself. SimpleDateFormat is lenient by default, so out-of-range digits roll over
	 * instead of failing.
	 */
	private Date readDate(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_DATE
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_TIMESTAMP) {
			throw new DataException(MessageFormat.format(
					"Can not get date value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return new Date(0);
			} else {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyyMMdd");
				try {
					// Cut off time
					String str = new String(
							dataState == DATA_STATE_CURRENT ? data
									: dataState == DATA_STATE_OLD ? oldData
											: previousData).substring(0, 8);
					return simpleDateFormat.parse(str);
				} catch (ParseException e) {
					return new Date(0);
				}
			}
		}
	}

	public Date getDate() throws DataException {
		return readDate(DATA_STATE_CURRENT);
	}

	public Date getOldDate() throws DataException {
		return readDate(DATA_STATE_OLD);
	}

	public Date getPreviousDate() throws DataException {
		return readDate(DATA_STATE_PREVIOUS);
	}

	/**
	 * TIME fields hold only HHmmss, while TIMESTAMP fields hold yyyyMMddHHmmss, so their time part
	 * starts at index 8. The parsed Date falls on the epoch day in the default time zone, because
	 * the pattern carries no date.
	 */
	private Date readTime(int dataState) throws DataException {
		if ((fieldFormat.getType() != RecordFieldFormat.TYPE_TIME)
				&& (fieldFormat.getType() != RecordFieldFormat.TYPE_TIMESTAMP)) {
			throw new DataException(MessageFormat.format(
					"Can not get time value from a [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return new Date(0);
			} else {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"HHmmss");
				try {
					// For a 14-character timestamp, substring(8) leaves the last six characters.
					String str = fieldFormat.getType() == RecordFieldFormat.TYPE_TIME ? new String(
							dataState == DATA_STATE_CURRENT ? data
									: dataState == DATA_STATE_OLD ? oldData
											: previousData)
							: new String(
									dataState == DATA_STATE_CURRENT ? data
											: dataState == DATA_STATE_OLD ? oldData
													: previousData)
									.substring(8);
					return simpleDateFormat.parse(str);
				} catch (ParseException e) {
					return new Date(0);
				}
			}
		}
	}

	public Date getTime() throws DataException {
		return readTime(DATA_STATE_CURRENT);
	}

	public Date getOldTime() throws DataException {
		return readTime(DATA_STATE_OLD);
	}

	public Date getPreviousTime() throws DataException {
		return readTime(DATA_STATE_PREVIOUS);
	}

	/**
	 * The widest reader: it accepts all three temporal types and picks the pattern that matches
	 * each stored layout. A DATE value therefore reads as midnight, and a TIME value as that time
	 * on the epoch day.
	 */
	private Date readTimestamp(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_DATE
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_TIME
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_TIMESTAMP) {
			throw new DataException(MessageFormat.format(
					"Can not get timestamp value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return new Date(0);
			} else {
				SimpleDateFormat simpleDateFormat;
				switch (fieldFormat.getType()) {
				case RecordFieldFormat.TYPE_DATE:
					simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
					break;
				case RecordFieldFormat.TYPE_TIME:
					simpleDateFormat = new SimpleDateFormat("HHmmss");
					break;
				default:
					simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				}
				try {
					return simpleDateFormat.parse(new String(
							dataState == DATA_STATE_CURRENT ? data
									: dataState == DATA_STATE_OLD ? oldData
											: previousData));
				} catch (ParseException e) {
					return new Date(0);
				}
			}
		}
	}

	public Date getTimestamp() throws DataException {
		return readTimestamp(DATA_STATE_CURRENT);
	}

	public Date getOldTimestamp() throws DataException {
		return readTimestamp(DATA_STATE_OLD);
	}

	public Date getPreviousTimestamp() throws DataException {
		return readTimestamp(DATA_STATE_PREVIOUS);
	}

	/**
	 * Decodes the stored bytes with the platform default charset. CHAR values padded by setString
	 * keep their zero bytes, which come back as trailing U+0000 characters; a null state reads as
	 * an empty string.
	 */
	private String readString(int dataState) {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_CHAR
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_VARCHAR
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_CLOB) {
			throw new DataException(MessageFormat.format(
					"Can not get string value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return "";
			} else {
				return new String(
						dataState == DATA_STATE_CURRENT ? data
								: dataState == DATA_STATE_OLD ? oldData
										: previousData);
			}
		}
	}

	public String getString() {
		return readString(DATA_STATE_CURRENT);
	}

	public String getOldString() {
		return readString(DATA_STATE_OLD);
	}

	public String getPreviousString() {
		return readString(DATA_STATE_PREVIOUS);
	}

	/**
	 * Returns a fresh copy, so callers cannot alter the stored bytes or the snapshots; a null
	 * state reads as an empty array.
	 */
	private byte[] readBinary(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_BINARY
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_VARBINARY
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_BLOB) {
			throw new DataException(MessageFormat.format(
					"Can not get binary value from [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return new byte[0];
			} else {
				byte[] result = new byte[(dataState == DATA_STATE_CURRENT ? data
						: dataState == DATA_STATE_OLD ? oldData : previousData).length];
				System.arraycopy(
						dataState == DATA_STATE_CURRENT ? data
								: dataState == DATA_STATE_OLD ? oldData
										: previousData,
						0,
						result,
						0,
						(dataState == DATA_STATE_CURRENT ? data : dataState == DATA_STATE_OLD ? oldData
								: previousData).length);
				return result;
			}
		}
	}

	public byte[] getBinary() throws DataException {
		return readBinary(DATA_STATE_CURRENT);
	}

	public byte[] getOldBinary() throws DataException {
		return readBinary(DATA_STATE_OLD);
	}

	public byte[] getPreviousBinary() throws DataException {
		return readBinary(DATA_STATE_PREVIOUS);
	}

	/**
	 * Rebuilds the value by Java deserialization of the stored bytes. A null state yields a new
	 * plain Object rather than null. Any failure, including a class that cannot be found, becomes
	 * a DataException that carries only the original message.
	 */
	private Object readObject(int dataState) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_OBJECT) {
			throw new DataException(
					MessageFormat
							.format("Can not get object value from [{0}] field [{1}].",
									fieldFormat.getTypeDescription(),
									getFormat().getName()));
		} else {
			if ((dataState == DATA_STATE_CURRENT && isNull())
					|| (dataState == DATA_STATE_OLD && isOldNull())
					|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
				return new Object();
			} else {
				try {
					ByteArrayInputStream bais;
					bais = new ByteArrayInputStream(
							dataState == DATA_STATE_CURRENT ? data
									: dataState == DATA_STATE_OLD ? oldData
											: previousData);
					ObjectInputStream ois = new ObjectInputStream(bais);
					Object object = null;
					try {
						object = ois.readObject();
					} finally {
						ois.close();
						bais.close();
						bais = null;
						ois = null;
					}
					return object;
				} catch (Throwable th) {
					throw new DataException(th.getMessage());
				}
			}
		}
	}

	public Object getObject() throws DataException {
		return readObject(DATA_STATE_CURRENT);
	}

	public Object getOldObject() throws DataException {
		return readObject(DATA_STATE_OLD);
	}

	public Object getPreviousObject() throws DataException {
		return readObject(DATA_STATE_PREVIOUS);
	}

	/**
	 * Tracing is on only when the owner is a DataTraceable that reports it; a null or any other
	 * owner means changes are not tracked.
	 */
	public boolean getTrace() {
		return owner != null && owner instanceof DataTraceable
				&& ((DataTraceable) owner).getTrace();
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Runs after each setter has written data. With tracing on, modified is set between the
	 * owner's beforeUpdate and afterUpdate callbacks, so the first callback sees the flag as it
	 * was and the second sees it true.
	 */
	private void notifyChanged() {
		if (getTrace()) {
			((DataTraceable) owner).beforeUpdate(this);
			modified = true;
			((DataTraceable) owner).afterUpdate(this);
		} else if (owner instanceof Record && ((Record) owner).getOwner() instanceof RecordSet) {
			// With tracking off no post reaches the set, so its indexes learn the new value here.
			RecordSet set = (RecordSet) ((Record) owner).getOwner();
			// Each named index is updated for the owning record; an exception from an index
			// propagates to the calling setter's catch block.
			for (String name : set.getIndexNames()) {
				set.getIndex(name).update((Record) owner);
			}
		}
	}

	/**
	 * The owning Record is told on every call, nested ones included. Snapshots are taken once per
	 * edit and only with tracing on, and oldData is captured only before the first tracked change.
	 * Example with decimals 0: value "5", setInt(6), post(), then setInt(7) leaves previousData
	 * "6" while oldData stays "5".
	 */
	public void edit() {
		if (owner != null && owner instanceof Record) {
			((Record) owner).edit();
		}

		if (editing) {
			return;
		} else if (!getTrace()) {
			return;
		}

		if (data != null) {
			// Clones rather than references, so the setters that rewrite data in place (setDate,
			// setTime, setTimestamp and setBinary on BINARY) leave the snapshots intact.
			previousData = data.clone();
			if (!modified) {
				oldData = data.clone();
			}
		} else {
			previousData = null;
			if (!modified) {
				oldData = null;
			}
		}
		editing = true;
	}

	/**
	 * Ends the open edit and keeps its value. The previous snapshot is dropped, but oldData and
	 * modified stay for cancelUpdate(). It does nothing without an open edit, as when tracing is
	 * off.
	 */
	public void post() {
		if (!editing) {
			return;
		}

		previousData = null;
		editing = false;
		posted = true;
	}

	/**
	 * Rolls data back to the snapshot taken by edit(); a null snapshot restores a null value. It
	 * does nothing when no edit is open, so with tracing off a failed setter keeps whatever it had
	 * already written. No notifyChanged() is called, so the owner gets no callback for the
	 * rollback.
	 */
	public void cancel() {
		if (!editing) {
			return;
		}

		if (previousData != null) {
			data = previousData.clone();
		} else {
			data = null;
		}
		previousData = null;
		// An edit that was never posted leaves the field as it was before it.
		if (!posted) {
			oldData = null;
			modified = false;
		}
		editing = false;
	}

	/**
	 * Commits: any open edit is posted and the current value becomes the new baseline, so the next
	 * tracked edit captures a fresh oldData.
	 */
	public void applyUpdate() {
		post();
		oldData = null;
		modified = false;
		posted = false;
	}

	/**
	 * Undoes any open edit through cancel(), then, when a tracked change was posted, puts oldData
	 * back as data. data then refers to the array that oldData held, and all tracking state is
	 * reset.
	 */
	public void cancelUpdate() {
		cancel();
		if (modified) {
			if (posted) {
				data = oldData;
			}
			oldData = null;
			previousData = null;
			modified = false;
			posted = false;
		}
	}

	/**
	 * Rounds the value HALF_UP to the format's decimal places and stores its plain text. It
	 * rejects the value when its integer digits exceed length minus decimals; leading zeros and
	 * the sign are not counted. Example: length 5 with decimals 2 allows three digits, so 123.456
	 * becomes "123.46" and passes, while 1234.5 becomes "1234.50", has four digits and is
	 * rejected.
	 */
	public void setNumber(BigDecimal value) throws DataException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_NUMBER) {
			throw new DataException(MessageFormat.format(
					"Can not set a decimal value to [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else if (value == null) {
			clear();
		} else {
			edit();
			try {
				if (value.scale() != fieldFormat.getDecimal()) {
					value = value.setScale(fieldFormat.getDecimal(),
							RoundingMode.HALF_UP);
				}
				String string = value.toPlainString();
				int integerPartLength = fieldFormat.getLength()
						- fieldFormat.getDecimal();
				int integerEnd = -1;
				int integerBegin = -1;
				// Finds the decimal point and the first non-zero digit; the distance between them
				// is the digit count, which is zero or negative for values below one, e.g. "0.75".
				for (int i = 0; i < string.length(); i++) {
					char c = string.charAt(i);
					if (c == '.') {
						integerEnd = i;
					} else if (c >= '1' && c <= '9' && integerBegin < 0) {
						integerBegin = i;
					}
					if (integerEnd >= 0 && integerBegin >= 0) {
						break;
					}
				}
				// No decimal point means the whole text is the integer part, e.g. "120" with
				// decimals 0.
				if (integerEnd < 0) {
					integerEnd = string.length();
				}
				// No non-zero digit before the point, as in "0.00", counts as zero integer digits.
				if (integerBegin < 0) {
					integerBegin = integerEnd;
				}
				if ((integerEnd - integerBegin) > integerPartLength) {
					// This exception is caught just below, so cancel() runs and a new
					// DataException with the same message is thrown.
					throw new DataException(MessageFormat.format(
							"Number [{0}] exceeds scope of field [{1}].",
							value, getFormat().getName()));
				} else {
					data = string.getBytes();
					notifyChanged();
				}
			} catch (Throwable th) {
				cancel();
				throw new DataException(th.getMessage());
			}
		}
	}

	/**
	 * new BigDecimal(double) takes the exact binary value, so 0.1 enters as
	 * 0.1000000000000000055511151231257827...; setNumber's rounding to the field's decimals then
	 * removes the extra digits.
	 */
	public void setDouble(double value) throws DataException {
		setNumber(new BigDecimal(value));
	}

	/**
	 * The float is widened exactly, so 0.1f enters as 0.100000001490116119384765625 before
	 * setNumber rounds it.
	 */
	public void setFloat(float value) throws DataException {
		setNumber(new BigDecimal(value));
	}

	public void setInt(int value) throws DataException {
		setNumber(new BigDecimal(value));
	}

	public void setShort(short value) throws DataException {
		setNumber(new BigDecimal(value));
	}

	public void setLong(long value) throws DataException {
		setNumber(new BigDecimal(value));
	}

	/**
	 * Stores yyyyMMdd for DATE fields, and yyyyMMdd followed by six zeros for TIMESTAMP fields.
	 * Formatting uses the default time zone, so the digits are the local calendar date of the
	 * instant.
	 */
	public void setDate(Date value) throws DataException {
		int type = fieldFormat.getType();

		if (type != RecordFieldFormat.TYPE_DATE
				&& type != RecordFieldFormat.TYPE_TIMESTAMP) {
			throw new DataException(MessageFormat.format(
					"Can not set date value to [{0}] field [{1}].",
					fieldFormat.getTypeDescription(), getFormat().getName()));
		} else if (value == null) {
			clear();
		} else {
			edit();
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyyMMdd");
				String string;
				if (type == RecordFieldFormat.TYPE_DATE) {
					string = simpleDateFormat.format(value);
				} else {
					string = simpleDateFormat.format(value) + "000000";
				}
				// A value already held keeps its time: only the date part is written.
				if (data == null) {
					data = string.getBytes();
				} else {
					// Copies only the first eight bytes, which assumes the held array has at least
					// eight; otherwise arraycopy throws and the catch turns that into a
					// DataException.
					System.arraycopy(string.getBytes(), 0, data, 0, 8);
				}
				notifyChanged();
			} catch (Throwable th) {
				cancel();
				throw new DataException(th.getMessage());
			}
		}
	}

	/**
	 * Stores HHmmss for TIME fields. A TIMESTAMP field that starts out null gets the epoch day,
	 * formatted in the default time zone, as its date. A wrong field type raises a
	 * RuntimeException built here.
	 */
	public void setTime(Date value) throws RuntimeException {
		int type = fieldFormat.getType();

		if (type != RecordFieldFormat.TYPE_TIME
				&& type != RecordFieldFormat.TYPE_TIMESTAMP) {
			throw new RuntimeException(MessageFormat.format(
					"Can ot set a time value to a [{0}] field.'",
					fieldFormat.getTypeDescription()));
		} else if (value == null) {
			clear();
		} else {
			edit();
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"HHmmss");
				String string;
				if (type == RecordFieldFormat.TYPE_TIME) {
					string = simpleDateFormat.format(value);
				} else {
					string = new SimpleDateFormat("yyyyMMdd").format(new Date(0))
							+ simpleDateFormat.format(value);
				}
				// A value already held keeps its date: only the time part is written.
				if (data == null) {
					data = string.getBytes();
				} else {
					// The last six characters of the new text overwrite the last six bytes of the
					// held value, so in a 14-byte timestamp only bytes 8 to 13 change and the date
					// digits stay.
					System.arraycopy(string.getBytes(), string.length() - 6, data,
							data.length - 6, 6);
				}
				notifyChanged();
			} catch (Throwable th) {
				cancel();
				throw new DataException(th.getMessage());
			}
		}
	}

	/**
	 * Formats with the pattern of the field's own type and, unlike setDate and setTime, overwrites
	 * the whole stored value. With data held, it copies exactly the format length, so the
	 * formatted text and the held array must both be at least that long; otherwise the catch
	 * reports a DataException.
	 */
	public void setTimestamp(Date value) throws RuntimeException {
		int type = fieldFormat.getType();

		if (type != RecordFieldFormat.TYPE_DATE && type != RecordFieldFormat.TYPE_TIME
				&& type != RecordFieldFormat.TYPE_TIMESTAMP) {
			throw new RuntimeException(MessageFormat.format(
					"Can ot set a timestamp value to a [{0}] field.'",
					fieldFormat.getTypeDescription()));
		} else if (value == null) {
			clear();
		} else {
			edit();
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						type == RecordFieldFormat.TYPE_DATE ? "yyyyMMdd"
								: type == RecordFieldFormat.TYPE_TIME ? "HHmmss"
										: "yyyyMMddHHmmss");
				String str = simpleDateFormat.format(value);
				if (data == null) {
					data = str.getBytes();
				} else {
					System.arraycopy(str.getBytes(), 0, data, 0,
							fieldFormat.getLength());
				}
				notifyChanged();
			} catch (Throwable th) {
				cancel();
				throw new DataException(th.getMessage());
			}
		}
	}

	/**
	 * Fits the text to the format: CHAR is padded with zero bytes or cut to exactly length
	 * characters, VARCHAR is only cut, and CLOB is stored whole. Lengths count characters, while
	 * the bytes come from the default charset. Example: CHAR with length 5 and "abc" stores 3 text
	 * bytes plus 2 zero bytes.
	 */
	public void setString(String value) throws RuntimeException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_CHAR
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_VARCHAR
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_CLOB) {
			throw new RuntimeException(MessageFormat.format(
					"Can not set a string value to a [{0}] field.",
					fieldFormat.getTypeDescription()));
		} else if (value == null) {
			clear();
		} else {
			edit();
			try {
				if (fieldFormat.getType() == RecordFieldFormat.TYPE_CHAR
						&& value.length() != fieldFormat.getLength()) {
					if (value.length() < fieldFormat.getLength()) {
						byte[] bytes = value.getBytes();
						// The padding is length minus the character count, added to the byte
						// count, so text with multi-byte characters stores more than length bytes.
						data = new byte[bytes.length + fieldFormat.getLength()
								- value.length()];
						System.arraycopy(bytes, 0, data, 0, bytes.length);
						for (int i = bytes.length; i < data.length; i++) {
							data[i] = (byte) 0;
						}
					} else {
						data = value.substring(0, fieldFormat.getLength())
								.getBytes();
					}
				} else if (fieldFormat.getType() == RecordFieldFormat.TYPE_VARCHAR
						&& value.length() > fieldFormat.getLength()) {
					data = value.substring(0, fieldFormat.getLength())
							.getBytes();
				} else {
					data = value.getBytes();
				}
				notifyChanged();
			} catch (Throwable th) {
				cancel();
				throw new DataException(th.getMessage());
			}
		}
	}

	/**
	 * BINARY keeps a fixed-size array: it reuses the held array or allocates length bytes, copies
	 * what fits and zero-fills the rest, e.g. length 4 with {1,2} stores {1,2,0,0}. VARBINARY cuts
	 * to at most length bytes without padding, and BLOB copies every byte.
	 */
	public void setBinary(byte[] value) throws RuntimeException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_BINARY
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_VARBINARY
				&& fieldFormat.getType() != RecordFieldFormat.TYPE_BLOB) {
			throw new RuntimeException(
					MessageFormat
							.format("Can not set a binary value to a [{0}] field.",
									fieldFormat.getTypeDescription()));
		} else if (value == null) {
			clear();
		} else {
			edit();
			try {
				if (fieldFormat.getType() == RecordFieldFormat.TYPE_BINARY) {
					// An existing array is overwritten in place; with tracing on, edit() has
					// already cloned it into the snapshots.
					if (data == null) {
						data = new byte[fieldFormat.getLength()];
					}
				} else if (fieldFormat.getType() == RecordFieldFormat.TYPE_VARBINARY) {
					data = new byte[Math.min(fieldFormat.getLength(),
							value.length)];
				} else {
					data = new byte[value.length];
				}

				System.arraycopy(value, 0, data, 0,
						Math.min(data.length, value.length));

				if (data.length > value.length) {
					for (int i = value.length; i < data.length; i++) {
						data[i] = (byte) 0;
					}
				}

				notifyChanged();
			} catch (Throwable th) {
				cancel();
				throw new DataException(th.getMessage());
			}
		}
	}

	/**
	 * Stores the value in Java serialization form; a value that is not Serializable fails in
	 * writeObject and, after cancel(), surfaces as a DataException.
	 */
	public void setObject(Object value) throws RuntimeException {
		if (fieldFormat.getType() != RecordFieldFormat.TYPE_OBJECT) {
			throw new RuntimeException(
					MessageFormat
							.format("Can not set a object value to a [{0}] field.",
									fieldFormat.getTypeDescription()));
		} else if (value == null) {
			clear();
		} else {
			edit();
			try {
				ExByteArrayOutputStream byteArrayOutputStream;
				byteArrayOutputStream = new ExByteArrayOutputStream();
				ObjectOutputStream objectOutputStream;
				objectOutputStream = new ObjectOutputStream(
						byteArrayOutputStream);
				try {
					objectOutputStream.writeObject(value);
					// Flushing the object stream first pushes its buffered block data into the
					// byte stream before the stored bytes are taken.
					objectOutputStream.flush();
					byteArrayOutputStream.flush();
					data = byteArrayOutputStream.getData();
				} finally {
					objectOutputStream.close();
					byteArrayOutputStream.close();
					objectOutputStream = null;
					byteArrayOutputStream = null;
				}
				notifyChanged();
			} catch (Throwable th) {
				cancel();
				throw new DataException(th.getMessage());
			}
		}
	}

	/**
	 * Returns a copy of the raw stored bytes, or null for a null value. No type conversion is
	 * applied, so numbers and dates come back as their digit text.
	 */
	public byte[] getBytes() {
		if (isNull()) {
			return null;
		} else {
			byte[] bytes = new byte[data.length];
			System.arraycopy(data, 0, bytes, 0, data.length);
			return bytes;
		}
	}

	/**
	 * Takes the raw stored layout and routes it through the typed setter for the field's type, so
	 * number text is range-checked and rounded and date text is parsed. Binary and other types are
	 * copied as they are, without the sizing that setBinary applies. With tracing on, this outer
	 * edit() opens the edit first, so the inner setter keeps the snapshot from before this call.
	 */
	public void setBytes(byte[] bytes) throws DataException {
		if (bytes == null) {
			clear();
		} else {
			edit();
			try {
				try {
					if (fieldFormat.getType() == RecordFieldFormat.TYPE_NUMBER) {
						setNumber(new BigDecimal(new String(bytes)));
					} else if (fieldFormat.getType() == RecordFieldFormat.TYPE_DATE) {
						// Parsing and then formatting with the same pattern normalizes lenient
						// input; text that does not parse raises a ParseException, which is
						// converted below.
						setDate(new SimpleDateFormat("yyyyMMdd")
								.parse(new String(bytes)));
					} else if (fieldFormat.getType() == RecordFieldFormat.TYPE_TIME) {
						setTime(new SimpleDateFormat("HHmmss").parse(new String(
								bytes)));
					} else if (fieldFormat.getType() == RecordFieldFormat.TYPE_TIMESTAMP) {
						setTimestamp(new SimpleDateFormat("yyyyMMddHHmmss")
								.parse(new String(bytes)));
					} else if (fieldFormat.getType() == RecordFieldFormat.TYPE_CHAR
							|| fieldFormat.getType() == RecordFieldFormat.TYPE_VARCHAR
							|| fieldFormat.getType() == RecordFieldFormat.TYPE_CLOB) {
						setString(new String(bytes));
					} else if (fieldFormat.getType() == RecordFieldFormat.TYPE_BINARY
							|| fieldFormat.getType() == RecordFieldFormat.TYPE_VARBINARY
							|| fieldFormat.getType() == RecordFieldFormat.TYPE_BLOB) {
						data = new byte[bytes.length];
						System.arraycopy(bytes, 0, data, 0, bytes.length);
					} else {
						data = new byte[bytes.length];
						System.arraycopy(bytes, 0, data, 0, bytes.length);
					}
				} catch (ParseException th) {
					throw new DataException(th.getMessage());
				}
				// On the typed paths the inner setter has already notified, so the owner sees a
				// second change notification for the same call.
				notifyChanged();
			} catch (Throwable th) {
				// If the inner setter failed, it has already cancelled and closed the edit, so
				// this cancel() does nothing.
				cancel();
				throw new DataException(th.getMessage());
			}
		}
	}

	/**
	 * Unlike the typed readers, a null in the chosen state gives null instead of a zero, empty or
	 * epoch default. Other values go to the reader for the field's type, and unknown types give
	 * null.
	 */
	private Object readValue(int dataState) {
		if ((dataState == DATA_STATE_CURRENT && isNull())
				|| (dataState == DATA_STATE_OLD && isOldNull())
				|| (dataState == DATA_STATE_PREVIOUS && isPreviousNull())) {
			return null;
		} else {
			switch (getFormat().getType()) {
			default:
				return null;

			case RecordFieldFormat.TYPE_NUMBER:
				return readDecimal(dataState);

			case RecordFieldFormat.TYPE_DATE:
				return readDate(dataState);

			case RecordFieldFormat.TYPE_TIME:
				return readTime(dataState);

			case RecordFieldFormat.TYPE_TIMESTAMP:
				return readTimestamp(dataState);

			case RecordFieldFormat.TYPE_CHAR:
			case RecordFieldFormat.TYPE_VARCHAR:
			case RecordFieldFormat.TYPE_CLOB:
				return readString(dataState);

			case RecordFieldFormat.TYPE_BINARY:
			case RecordFieldFormat.TYPE_VARBINARY:
			case RecordFieldFormat.TYPE_BLOB:
				return readBinary(dataState);

			case RecordFieldFormat.TYPE_OBJECT:
				return readObject(dataState);
			}
		}
	}

	public Object getAsObject() {
		return readValue(DATA_STATE_CURRENT);
	}

	public Object getOldAsObject() {
		return readValue(DATA_STATE_OLD);
	}

	/**
	 * Picks the setter from the value's Java class, not from the field's type, so a mismatch such
	 * as an Integer for a CHAR field fails in setNumber's type check. A Date is routed by field
	 * type, and any type other than DATE or TIME goes to setTimestamp, which rejects non-temporal
	 * fields. Other classes, Boolean among them, are refused.
	 */
	public void setAsObject(Object value) throws DataException {
		if (value == null) {
			clear();
		} else if (value instanceof Short) {
			setShort(((Short) value).shortValue());
		} else if (value instanceof Integer) {
			setInt(((Integer) value).intValue());
		} else if (value instanceof Long) {
			setLong(((Long) value).longValue());
		} else if (value instanceof Float) {
			setFloat(((Float) value).floatValue());
		} else if (value instanceof Double) {
			setDouble(((Double) value).doubleValue());
		} else if (value instanceof BigDecimal) {
			setNumber((BigDecimal) value);
		} else if (value instanceof String) {
			setString((String) value);
		} else if (value instanceof Date) {
			switch (getFormat().getType()) {
			case RecordFieldFormat.TYPE_DATE:
				setDate((Date) value);
				break;
			case RecordFieldFormat.TYPE_TIME:
				setTime((Date) value);
				break;
			default:
				setTimestamp((Date) value);
			}
		} else if (value instanceof byte[]) {
			setBinary((byte[]) value);
		} else {
			throw new DataException(MessageFormat.format(
					"Invalid object type [{0}].", value.getClass().getName()));
		}
	}

	/**
	 * Deep-copies the value, both snapshots and the flags, but not owner, so the copy has no
	 * tracing and its changes notify no record or set.
	 */
	@Override
	public Object clone() {
		RecordField field = new RecordField(fieldFormat);
		if (this.data != null) {
			field.data = new byte[this.data.length];
			System.arraycopy(this.data, 0, field.data, 0, this.data.length);
		}
		if (this.previousData != null) {
			field.previousData = new byte[this.previousData.length];
			System.arraycopy(this.previousData, 0, field.previousData, 0,
					this.previousData.length);
		}
		if (this.oldData != null) {
			field.oldData = new byte[this.oldData.length];
			System.arraycopy(this.oldData, 0, field.oldData, 0,
					this.oldData.length);
		}
		field.modified = modified;
		field.editing = editing;
		field.posted = posted;
		return field;
	}

	/**
	 * Null-aware equality: two nulls match and one null does not; otherwise the lengths and each
	 * byte must be equal.
	 */
	private boolean sameBytes(byte[] leftBytes, byte[] rightBytes) {
		if (leftBytes == null && rightBytes == null) {
			return true;
		} else if (leftBytes == null || rightBytes == null) {
			return false;
		} else if (leftBytes.length != rightBytes.length) {
			return false;
		} else {
			for (int i = 0; i < leftBytes.length; i++) {
				if (leftBytes[i] != rightBytes[i]) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Compares the bytes of two states. While the field is unmodified, PREVIOUS resolves to the
	 * current data; otherwise it resolves to the snapshot of the open edit. Example: after post(),
	 * previousData is null, so comparing CURRENT with PREVIOUS is false unless data is null too.
	 */
	public boolean compareState(int leftState, int rightState) {
		byte[] leftBytes = leftState == DATA_STATE_CURRENT
				|| (leftState == DATA_STATE_PREVIOUS && !modified) ? data
				: leftState == DATA_STATE_OLD ? oldData : previousData;
		byte[] rightBytes = rightState == DATA_STATE_CURRENT
				|| (rightState == DATA_STATE_PREVIOUS && !modified) ? data
				: rightState == DATA_STATE_OLD ? oldData : previousData;
		return sameBytes(leftBytes, rightBytes);
	}

	/**
	 * Compares only the current bytes and ignores formats, so a NUMBER holding "5" matches a CHAR
	 * holding "5".
	 */
	public boolean isSameAs(RecordField right) {
		return sameBytes(data, right.data);
	}

	/**
	 * Converts through the destination's type: this field is read with the getter for that type,
	 * so the source must be readable that way. For example, a NUMBER source copied into a CHAR
	 * destination throws from getString. A null source clears the destination, and a destination
	 * type outside the listed cases is left unchanged.
	 */
	public void copyTo(RecordField destinateField) {
		if (data == null) {
			destinateField.clear();
		} else {
			switch (destinateField.getFormat().getType()) {
			case RecordFieldFormat.TYPE_NUMBER:
				destinateField.setNumber(getNumber());
				break;
			case RecordFieldFormat.TYPE_DATE:
				destinateField.setDate(getDate());
				break;
			case RecordFieldFormat.TYPE_TIME:
				destinateField.setTime(getTime());
				break;
			case RecordFieldFormat.TYPE_TIMESTAMP:
				destinateField.setTimestamp(getTimestamp());
				break;
			case RecordFieldFormat.TYPE_CHAR:
			case RecordFieldFormat.TYPE_VARCHAR:
			case RecordFieldFormat.TYPE_CLOB:
				destinateField.setString(getString());
				break;
			case RecordFieldFormat.TYPE_BINARY:
			case RecordFieldFormat.TYPE_VARBINARY:
			case RecordFieldFormat.TYPE_BLOB:
				destinateField.setBinary(getBinary());
				break;
			case RecordFieldFormat.TYPE_OBJECT:
				destinateField.setObject(getObject());
				break;
			}
		}
	}

	public void copyFrom(RecordField sourceField) {
		sourceField.copyTo(this);
	}

	/**
	 * Writes the decimal length, a '#', then the bytes, e.g. "abc" as 3#abc; a null value writes
	 * only '#' and an empty one writes 0#. With encode, text types go through
	 * StringUtilities.unicodeToUtf8 first. The length written is that of the converted bytes, so
	 * load reads exactly those bytes back.
	 */
	public void save(OutputStream out, boolean encode) throws IOException {
		byte[] outputData = data;
		if (data != null && encode) {
			int fieldType = fieldFormat.getType();
			if (fieldType == RecordFieldFormat.TYPE_CHAR
					|| fieldType == RecordFieldFormat.TYPE_VARCHAR
					|| fieldType == RecordFieldFormat.TYPE_CLOB) {
				outputData = StringUtilities.unicodeToUtf8(new String(
						data)).getBytes();
			}
		}
		int length = outputData == null ? -1 : outputData.length;

		out.write((((length >= 0) ? Integer.toString(length) : "") + '#')
				.getBytes());
		if (length > 0) {
			out.write(outputData);
			outputData = null;
		}
	}

	/**
	 * Reads the layout that save writes. Each byte before '#' is taken as a digit by subtracting
	 * 48, the code of '0', so "12#" builds 1 and then 12. A '#' or the end of the stream before
	 * any digit gives null, while "0#" gives an empty array. Exactly that many bytes follow, and
	 * readFully throws EOFException if the stream ends early.
	 */
	public void load(InputStream in, boolean decode) throws IOException,
			DataException {
		int i = 0;
		// Stays true when no length digit precedes '#', meaning a null value
		boolean ended = true;
		byte[] buffer = new byte[1];
		do {
			if (in.read(buffer, 0, 1) > 0 && buffer[0] != '#') {
				ended = false;
				i = 10 * i + ((int) buffer[0] - 48);
			} else {
				break;
			}
		} while (true);

		if (!ended) {
			data = new byte[i];
			new DataInputStream(in).readFully(data);
			// decode has to match the encode flag used by save; only then is the text conversion
			// reversed.
			if (decode) {
				int fieldType = fieldFormat.getType();
				if (fieldType == RecordFieldFormat.TYPE_CHAR
						|| fieldType == RecordFieldFormat.TYPE_VARCHAR
						|| fieldType == RecordFieldFormat.TYPE_CLOB) {
					data = StringUtilities.utf8ToUnicode(new String(
							data)).getBytes();
				}
			}
		} else {
			data = null;
		}

		// The loaded value becomes the unmodified baseline, and any open edit is dropped.
		// notifyChanged() is not called, so neither the owner nor the set's indexes learn of the
		// load.
		editing = false;
		modified = false;
		posted = false;
		previousData = null;
		oldData = null;
	}
}
