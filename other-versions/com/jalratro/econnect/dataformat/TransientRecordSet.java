/*
 * Lets a record set keep appended records in a packed byte form, falling back to the ordinary
 * in-memory set once other access is needed. While packed, each appended record is stored as its
 * id, a '#', and its compact saved bytes, and a separate count tracks how many there are. Records
 * can be read in order through openRecordStream and readRecord without unpacking. Any access by
 * index or id, any deletion and any non-compact save first calls unpack, which loads everything
 * into the parent set and ends packed mode for good.
 */
package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.util.ExByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

public class TransientRecordSet extends RecordSet implements Externalizable {
  private static final long serialVersionUID = 1214780916353617274L;

  /**
   * Packed record bytes. A new set starts packed, and null means the records live in the parent
   * set.
   */
  private ExByteArrayOutputStream packedStream = new ExByteArrayOutputStream();

  private int packedCount = 0;

  /**
   * Read position into the packed bytes while a record stream is open; null otherwise.
   */
  private ByteArrayInputStream recordInput = null;

  private byte[] oneByte = new byte[1];

  /**
   * One Record reused for every packed read, so each readRecord call overwrites the previous
   * result.
   */
  private Record currentRecord = null;

  private int recordIndex = -1;

  public void unpack() {
    // Once unpacked, this returns at once.
    if (packedStream == null)
      return;

    // Prefixes the packed bytes with the count and '#', the same layout save writes for compact
    // output. For example, three records give '3#' followed by the three id-prefixed records.
    byte[] headerChars = (Integer.toString(packedCount) + '#').getBytes();
    byte[] bytes = new byte[headerChars.length + packedStream.size()];
    System.arraycopy(headerChars, 0, bytes, 0, headerChars.length);
    System
        .arraycopy(packedStream.getBuffer(), 0, bytes, headerChars.length,
            packedStream.size());

    // Packed state is cleared before loading so the set counts as unpacked during the load. Any
    // open record stream is also dropped, since it points into the old buffer.
    ExByteArrayOutputStream packed = packedStream;
    int count = packedCount;
    packedStream = null;
    packedCount = 0;

    closeRecordStream();

    try {
      super.load(new ByteArrayInputStream(bytes), true);
    } catch (Throwable e) {
      // the packed data is kept on failure, and the failure reported
      super.clear();
      packedStream = packed;
      packedCount = count;
      throw new DataException(e.getMessage());
    }
  }

  public boolean isPacked() {
    if (packedStream != null)
      return true;
    else
      return false;
  }

  /**
   * Must be called before readRecord; it rewinds to the first record. When the set is not packed,
   * only the index is reset and reads come from the parent set.
   */
  public void openRecordStream() {
    recordIndex = -1;

    if (packedStream == null)
      return;

    recordInput = new ByteArrayInputStream(packedStream.getBuffer(), 0,
        packedStream.size());
    currentRecord = new Record(getFormat());
  }

  public void closeRecordStream() {
    recordInput = null;
    currentRecord = null;
  }

  public Record readRecord() {
    // The first call after opening moves the index from -1 to 0. In packed mode the bytes up to
    // and including the next '#' are the record's id prefix; they are skipped, so the id is not
    // loaded into the record.
    recordIndex++;
    if ((recordIndex < 0) || (recordIndex >= recordCount()))
      return null;

    if (recordInput != null) {
      while (recordInput.read(oneByte, 0, 1) > 0) {
        if (oneByte[0] == '#')
          break;
      }
      try {
        currentRecord.load(recordInput, true);
      } catch (Throwable e) {
        // A record that fails to load yields null, the same result as reaching the end.
        return null;
      }
      return currentRecord;
    } else
      return super.getRecord(recordIndex);
  }

  public int recordCount() {
    if (packedStream != null)
      return packedCount;
    else
      return super.recordCount();
  }

  /**
   * Unlike insert, append always unpacks.
   */
  public Record append() {
    unpack();
    return super.append();
  }

  public void insert(Record record, int index, int id, boolean check)
      throws DataException, ArrayIndexOutOfBoundsException {
    // The set stays packed only for an append at the end: still packed, tracing off, and an index
    // that is negative or equal to packedCount.
    if ((packedStream == null) || (getTrace()) || ((index >= 0) && (index != packedCount))) {
      unpack();
      super.insert(record, index, id, check);
    } else {
      // A negative id defaults to the record's position; for example, the fourth packed record
      // gets id 3.
      if (id < 0)
        id = packedCount;
      try {
        packedStream.write((Integer.toString(id) + '#').getBytes());
        record.save(packedStream, true);
      } catch (IOException exception) {
        throw new DataException(exception.getMessage());
      }
      packedCount++;
    }
  }

  public void delete(int index) throws ArrayIndexOutOfBoundsException {
    unpack();
    super.delete(index);
  }

  public void deleteById(int id) throws ArrayIndexOutOfBoundsException {
    unpack();
    super.deleteById(id);
  }

  public void clear() {
    // A packed set stays packed with an empty buffer, and an unpacked set stays unpacked.
    if (packedStream != null)
      packedStream = new ExByteArrayOutputStream();
    packedCount = 0;
    closeRecordStream();
    super.clear();
  }

  public Record getRecord(int index) throws ArrayIndexOutOfBoundsException {
    unpack();
    return super.getRecord(index);
  }

  public Record getRecordById(int id) throws ArrayIndexOutOfBoundsException {
    unpack();
    return super.getRecordById(id);
  }

  public Record findRecordById(int id) {
    unpack();
    return super.findRecordById(id);
  }

  public int getRecordId(int index) throws ArrayIndexOutOfBoundsException {
    unpack();
    return super.getRecordId(index);
  }

  public byte[][][] getBytes() {
    unpack();
    return super.getBytes();
  }

  public void setBytes(byte[][][] bytes) {
    unpack();
    super.setBytes(bytes);
  }

  public void save(OutputStream outputStream, boolean compact)
      throws IOException, InterruptedException {
    // Compact output of a packed set is the count, '#', and the raw packed bytes, written without
    // unpacking. Non-compact output needs the full records, so it unpacks.
    if (packedStream != null) {
      if (compact) {
        outputStream.write((Integer.toString(packedCount) + '#').getBytes());
        outputStream.write(packedStream.getBuffer(), 0, packedStream.size());
      } else {
        unpack();
        super.save(outputStream, compact);
      }
    } else
      super.save(outputStream, compact);
  }

  public void load(InputStream inputStream, boolean compact)
      throws IOException, DataException, InterruptedException {
    // Reads the count as decimal digits up to '#', so '12#' gives 1*10+2 = 12. The rest of the
    // stream is then copied unparsed into the buffer, and records are only decoded when read or
    // unpacked.
    if ((packedStream != null) && (compact)) {
      clear();
      byte[] oneByte = new byte[1];
      while (inputStream.read(oneByte, 0, 1) > 0)
        if (oneByte[0] == '#')
          break;
        else
          packedCount = packedCount * 10 + oneByte[0] - '0';
      byte[] bytes = new byte[1024 * 16];
      int count;
      while ((count = inputStream.read(bytes)) > 0)
        packedStream.write(bytes, 0, count);
      packedStream.flush();
    } else
      super.load(inputStream, compact);
  }

  /**
   * Copies the packed bytes into a new buffer. If a stream is open, the copy's reader is placed at
   * the same offset by skipping the bytes already consumed, and the copy gets its own empty
   * current record.
   */
  protected void copyTo(TransientRecordSet transientRecordSet) {
    super.copyTo(transientRecordSet);

    if (packedStream == null)
      transientRecordSet.packedStream = null;
    else {
      transientRecordSet.packedStream = new ExByteArrayOutputStream();
      transientRecordSet.packedStream.write(packedStream.getBuffer(), 0,
          packedStream.size());
    }
    transientRecordSet.packedCount = packedCount;

    if (recordInput == null)
      transientRecordSet.recordInput = null;
    else {
      transientRecordSet.recordInput = new ByteArrayInputStream(
          transientRecordSet.packedStream.getBuffer(), 0, packedStream.size());
      transientRecordSet.recordInput.skip(packedStream.size() - recordInput.available());
      transientRecordSet.currentRecord = new Record(getFormat());
    }
    transientRecordSet.recordIndex = recordIndex;
  }

  public Object clone() {
    TransientRecordSet transientRecordSet = new TransientRecordSet();
    copyTo(transientRecordSet);
    return transientRecordSet;
  }

  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    unmarshal(in, false);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    try {
      marshal(out, false);
    } catch (InterruptedException exception) {
      // writeExternal may only throw IOException, so an interrupted marshal is rethrown as one
      // with the same message.
      throw new IOException(exception.getMessage());
    }
  }
}
