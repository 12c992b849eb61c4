/*
 * Keeps appended records as a packed byte stream, where each entry is an id, a '#' and the
 * record's untyped form, with a count kept beside it. The stream only becomes ordinary RecordSet
 * storage when an operation needs indexed access or editing. Such operations (getRecord, delete,
 * getBytes and the like) call unpack first, which prefixes the count and '#' and hands the whole
 * buffer to the superclass loader. openRecordStream, readRecord and closeRecordStream walk packed
 * records one at a time without unpacking. Untyped save and load copy the packed bytes straight
 * through in the same count-and-'#' layout.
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

/**
 * 
 * 瞬时记录集,记录以打包的字节流形式保存.
 * 只有在需要结果对象支持 getRecord/delete 等方法时,才自动转换成 RecordSet 来操作.
 * 
 */
public class TransientRecordSet extends RecordSet implements Externalizable {
    private static final long serialVersionUID = 1214780916353617274L;

    /**
     * A non-null value means the set is packed; null means records live in the superclass storage,
     * and every method branches on this.
     */
    private ExByteArrayOutputStream packedStream = new ExByteArrayOutputStream();

    /**
     * Number of entries written to packedStream; it is only read while the set is packed.
     */
    private int packedCount = 0;

    /**
     * Reader over the packed buffer, set by openRecordStream; while it is null, readRecord falls
     * back to super.getRecord.
     */
    private ByteArrayInputStream recordInput = null;

    private byte[] singleByte = new byte[1];

    /**
     * One instance is reused for every packed readRecord, so each read overwrites the record
     * returned by the previous one.
     */
    private Record currentRecord = null;

    /**
     * Index of the last record handed out by readRecord; -1 means nothing has been read since
     * openRecordStream.
     */
    private int recordIndex = -1;

    public void unpack() {
        if (packedStream == null) {
            return;
        }

        // For packedCount 3 the header is the bytes "3#", the same layout that untyped save
        // writes, so the superclass loader reads the count and then the entries.
        byte[] header = new StringBuilder(Integer.toString(packedCount))
                .append('#').toString().getBytes();

        byte[] input = new byte[header.length + packedStream.size()];

        System.arraycopy(header, 0, input, 0, header.length);
        System.arraycopy(packedStream.getBuffer(), 0, input, header.length,
                packedStream.size());

        // Packed state is dropped before loading, so later calls see an unpacked set and unpack()
        // becomes a no-op; a failure in the load below puts it back and is reported.
        ExByteArrayOutputStream packed = packedStream;
        int count = packedCount;
        packedStream = null;
        packedCount = 0;

        // Any open reader points at the buffer being dropped, so it is discarded.
        closeRecordStream();

        try {
            super.load(new ByteArrayInputStream(input), true);
        } catch (Exception e) {
            // Only the superclass storage is cleared here, because the packed fields are restored
            // on the next two lines.
            super.clear();
            packedStream = packed;
            packedCount = count;
            throw new DataException(e.getMessage());
        }
    }

    public boolean isPacked() {
        if (packedStream != null) {
            return true;
        } else {
            return false;
        }
    }

    public void openRecordStream() {
        // The index is reset even when unpacked, so readRecord then walks the superclass records
        // from index 0.
        recordIndex = -1;
        if (packedStream == null) {
            return;
        }

        recordInput = new ByteArrayInputStream(packedStream.getBuffer(), 0,
                packedStream.size());

        currentRecord = new Record(getFormat());
    }

    public void closeRecordStream() {
        recordInput = null;
        currentRecord = null;
    }

    public Record readRecord() {
        // The index is incremented before the check, so the first call after openRecordStream
        // reads index 0 and calls past recordCount return null.
        recordIndex++;

        if (recordIndex < 0 || recordIndex >= recordCount()) {
            return null;
        }

        if (recordInput != null) {
            // skip the record id up to the '#' separator
            while (recordInput.read(singleByte, 0, singleByte.length) > 0) {
                if (singleByte[0] == '#') {
                    break;
                }
            }

            // A load failure ends the walk with null instead of throwing.
            try {
                currentRecord.load(recordInput, true);
            } catch (Exception e) {
                return null;
            }

            return currentRecord;
        } else {
            return super.getRecord(recordIndex);
        }
    }

    @Override
    public int recordCount() {
        if (packedStream != null) {
            return packedCount;
        } else {
            return super.recordCount();
        }
    }

    @Override
    public Record append() {
        unpack();

        return super.append();
    }

    // appending record to packed stream
    @Override
    public void insert(Record record, int index, int id, boolean clear)
            throws DataException, ArrayIndexOutOfBoundsException {
        // The packed fast path needs a packed set, tracing off, and an append at the end; with
        // packedCount 5, index -1 or 5 writes to the stream, while index 2 unpacks and inserts
        // normally.
        if (packedStream == null || getTrace() || (index >= 0 && index != packedCount)) {
            unpack();

            super.insert(record, index, id, clear);
        } else {
            if (id < 0) {
                // A missing id becomes the record's position, so the sixth packed record gets id
                // 5.
                id = packedCount;
            }

            try {
                packedStream.write(new StringBuilder(Integer.toString(id))
                        .append('#').toString().getBytes());

                record.save(packedStream, true);
            } catch (IOException e) {
                throw new DataException(e.getMessage());
            }

            packedCount++;
        }
    }

    @Override
    public void delete(int index) throws ArrayIndexOutOfBoundsException {
        unpack();

        super.delete(index);
    }

    @Override
    public void deleteById(int id) throws ArrayIndexOutOfBoundsException {
        unpack();

        super.deleteById(id);
    }

    @Override
    public void clear() {
        // A packed set stays packed with an empty stream, and an unpacked set stays unpacked.
        if (packedStream != null) {
            packedStream = new ExByteArrayOutputStream();
        }

        packedCount = 0;

        closeRecordStream();

        super.clear();
    }

    @Override
    public Record getRecord(int index) throws ArrayIndexOutOfBoundsException {
        unpack();

        return super.getRecord(index);
    }

    @Override
    public Record getRecordById(int id) throws ArrayIndexOutOfBoundsException {
        unpack();

        return super.getRecordById(id);
    }

    @Override
    public Record findRecordById(int id) {
        unpack();

        return super.findRecordById(id);
    }

    @Override
    public int getRecordId(int index) throws ArrayIndexOutOfBoundsException {
        unpack();

        return super.getRecordId(index);
    }


    @Override
    public byte[][][] getBytes() {
        unpack();

        return super.getBytes();
    }

    @Override
    public void setBytes(byte[][][] data) {
        unpack();

        super.setBytes(data);
    }

    @Override
    public void save(OutputStream output, boolean untyped) throws IOException,
            InterruptedException {
        if (packedStream != null) {
            // Untyped output writes "count#" and the raw entries without unpacking; typed output
            // needs real records, so it unpacks first.
            if (untyped) {
                output.write(new StringBuilder(Integer.toString(packedCount))
                        .append('#').toString().getBytes());

                output.write(packedStream.getBuffer(), 0, packedStream.size());
            } else {
                unpack();

                super.save(output, untyped);
            }
        } else {
            super.save(output, untyped);
        }
    }

    @Override
    public void load(InputStream input, boolean untyped) throws IOException,
            DataException, InterruptedException {
        if (packedStream != null && untyped) {
            // clear resets packedCount to 0, which the digit accumulation below depends on.
            clear();

            // record count is written as decimal digits terminated by '#'
            byte[] buffer = new byte[1];
            while (input.read(buffer, 0, buffer.length) > 0
                    && buffer[0] != '#') {
                // The digits '1' then '2' give 0*10+1 = 1, then 1*10+2 = 12.
                packedCount = packedCount * 10 + buffer[0] - '0';
            }

            buffer = new byte[16384];
            int length;
            // Everything after the count is copied verbatim as packed entries until read returns 0
            // or -1.
            while ((length = input.read(buffer)) > 0) {
                packedStream.write(buffer, 0, length);
            }

            packedStream.flush();
        } else {
            super.load(input, untyped);
        }
    }

    protected void copyTo(TransientRecordSet copy) {
        super.copyTo(copy);

        if (packedStream == null) {
            copy.packedStream = null;
        } else {
            // The packed bytes are copied into a new stream, so appends to the copy leave the
            // original's buffer alone.
            copy.packedStream = new ExByteArrayOutputStream();
            copy.packedStream.write(packedStream.getBuffer(), 0, packedStream.size());
        }

        copy.packedCount = packedCount;

        if (recordInput == null) {
            copy.recordInput = null;
        } else {
            // The copy's reader covers the copy's own packed stream, at the same position, with a
            // record of its own.
            copy.recordInput = new ByteArrayInputStream(copy.packedStream.getBuffer(), 0,
                    copy.packedStream.size());
            // Consumed bytes equal size minus available; with a 100-byte stream and 40 bytes still
            // unread, the copy skips 60.
            copy.recordInput.skip(packedStream.size() - recordInput.available());
            copy.currentRecord = new Record(getFormat());
        }

        copy.recordIndex = recordIndex;
    }

    @Override
    public Object clone() {
        // A fresh set is filled by copyTo, which copies both the superclass state and the packed
        // state.
        TransientRecordSet copy = new TransientRecordSet();
        this.copyTo(copy);

        return copy;
    }

    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        // Externalization uses the typed form (false) through unmarshal and marshal.
        unmarshal(input, false);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        try {
            marshal(output, false);
        } catch (InterruptedException e) {
            // InterruptedException is not allowed by writeExternal, so it is rethrown as an
            // IOException carrying the same message.
            throw new IOException(e.getMessage());
        }
    }
}
