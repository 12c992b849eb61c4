/*
 * Keeps an ordered, editable list of Records that share one RecordFormat, pairs each record with
 * an integer id, and moves a current position over the list. While tracing is on, it also lists
 * inserted, updated and deleted records so they can be applied or rolled back together. records
 * and recordIds stay parallel by position, and deletedIds matches deletedRecords the same way. The
 * named Index objects are updated on insert, delete and in beforeUpdate, and rebuilt after clear
 * or cancel. save and load use a '#'-terminated text framing, which marshal and unmarshal wrap
 * together with the format name, label and field metadata.
 */
package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.util.ExByteArrayOutputStream;
import com.jalratro.econnect.util.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 记录集
 */
public class RecordSet implements RecordContainable, DataTraceable,
		Serializable {

	/**
	 * 序列版本ID
	 */
	private static final long serialVersionUID = -1777160203576422142L;

	/**
	 * 表示数字长度的字节
	 */
	private static byte[][] numberBytes = new byte[100][];

	/**
	 * 表示null的字节
	 */
	private static byte[] nullMarker = new byte[] { '#' };

	static {
		// Precomputes the length markers "0#" through "99#", so save can reuse them for short
		// values instead of building a string for each field.
		for (int i = 0; i < numberBytes.length; i++) {
			numberBytes[i] = (Integer.toString(i) + '#').getBytes();
		}
	}

	/**
	 * 最多纪录集数
	 */
	public static final int MAX_RECORD_COUNT = Integer.MAX_VALUE;

	/**
	 * 记录集字段格式
	 */
	private RecordFormat format;

	/**
	 * 记录ID
	 */
	private ArrayList<Integer> recordIds = new ArrayList<Integer>();

	/**
	 * 记录
	 */
	private ArrayList<Record> records = new ArrayList<Record>();

	/**
	 * 插入的记录
	 */
	private ArrayList<Record> insertedRecords = new ArrayList<Record>();

	/**
	 * 更新的记录
	 */
	private ArrayList<Record> updatedRecords = new ArrayList<Record>();

	/**
	 * 删除ID记录
	 */
	private ArrayList<Integer> deletedIds = new ArrayList<Integer>();

	/**
	 * 删除的记录
	 */
	private ArrayList<Record> deletedRecords = new ArrayList<Record>();

	/**
	 * 索引
	 */
	private HashMap<String, Index> indexes = new HashMap<String, Index>();

	/**
	 * 当前索引
	 */
	private int currentIndex = -1;

	/**
	 * 下一个ID
	 */
	private int nextId = 0;

	/**
	 * 跟踪
	 */
	private boolean trace = true;

	/**
	 * 获取格式
	 * 
	 * @return the format
	 */
	public RecordFormat getFormat() {
		return format;
	}

	/**
	 * 使用默认格式
	 */
	public RecordSet() {
		this(new RecordFormat("@"));
	}

	/**
	 * @param format
	 */
	public RecordSet(RecordFormat format) {
		this.format = format;
	}

	/**
	 * 获取跟踪状态
	 * 
	 * @return the trace
	 */
	public boolean getTrace() {
		return trace;
	}

	/**
	 * 记录更新前维护索引<br>
	 * 记录状态：0 未修改，1 新增，2 修改，3 删除
	 */
	public void beforeUpdate(Object child) {
		// Routes the record to the indexes by state. State 2 updates each index. State 1 is added
		// to each index the first time, and updated once the record is already listed as inserted.
		// Any other state leaves the indexes alone.
		Record record = (Record) child;
		boolean update = false;
		boolean add = false;

		if (record.state == 2) {
			update = true;
		} else if (record.state == 1) {
			if (!insertedRecords.contains(record)) {
				add = true;
			} else {
				update = true;
			}
		}
		for (Index index : indexes.values()) {
			if (update) {
				index.update(record);
			} else if (add) {
				index.add(record);
			}
		}
	}

	/**
	 * 记录更新后登记修改
	 */
	public void afterUpdate(Object child) {
		Record record = (Record) child;
		
		// Registers the record at most once in the list that matches its state; the contains
		// checks keep repeated posts from adding duplicates. With trace off, nothing is recorded.
		if( getTrace() ) {
			if (record.state == 2) {
				if (!updatedRecords.contains(record)) {
					updatedRecords.add(record);
				}
			} else if (record.state == 1) {
				if (!insertedRecords.contains(record)) {
					insertedRecords.add(record);
				}			
			}		
		}
	}

	/**
	 * 设置跟踪状态
	 * 
	 * @param value
	 */
	public void setTrace(boolean value) {
		// Changing the flag leaves the inserted, updated and deleted lists as they are; it only
		// affects what later operations record.
		if (trace != value) {
			trace = value;
		}
	}

	/**
	 * 提交所有修改
	 */
	public void applyUpdates() {
		// The current record is posted first, so a pending edit reaches the change lists before
		// they are cleared. Afterwards every list is empty and isModified returns false.
		post();
		if (!trace) {
			return;
		}

		for (int i = 0; i < insertedRecords.size(); i++) {
			insertedRecords.get(i).applyUpdates();
		}
		insertedRecords.clear();
		for (int i = 0; i < updatedRecords.size(); i++) {
			updatedRecords.get(i).applyUpdates();
		}
		updatedRecords.clear();

		deletedIds.clear();
		deletedRecords.clear();
	}

	/**
	 * 取消所有修改
	 */
	public void cancelUpdates() {
		if (!trace) {
			return;
		}
		// Remembers the current record so the cursor can find it again after rows are removed and
		// re-added, since positions shift.
		Record current = currentIndex >= 0 ? getRecord(currentIndex) : null;
		int i; // 循环索引
		for (i = 0; i < insertedRecords.size(); i++) {
			Record record = insertedRecords.get(i);
			// Removes the inserted record from both parallel lists at the same position, so ids
			// and records stay aligned.
			int index = records.indexOf(record);

			recordIds.remove(index);
			records.remove(index);
			if (record == current) {
				current = null;
			}
		}
		insertedRecords.clear();
		for (i = 0; i < updatedRecords.size(); i++) {
			updatedRecords.get(i).cancelUpdates();
		}
		updatedRecords.clear();
		// Each deleted record is reattached with state 0 and this set as owner, then appended at
		// the end with its saved id. Restored rows therefore come back after the remaining rows,
		// not at their old positions.
		for (i = 0; i < deletedRecords.size(); i++) {
			deletedRecords.get(i).state = 0;
			deletedRecords.get(i).owner = this;
			recordIds.add(deletedIds.get(i));
			records.add(deletedRecords.get(i));
		}
		deletedIds.clear();
		deletedRecords.clear();
		// Rows have moved, so each index is rebuilt from the restored list rather than patched.
		for (Index index : indexes.values()) {
			index.build(this);
		}
		// If the old current record survived, the cursor follows it. If it was -1 and rows exist,
		// the cursor goes to 0. If it is past the end, it goes to the last row. Example: current
		// was an inserted row at index 4 of 5; after cancelling 2 inserts 3 rows remain, current
		// is null and 4 ≥ 3, so the cursor becomes 2.
		i = currentIndex;
		if (current != null) {
			i = records.indexOf(current);
		} else if (i < 0 && recordCount() > 0) {
			i = 0;
		} else if (i >= recordCount()) {
			i = recordCount() - 1;
		}
		goToIndex(i);
	}

	/**
	 * 获取纪录数
	 * 
	 * @return
	 */
	public int recordCount() {
		return records.size();
	}

	/**
	 * 添加记录
	 * 
	 * @param record
	 *            附加记录
	 * @throws DataException
	 */
	public void append(Record record) throws DataException {
		// setNull=true makes insert call post on the given record while tracing. The no-argument
		// append below passes false, so its fresh record is not posted.
		insert(record, -1, -1, true);
	}

	/**
	 * 添加记录
	 */
	public Record append() {
		if (format == null)
			throw new RuntimeException("Record format hasn't been assigned yet.");
		Record record = new Record(this.getFormat());
		insert(record, -1, -1, false);

		return record;
	}

	/**
	 * 插入记录
	 * 
	 * @param record
	 * @param index
	 * @param id
	 * @param setNull
	 * @throws DataException
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void insert(Record record, int index, int id, boolean setNull)
			throws DataException, ArrayIndexOutOfBoundsException {
		// Posts the current record before the cursor moves to the new one, so its pending edits
		// are registered.
		if (this.currentIndex >= 0) {
			this.getRecord(this.currentIndex).post();
		}
		// The first record inserted into a set with no format supplies the format.
		if (this.format == null) {
			this.format = record.getFormat();
		}
		// Formats are compared by reference. A record with a different format object is copied,
		// field by field and by name, into a new Record of this set's format. Fields this format
		// lacks are dropped, and the caller's original object is not the one stored.
		if (this.format != record.getFormat()) {
			Record converted = new Record(this.format);
			for (int i = 0; i < this.format.fieldCount(); i++) {
				String identifier = this.format.getFields().get(i).getName();
				RecordField field = record.getField(identifier);
				if (field != null) {
					converted.getField(identifier).setBytes(field.getBytes());
				}
			}
			record = converted;
		}
		// A record still owned by a set is rejected, which keeps one record in at most one set.
		if (record.owner != null) {
			throw new DataException(
					"Record can't belong to two owners at the same time.");
		}
		record.owner = this;
		// A negative position appends at the end.
		if (index < 0) {
			index = this.recordCount();
		}
		// A negative id draws from nextId. An explicit id at or above nextId pushes nextId past
		// it, so later automatic ids never reuse it. Example: nextId 3, insert with id 10 → nextId
		// 11, and the next automatic id is 11. Ids below nextId are used as given.
		if (id < 0) {
			id = this.nextId++;
		} else if (id >= this.nextId) {
			this.nextId = id + 1;
		}
		// While tracing, the record is marked new (state 1, dirty) and listed as inserted. Without
		// tracing it is stored as unchanged (state 0, clean), which is how load brings in data
		// without counting it as a modification.
		if (this.getTrace()) {
			record.state = 1;
			record.dirty = true;
			this.insertedRecords.add(record);
			this.recordIds.add(index, id);
			this.records.add(index, record);
			if (setNull) {
				record.post();
			}
		} else {
			record.state = 0;
			record.dirty = false;
			this.recordIds.add(index, id);
			this.records.add(index, record);
		}
		// Each index receives update rather than add for the new record.
		for (Index keyIndex : indexes.values()) {
			keyIndex.update(record);
		}
		// The inserted record becomes the current record.
		this.currentIndex = index;
	}

	/**
	 * 插入有ID记录
	 * 
	 * @param record
	 * @param index
	 * @param id
	 * @throws DataException
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void insert(Record record, int index, int id) throws DataException,
			ArrayIndexOutOfBoundsException {
		insert(record, index, id, true);
	}

	/**
	 * 插入无ID的记录
	 * 
	 * @param record
	 * @param index
	 * @throws DataException
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void insert(Record record, int index) throws DataException,
			ArrayIndexOutOfBoundsException {
		insert(record,index,-1,true);
	}

	/**
	 * 插入位置添加记录
	 * 
	 * @param index
	 */
	public Record insert(int index) {
		// Creates a blank record in this set's format and inserts it without posting it.
		Record record = new Record(this.getFormat());
		insert(record, index, -1, false);
		return record;
	}

	/**
	 * 删除记录
	 * 
	 * @param index
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void delete(int index) throws ArrayIndexOutOfBoundsException {
		// Both parallel lists lose the same position first, so ids and records stay aligned.
		Record record = records.get(index);
		int id = recordIds.get(index);

		recordIds.remove(index);
		records.remove(index);
		// While tracing, a new record (state 1) is simply dropped from insertedRecords and leaves
		// no trace. A modified record (state 2) is removed from updatedRecords and its changes are
		// cancelled. A record in state 0 at that point gets state 3 and is kept with its id in the
		// deleted lists.
		if (getTrace()) {
			if (record.state == 1) {
				insertedRecords.remove(record);
			} else {
				if (record.state == 2) {
					updatedRecords.remove(record);
					record.cancelUpdates();
				}
				if (record.state == 0) {
					record.state = 3;
					deletedIds.add(id);
					deletedRecords.add(record);
				}
			}
		}
		// Clearing the owner lets the removed record be inserted into a set again without the
		// two-owner error.
		record.owner = null;
		for (Index keyIndex : indexes.values()) {
			keyIndex.remove(record);
		}
		// If a row before the current one is removed, the current position moves back by one. If
		// the current row itself was the last row, the position drops to the new last row, or to
		// -1 when the set becomes empty.
		if (currentIndex > index ||
		// 当前索引是最后一条记录，则当前索引 - 1
				(currentIndex == index && currentIndex >= records.size())) {
			currentIndex--;
		}		
	}

	/**
	 * 删除当前纪录
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void delete() throws ArrayIndexOutOfBoundsException {
		// With no current record (-1), the list access in delete(int) throws
		// IndexOutOfBoundsException.
		delete(currentIndex);
	}

	/**
	 * 通过ID删除记录
	 * 
	 * @param id
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void deleteById(int id) throws ArrayIndexOutOfBoundsException {
		// An unknown id gives indexOf -1, which fails the same way.
		delete(recordIds.indexOf(id));
	}

	/**
	 * 清除所有记录
	 */
	public void clear() {
		// Empties all lists and resets the cursor to -1 and nextId to 0, so ids restart from 0.
		// Nothing is recorded as deleted, even with trace on. Each index is rebuilt against the
		// empty set.
		recordIds.clear();
		records.clear();
		insertedRecords.clear();
		updatedRecords.clear();
		deletedIds.clear();
		deletedRecords.clear();
		currentIndex = -1;
		nextId = 0;
		for (Index index : indexes.values()) {
			index.build(this);
		}
	}

	/**
	 * 清除并改变记录字段格式
	 * 
	 * @param format
	 */
	public void clear(RecordFormat format) {
		// clear runs before the new format is set, so the index rebuild still sees the old format.
		clear();
		this.format = format;
	}

	/**
	 * 获取对应的Index记录
	 * 
	 * @param index
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public Record getRecord(int index) throws ArrayIndexOutOfBoundsException {
		return records.get(index);
	}

	/**
	 * 通过ID获取记录
	 * 
	 * @param id
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public Record getRecordById(int id) throws ArrayIndexOutOfBoundsException {
		// Throws when the id is unknown; findRecordById below returns null in that case instead.
		return records.get(recordIds.indexOf(id));
	}

	/**
	 * 通过ID查找记录
	 * 
	 * @param id
	 */
	public Record findRecordById(int id) {
		int idx = recordIds.indexOf(id);
		if (idx < 0) {
			return null;
		}
		return records.get(idx);
	}

	/**
	 * 获取ID
	 * 
	 * @param index
	 * @return
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public int getRecordId(int index) throws ArrayIndexOutOfBoundsException {
		return recordIds.get(index);
	}

	/**
	 * 获取插入记录的ID
	 * 
	 * @param index
	 * @return
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public int getInsertedId(int index) throws ArrayIndexOutOfBoundsException {
		// Maps the n-th inserted record back to its current position, then to its id, by linear
		// search.
		return getRecordId(records.indexOf(insertedRecords.get(index)));
	}

	/**
	 * 获取修改记录的ID
	 * 
	 * @param index
	 * @return
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public int getUpdatedId(int index) throws ArrayIndexOutOfBoundsException {
		return getRecordId(records.indexOf(updatedRecords.get(index)));
	}

	/**
	 * 获取删除记录的ID
	 * 
	 * @param index
	 * @return
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public int getDeletedId(int index) throws ArrayIndexOutOfBoundsException {
		// Deleted ids are kept separately because deleted records are no longer in recordIds.
		return deletedIds.get(index);
	}

	/**
	 * 是否修改
	 * 
	 * @return
	 */
	public boolean isModified() {
		return insertedRecords.size() > 0 || updatedRecords.size() > 0 || deletedRecords
				.size() > 0;
	}

	/**
	 * 获得修改标志
	 * 
	 * @return
	 */
	public boolean getModified() {
		return isModified();
	}

	/**
	 * 插入记录计数
	 * 
	 * @return
	 */
	public int insertedCount() {
		return insertedRecords.size();
	}

	/**
	 * 返回对应索引的插入记录
	 * 
	 * @param index
	 * @return
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public Record getInserted(int index) throws ArrayIndexOutOfBoundsException {
		return insertedRecords.get(index);
	}

	/**
	 * 返回更新记录计数
	 * 
	 * @return
	 */
	public int updatedCount() {
		return updatedRecords.size();
	}

	/**
	 * 通过索引获取更新记录
	 * 
	 * @param index
	 * @return
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public Record getUpdated(int index) throws ArrayIndexOutOfBoundsException {
		return updatedRecords.get(index);
	}

	/**
	 * 获取删除的记录计数
	 * 
	 * @return
	 */
	public int deletedCount() {
		return deletedRecords.size();
	}

	/**
	 * 通过索引获取删除的记录
	 * 
	 * @param index
	 * @return
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public Record getDeleted(int index) throws ArrayIndexOutOfBoundsException {
		return deletedRecords.get(index);
	}

	/**
	 * 返回所有记录的字节数据 byte[RecordCount][FieldCount][]
	 * 
	 * @return
	 */
	public byte[][][] getBytes() {
		// One byte[][] per record, in list order, as returned by each Record.
		byte[][][] bytes = new byte[recordCount()][][];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = records.get(i).getBytes();
		}
		return bytes;
	}

	/**
	 * 按记录顺序设置所有记录的字节数据
	 * 
	 * @param src
	 */
	public void setBytes(byte[][][] src) {
		// src must hold at least recordCount entries; entries beyond that are ignored.
		for (int i = 0; i < recordCount(); i++) {
			records.get(i).setBytes(src[i]);
		}
	}

	/**
	 * 将记录集按照：记录数#[记录ID#[字段值长度#字段值]...]...
	 * 格式保存到OutputStream中，null字段只写入#
	 * 
	 * @param output
	 * @param forService
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void save(OutputStream output, boolean forService)
			throws IOException, InterruptedException {
		// Writes "count#", then for each record "id#" followed by each field as "length#" plus its
		// bytes, or a lone "#" for null. Example: ids 0 and 5, one field holding "ab" and null,
		// produce "2#0#2#ab5##". An empty value writes "0#", which keeps it distinct from null.
		int recordCount = recordCount();
		output.write((Integer.toString(recordCount) + '#').getBytes());
		// Small pieces are gathered in a 16 KB buffer, so the stream sees few large writes.
		byte[] buf = new byte[16 * 1024];
		int len = buf.length;
		int pos = 0;
		byte[] data;
		int fieldCount = format.fieldCount();
		for (int i = 0; i < recordCount; i++) {
			data = (Integer.toString(getRecordId(i)) + '#').getBytes();
			// Flushes the buffer first when the id marker would not fit.
			if ((pos + data.length) > len) {
				output.write(buf, 0, pos);
				pos = 0;
			}
			System.arraycopy(data, 0, buf, pos, data.length);
			pos += data.length;
			Record rec = getRecord(i);
			for (int j = 0; j < fieldCount; j++) {
				RecordField field = rec.getField(j);
				data = field.data;
				int dataLength;
				byte[] lengthMarker;
				if (data == null) {
					dataLength = 0;
					lengthMarker = nullMarker;
				} else {
					// In service mode, character-type values are rebuilt as a String with the
					// platform charset and re-encoded through StringUtilities.unicodeToUtf8. The
					// length marker then counts the converted bytes.
					if (forService) {
						int fieldType = field.getFormat().getType();
						if (fieldType == RecordFieldFormat.TYPE_CHAR
								|| fieldType == RecordFieldFormat.TYPE_VARCHAR
								|| fieldType == RecordFieldFormat.TYPE_CLOB) {
							// forService场合，字符型数据转换为UTF-8
							data = StringUtilities.unicodeToUtf8(
									new String(data)).getBytes();
						}
					}
					dataLength = data.length;
					lengthMarker = (dataLength < numberBytes.length) ? numberBytes[dataLength]
							: (Integer.toString(dataLength) + '#').getBytes();
				}
				// Marker and value fit, so both are appended to the buffer.
				if ((pos + lengthMarker.length + dataLength) <= len) {
					System.arraycopy(lengthMarker, 0, buf, pos,
							lengthMarker.length);
					pos += lengthMarker.length;
					if (dataLength > 0) {
						System.arraycopy(data, 0, buf, pos, dataLength);
						pos += dataLength;
					}
				} else {
					// Otherwise the buffer is flushed. A marker plus value at least as long as the
					// buffer goes straight to the stream; a smaller one starts the emptied buffer.
					output.write(buf, 0, pos);
					pos = 0;
					if ((lengthMarker.length + dataLength) >= len) {
						output.write(lengthMarker);
						output.write(data);
					} else {
						System.arraycopy(lengthMarker, 0, buf, pos,
								lengthMarker.length);
						pos += lengthMarker.length;
						if (dataLength > 0) {
							System.arraycopy(data, 0, buf, pos, dataLength);
							pos += dataLength;
						}
					}
				}
			}
			// Checks for interruption every 100 records (i = 0, 100, 200…). Thread.interrupted
			// also clears the flag.
			if (i % 100 == 0 && Thread.interrupted()) {
				throw new InterruptedException();
			}
		}
		// Writes whatever is left in the buffer.
		if (pos > 0) {
			output.write(buf, 0, pos);
		}
	}

	/**
	 * 从InputStream装入记录集：记录数#[记录ID#[字段值长度#字段值]...]...
	 * 
	 * @param input
	 * 
	 * @throws IOException
	 * @throws DataException
	 * @throws InterruptedException
	 */
	public void load(InputStream input, boolean forService) throws IOException,
			DataException, InterruptedException {
		// Tracing is switched off so loaded records arrive as unchanged rather than inserted. The
		// finally block restores the old flag even if reading fails.
		boolean oldTrace = this.trace;
		this.trace = false;
		try {
			// Also resets nextId and rebuilds indexes, so ids come only from the stream.
			this.clear();
			byte[] buf = new byte[1];
			int recordCount = 0;
			int id;
			// The record count is accumulated digit by digit until '#', e.g. "12#" gives 1, then
			// 12. An empty stream yields a count of 0.
			while (input.read(buf, 0, 1) > 0 && buf[0] != '#') {
				recordCount = recordCount * 10 + buf[0] - '0';
			}
			for (int i = 0; i < recordCount; i++) {
				id = 0;
				int n;
				// Reads each id the same way. An end of stream before the closing '#' raises
				// EOFException.
				while ((n = input.read(buf, 0, 1)) > 0 && buf[0] != '#') {
					id = id * 10 + buf[0] - '0';
				}
				if (n <= 0) {
					throw new EOFException("Unexpected end of RecordSet data.");
				}
				Record rec = new Record(this.format);
				rec.load(input, forService);
				// Inserting at position i with the stored id keeps ids through a save/load round
				// trip and leaves nextId past the largest id read.
				this.insert(rec, i, id);
				// Same interruption check as in save, every 100 records.
				if (i % 100 == 0 && Thread.interrupted()) {
					throw new InterruptedException();
				}
			}
		} finally {
			this.trace = oldTrace;
		}
	}

	/**
	 * 获得当前INDEX
	 * 
	 * @return
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * 当前记录
	 * 
	 * @return
	 */
	public Record getCurrentRecord() {
		// Returns null when there is no current position, instead of failing on index -1.
		return (currentIndex < 0) ? null : getRecord(currentIndex);
	}

	/**
	 * 转到INDEX
	 * 
	 * @param index
	 */
	public void goToIndex(int index) {
		// Sets the position without range checks and without posting the previous record.
		currentIndex = index;
	}

	/**
	 * 转到记录
	 * 
	 * @param record
	 */
	public void goToRecord(Record record) {
		// Nothing happens if the record is already current. Otherwise the current record is posted
		// first. The cursor moves only if the target is in this set; if it is not found, the
		// cursor stays put, but the previous record has still been posted.
		Record current = null;
		if (currentIndex >= 0 && currentIndex < records.size()) {
			if ((current = records.get(currentIndex)) == record) {
				return;
			}
		}
		if (current != null) {
			current.post();
		}
		int index = records.indexOf(record);
		if (index >= 0) {
			currentIndex = index;
		}
	}

	/**
	 * 记录编辑
	 */
	public void edit() {
		// edit, post and cancel act on the current record only when a position is set.
		if (currentIndex >= 0) {
			getRecord(currentIndex).edit();
		}
	}

	/**
	 * 记录更新
	 */
	public void post() {
		if (currentIndex >= 0) {
			getRecord(currentIndex).post();
		}
	}

	/**
	 * 记录取消
	 */
	public void cancel() {
		if (currentIndex >= 0) {
			getRecord(currentIndex).cancel();
		}
	}

	/**
	 * 拷贝记录集
	 * 
	 * @param target
	 */
	protected void copyTo(RecordSet target) {
		// The target shares this format object and copies nextId and the trace flag. Each record
		// is cloned and owned by the target, and its inserted and updated lists are rebuilt from
		// the clones' states. Deleted records are cloned with their ids. Indexes and the cursor
		// are not copied.
		target.format = format;
		target.nextId = nextId;
		target.trace = trace;
		for (int i = 0; i < records.size(); i++) {
			Record record = (Record) records.get(i).clone();
			record.owner = target;
			target.recordIds.add(recordIds.get(i));
			target.records.add(record);
			if (record.state == 1) {
				target.insertedRecords.add(record);
			} else if (record.state == 2) {
				target.updatedRecords.add(record);
			}
		}
		for (int i = 0; i < deletedRecords.size(); i++) {
			Record record = (Record) deletedRecords.get(i).clone();
			target.deletedIds.add(deletedIds.get(i));
			target.deletedRecords.add(record);
		}
	}

	/**
	 * 克隆方法
	 * 
	 * @return
	 */
	@Override
	public Object clone() {
		// The default constructor's format is replaced inside copyTo.
		RecordSet copy = new RecordSet();
		copyTo(copy);
		return copy;
	}

	/**
	 * 按指定对齐方式对齐文本（0 左对齐，1 右对齐，2 居中）
	 * 
	 * @param src
	 * @param length
	 * @param align
	 * @return
	 */
	private String align(String src, int length, int align) {
		// Works on the platform-charset bytes of the text, and cuts text longer than the width.
		// Alignment 0 pads on the right, 1 on the left, and 2 splits the padding with the extra
		// space on the right. Example: "ab", width 6, align 2 → pad 2 → "  ab  ".
		byte[] data = src.getBytes();
		byte[] aligned = new byte[length];
		int pad = 0;
		if (align == 0) {
			pad = 0;
		} else if (align == 1) {
			pad = Math.max(length - data.length, 0);
		} else if (align == 2) {
			pad = Math.max(length - data.length, 0) / 2;
		}
		for (int j = 0; j < pad; j++) {
			aligned[j] = ' ';
		}
		int copied = Math.min(data.length, length);
		System.arraycopy(data, 0, aligned, pad, copied);
		for (int j = pad + copied; j < length; j++) {
			aligned[j] = ' ';
		}
		return new String(aligned);
	}

	/**
	 * 文本输出
	 * 
	 * @param formats
	 * @return
	 */
	public String textOut(RecordFieldTextFormat[] formats) {
		// Without explicit formats, each field gets a column named after it. A number is
		// right-aligned with one extra column, plus one more if it has decimals. Date, time and
		// timestamp columns take 10, 8 and 19 characters, binary 6, and char/varchar their field
		// length. Other types keep the constructor's values. Each width is then raised to the
		// name's byte length. Example: NUMBER length 5, decimals 2 → 7.
		if (formats == null) {
			formats = new RecordFieldTextFormat[getFormat().fieldCount()];
			for (int i = 0; i < formats.length; i++) {
				RecordFieldFormat field = getFormat().getFields().get(i);
				formats[i] = new RecordFieldTextFormat(field.getName(), field
						.getName(), field.getLength(), 1);
				if (field.getType() == RecordFieldFormat.TYPE_NUMBER) {
					formats[i].length = field.getLength() + 1;
					if (field.getDecimal() > 0) {
						formats[i].length += 1;
					}
					formats[i].align = 1;
				} else if (field.getType() == RecordFieldFormat.TYPE_DATE) {
					formats[i].length = 10;
					formats[i].align = 0;
				} else if (field.getType() == RecordFieldFormat.TYPE_TIME) {
					formats[i].length = 8;
					formats[i].align = 0;
				} else if (field.getType() == RecordFieldFormat.TYPE_TIMESTAMP) {
					formats[i].length = 19;
					formats[i].align = 0;
				} else if (field.getType() == RecordFieldFormat.TYPE_CHAR) {
					formats[i].length = field.getLength();
					formats[i].align = 0;
				} else if (field.getType() == RecordFieldFormat.TYPE_VARCHAR) {
					formats[i].length = field.getLength();
					formats[i].align = 0;
				} else if (field.getType() == RecordFieldFormat.TYPE_BINARY) {
					formats[i].length = 6;
					formats[i].align = 0;
				} else if (field.getType() == RecordFieldFormat.TYPE_VARBINARY) {
					formats[i].length = 6;
					formats[i].align = 0;
				}
				formats[i].length = Math.max(formats[i].length, field.getName()
						.getBytes().length);
			}
		}
		// Builds a caption row, a row of '=' per column width, then one row per record. Columns
		// are separated by one space, and rows by the system line separator with none at the end.
		StringBuffer buffer = new StringBuffer();
		StringBuffer tmpbuf = new StringBuffer();
		for (int i = 0; i < formats.length; i++) {
			if (i != 0) {
				tmpbuf.append(' ');
			}
			tmpbuf.append(align(formats[i].caption, formats[i].length,
					formats[i].align));
		}
		buffer.append(tmpbuf.toString());
		tmpbuf.delete(0, tmpbuf.length());
		for (int i = 0; i < formats.length; i++) {
			if (i != 0) {
				tmpbuf.append(' ');
			}
			for (int j = 0; j < formats[i].length; j++) {
				tmpbuf.append("=");
			}
		}
		buffer.append(System.getProperty("line.separator") + tmpbuf.toString());
		int count = recordCount();
		for (int i = 0; i < count; i++) {
			tmpbuf.delete(0, tmpbuf.length());
			for (int j = 0; j < formats.length; j++) {
				if (j != 0) {
					tmpbuf.append(' ');
				}
				tmpbuf.append(align(getRecord(i).getField(formats[j].name)
						.toString(), formats[j].length, formats[j].align));
			}
			buffer.append(System.getProperty("line.separator")
					+ tmpbuf.toString());
		}
		return buffer.toString();
	}

	/**
	 * 将RecordSet中的数据转换成文本
	 * 
	 * @return
	 */
	public String textOut() {
		return this.textOut(null);
	}

	/**
	 * 从指定索引位置开始按单个字段搜索
	 * 
	 * @param fromIndex
	 * @param name
	 * @param value
	 * @param option
	 * @return
	 */
	public int locate(int fromIndex, String name, Object value, int option) {
		return locate(fromIndex, new String[] { name }, new Object[] { value },
				option);
	}

	/**
	 * 候选所有字段的值，匹配到记录位置<br>
	 * option & 1 忽略大小写<br>
	 * option & 2 字符字段LIKE搜索<br>
	 * option & 4 向后搜索
	 * 
	 * @param fromIndex
	 * @param name
	 * @param value
	 * @param option
	 * @return
	 */
	public int locate(int fromIndex, String[] name, Object[] value, int option) {
		// The search runs from fromIndex toward the end, or toward 0 when bit 4 is set.
		int index = fromIndex;
		boolean lookForth = (option & 4) == 0;
		int count = recordCount();
		int i;
		// 验证字段长度和类型
		boolean invalid = false;
		RecordField[] targets = new RecordField[name.length];
		RecordFieldFormat field;
		// Each search value is first set into a RecordField of that field's format. A String or
		// byte[] longer than the field length, or a value setAsObject rejects, makes the whole
		// search return -1 without scanning.
		for (i = 0; i < name.length; i++) {
			field = getFormat().getField(name[i]);
			if (value[i] != null) {
				if (field.getLength() > 0) {
					if (value[i] instanceof String) {
						if (((String) value[i]).length() > field.getLength()) {
							invalid = true;
							break;
						}
					} else if (value[i] instanceof byte[]) {
						if (((byte[]) value[i]).length > field.getLength()) {
							invalid = true;
							break;
						}
					}
				}
			}
			targets[i] = new RecordField(field);
			try {
				targets[i].setAsObject(value[i]);
			} catch (DataException ex) {
				invalid = true;
				break;
			}
		}
		if (invalid) {
			return -1;
		}
		// 候选字段的值
		while (lookForth && index < count || !lookForth && index >= 0) {
			boolean all = true;
			for (i = 0; i < name.length; i++) {
				// A field matches when isSameAs succeeds. Otherwise, only a text-type field with
				// bit 1 or 2 and a non-null value gets a string comparison: bit 1 uppercases both
				// sides, bit 2 tests containment, and without bit 2 the strings must be equal.
				// Example: value "ab", option 3, stored "xABy" → "AB" is in "XABY", so it matches.
				if (!getRecord(index).getField(name[i]).isSameAs(targets[i])) {
					field = getFormat().getField(name[i]);
					int fieldType = field.getType();
					if ((fieldType == RecordFieldFormat.TYPE_CHAR
							|| fieldType == RecordFieldFormat.TYPE_VARCHAR
							|| fieldType == RecordFieldFormat.TYPE_CLOB)
							&& (option & (1 | 2)) != 0 && value[i] != null) {
						String s = (String) value[i];
						String s2 = getRecord(index).getField(name[i])
								.getString();
						if ((option & 1) != 0) {
							s = s.toUpperCase();
							s2 = (s2 == null) ? null : s2.toUpperCase();
						}
						if ((option & 2) != 0) {
							if (s2 == null || s2.indexOf(s) < 0) {
								all = false;
								break;
							}
						} else {
							if (!s.equals(s2)) {
								all = false;
								break;
							}
						}
					} else {
						all = false;
						break;
					}
				}
			}
			if (all) {
				break;
			}
			if (lookForth) {
				index++;
			} else {
				index--;
			}
		}
		// Running off either end yields -1. A fromIndex already out of range also yields -1; e.g.
		// fromIndex equal to count searching forward never enters the loop.
		return (index < 0 || index >= count) ? -1 : index;
	}

	/**
	 * 获取所有索引名称
	 * 
	 * @return
	 */
	public String[] getIndexNames() {
		// Names come in HashMap iteration order, which is unspecified.
		return indexes.keySet().toArray(new String[] {});
	}

	/**
	 * 获取INDEX
	 * 
	 * @param name
	 * @return the Record Index
	 */
	public Index getIndex(String name) {
		return indexes.get(name);
	}

	/**
	 * 添加索引
	 * 
	 * @param name
	 * @param index
	 */
	public void addIndex(String name, Index index) {
		// Replaces any index with the same name and builds the new one over the current records
		// immediately.
		indexes.put(name, index);
		index.build(this);
	}

	/**
	 * 删除索引
	 * 
	 * @param name
	 */
	public void removeIndex(String name) {
		indexes.remove(name);
	}

	/**
	 * 输出RecordSet对象（包括：RecordFormat RecordSet）到ObjectOutput
	 * 
	 * @param output
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void marshal(ObjectOutput output, boolean forService)
			throws IOException, InterruptedException {
		// A null format writes only the int 0. Otherwise three int-length-prefixed blocks follow:
		// the "name:label" bytes, the format metadata saved through MetaRecordSet, and the record
		// data from save. A null name or label becomes empty, so the first block is at least ":"
		// and its length is never 0. Each block is built in memory first to learn its size.
		if (format == null) {
			output.writeInt(0);
		} else {
			byte[] nameLabel = (((format.getName() == null) ? "" : format
					.getName())
					+ ":"
					+ ((format.getLabel() == null) ? "" : format.getLabel()))
							.getBytes();
			output.writeInt(nameLabel.length);
			output.write(nameLabel);
			ExByteArrayOutputStream baos = new ExByteArrayOutputStream();
			new MetaRecordSet(format).save(baos, forService);
			baos.flush();
			output.writeInt(baos.size());
			output.write(baos.getBuffer(), 0, baos.size());
			baos.close();
			baos = null;
			baos = new ExByteArrayOutputStream();
			save(baos, forService);
			baos.flush();
			output.writeInt(baos.size());
			output.write(baos.getBuffer(), 0, baos.size());
			baos.close();
			baos = null;
		}
	}

	/**
	 * 输出RecordSet对象（包括：RecordFormat RecordSet）到byte[]
	 * 
	 * @return
	 */
	public byte[] marshal() {
		// Same three blocks, but each length is written as ASCII "<n>" and service mode is always
		// used. A null format gives an empty array. Any failure becomes a RuntimeException
		// carrying only the message.
		try {
			ExByteArrayOutputStream baos = new ExByteArrayOutputStream();
			if (format != null) {
				byte[] data = (((format.getName() == null) ? "" : format
						.getName())
						+ ":"
						+ ((format.getLabel() == null) ? "" : format.getLabel()))
								.getBytes();
				baos.write(("<" + data.length + ">").getBytes());
				baos.write(data);
				ExByteArrayOutputStream baos1 = new ExByteArrayOutputStream();
				new MetaRecordSet(format).save(baos1, true);
				baos1.flush();
				baos.write(("<" + baos1.size() + ">").getBytes());
				baos.write(baos1.getBuffer(), 0, baos1.size());
				baos1.close();
				baos1 = null;
				baos1 = new ExByteArrayOutputStream();
				save(baos1, true);
				baos1.flush();
				baos.write(("<" + baos1.size() + ">").getBytes());
				baos.write(baos1.getBuffer(), 0, baos1.size());
				baos1.close();
				baos1 = null;
			}
			baos.flush();
			byte[] data = baos.getData();
			baos.close();
			baos = null;
			return data;
		} catch (Throwable e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * 装载RecordSet中的数据，包括Format 和 Record
	 * 
	 * @param input
	 * @throws FormatException
	 */
	public void unmarshal(ObjectInput input, boolean forService)
			throws FormatException {
		try {
			// A length of 0 marks a null format: the set is cleared with no format and no records
			// are read. Otherwise the blocks are read in the order the ObjectOutput marshal writes
			// them.
			int dataLength = input.readInt();
			if (dataLength == 0) {
				clear(null);
			} else {
				byte[] data = readBytes(input, dataLength);
				String str = new String(data);
				// The name and label are split at the first ':', so a name that itself contains ':'
				// does not round-trip intact; an empty label comes back as null.
				String[] split = str.split(":", 2);
				String name = split[0];
				String label = (split.length > 1 && split[1].length() > 0) ? split[1] : null;
				data = readBytes(input, input.readInt());
				MetaRecordSet metaRecordSet = new MetaRecordSet();
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				metaRecordSet.load(bais, forService);
				bais.close();
				bais = null;
				// The rebuilt format is installed by clear before load runs, so loaded records use
				// it.
				clear(metaRecordSet.toRecordFormat(name, label));
				data = readBytes(input, input.readInt());
				bais = new ByteArrayInputStream(data);
				load(bais, forService);
				bais.close();
				bais = null;
			}
			// The cursor starts on the first record, or -1 for an empty set.
			if (recordCount() > 0) {
				currentIndex = 0;
			} else {
				currentIndex = -1;
			}
		} catch (Throwable e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Reads exactly length bytes in chunks of up to 16 KB, since one read may return fewer. A
	 * negative length raises IOException and an early end raises EOFException. A length of 0
	 * returns an empty array.
	 */
	private static byte[] readBytes(ObjectInput input, int length)
			throws IOException {
		if (length < 0) {
			throw new IOException("Invalid data length.");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[Math.min(length, 16 * 1024)];
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Parses the form produced by marshal(): three "<n>" headers, each followed by n bytes. An
	 * empty array leaves a cleared set with no format.
	 */
	public void unmarshal(byte[] data) throws FormatException {
		try {
			clear(null);
			if (data.length == 0) {
				return;
			}
			String name = null;
			String label = null;
			int pos = 0;
			for (int i = 0; i < 3; i++) {
				// Each block must start with '<' and have a closing '>'. Otherwise a bare
				// Exception ends the parse and becomes a FormatException with the default message.
				// Example: "<3>a:b…" reads n = 3, name "a", label "b".
				if (data[pos] != '<') {
					throw new Exception();
				}
				int endpos;
				for (endpos = pos + 1; endpos < data.length
						&& data[endpos] != '>'; endpos++) {
				}
				if (endpos >= data.length) {
					throw new Exception();
				}
				int dataLength = Integer.parseInt(new String(data, pos + 1,
						endpos - pos - 1));
				pos = endpos + 1;
				if (i == 0) {
					String[] split = new String(data, pos, dataLength)
							.split(":", 2);
					name = split[0];
					if (split.length > 1 && split[1].length() > 0) {
						label = split[1];
					}
				} else if (i == 1) {
					MetaRecordSet metaRecordSet = new MetaRecordSet();
					ByteArrayInputStream bais = new ByteArrayInputStream(data,
							pos, dataLength);
					metaRecordSet.load(bais, true);
					bais.close();
					bais = null;
					// The metadata block is parsed into a format and installed before the third
					// block loads records into it.
					clear(metaRecordSet.toRecordFormat(name, label));
				} else {
					ByteArrayInputStream bais = new ByteArrayInputStream(data,
							pos, dataLength);
					load(bais, true);
					bais.close();
					bais = null;
				}
				pos += dataLength;
			}
			// Unlike the ObjectInput version, this only sets the cursor when there are records;
			// clear has already left it at -1 otherwise.
			if (recordCount() > 0) {
				currentIndex = 0;
			}
		} catch (Throwable e) {
			// Every failure surfaces as a FormatException, using the original message when there
			// is one.
			String msg = e.getMessage();
			if (msg == null || msg.length() == 0) {
				msg = "Invalid RecordSet data format.";
			}
			throw new FormatException(msg);
		}
	}
}
