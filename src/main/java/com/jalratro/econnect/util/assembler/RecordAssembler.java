/*
 * Serializes a Record as three sections, each written as "<n>" followed by n bytes. The sections
 * are the format's "name:label" header, the format's field definitions saved through
 * MetaRecordSet, and the record's own saved data. unmarshal walks the same sections in order,
 * rebuilds the RecordFormat from the first two and loads the record from the third. A record
 * without a format marshals to zero bytes, which unmarshal turns back into null; malformed input
 * becomes FormatException.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.dataformat.MetaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.util.ExByteArrayOutputStream;
import com.jalratro.econnect.util.UniversalObjectAssembler;

import java.io.ByteArrayInputStream;

public class RecordAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        try {
            Record rs = (Record)obj;
            RecordFormat rf = rs.getFormat();
            ExByteArrayOutputStream baos = new ExByteArrayOutputStream();

            // With no format nothing is written, producing the empty array that unmarshal maps to
            // null.
            if (rs.getFormat() != null) {
                // A null name or label is written as an empty string, so a format with neither
                // gives the header ":" and the prefix "<1>".
                byte[] headData = ((rf.getName() != null ? rf.getName() : "") +
                        ":" + (rf.getLabel() != null ? rf.getLabel() : ""))
                        .getBytes();

                // The prefix counts header bytes, so a header "A:B" is written as "<3>A:B".
                baos.write(("<" + headData.length + ">").getBytes());
                baos.write(headData);

                ExByteArrayOutputStream baos2 = new ExByteArrayOutputStream();
                // Each later section is built in its own buffer so its byte count is known before
                // its prefix is written.
                new MetaRecordSet(rf).save(baos2, true);
                baos2.flush();
                baos.write(("<" + baos2.size() + ">").getBytes());
                // Exactly size bytes are copied from getBuffer, matching the prefix just written.
                baos.write(baos2.getBuffer(), 0, baos2.size());
                baos2.close();
                baos2 = null;

                baos2 = new ExByteArrayOutputStream();
                rs.save(baos2, true);
                baos2.flush();
                baos.write(("<" + baos2.size() + ">").getBytes());
                baos.write(baos2.getBuffer(), 0, baos2.size());
                baos2.close();
                baos2 = null;
            }

            baos.flush();
            byte[] buf = baos.getData();
            baos.close();
            baos = null;
            return buf;
        }
        catch (Throwable t) {
            // Any failure, including a non-Record argument, is rethrown as RuntimeException with
            // only the original message.
            throw new RuntimeException(t.getMessage());
        }
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        try {
            if (data.length == 0) {
                return null;
            }

            Record retVal = null;
            String name = null;
            String label = null;
            int p = 0;

            // n selects the section: 0 is the header, 1 the field definitions and 2 the record
            // data, in the order marshal wrote them.
            for (int n = 0; n < 3; n++) {
                // p must sit on '<' at the start of each section. A missing '<' or '>' throws a
                // message-less Exception, which the catch turns into the default message.
                if (data[p] != '<') {
                    throw new Exception();
                }

                int i;
                for (i = p + 1; i < data.length && data[i] != '>'; i++) {
                }
                if (i >= data.length) {
                    throw new Exception();
                }

                // The digits between '<' and '>' give the payload length. For "<3>A:B", size is 3
                // and i then moves past '>' to 'A'. A non-numeric prefix throws
                // NumberFormatException.
                int size = Integer.parseInt(new String(data, p + 1, i
                        - p - 1));
                i++;

                if (n == 0) {
                    // Split at the first colon only, so a label may hold ':'; "A:" gives name "A"
                    // and label null.
                    String[] t = (new String(data, i, size))
                            .split(":", 2);
                    name = t[0];
                    if (t.length > 1 && t[1].length() > 0) {
                        label = t[1];
                    }
                }
                else if (n == 1) {
                    MetaRecordSet mrs = new MetaRecordSet();
                    ByteArrayInputStream bais = new ByteArrayInputStream(
                            data, i, size);
                    mrs.load(bais, true);
                    bais.close();
                    bais = null;
                    // name and label were set in pass 0, which is why the header section must
                    // precede the definitions.
                    retVal = new Record(mrs.toRecordFormat(name, label));
                }
                else if (retVal != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(
                            data, i, size);
                    retVal.load(bais, true);
                    bais.close();
                    bais = null;
                }

                // p jumps past the payload to where the next '<' must be; bytes after the third
                // section are never read.
                p = i + size;
            }

            return retVal;
        }
        catch (Throwable t) {
            String errmsg = t.getMessage();
            throw new FormatException((errmsg == null || errmsg.length() == 0)
                    ? "Invalid RecordSet data format." : errmsg);
        }
    }

}
