/*
 * Encodes a RecordFormat as two sections, each a "<n>" prefix followed by n bytes: a "name:label"
 * header, then a field-definition block saved by MetaRecordSet. unmarshal reads both in order and
 * builds the format from the header's name and label plus the loaded definitions. Empty data gives
 * null, and malformed input becomes FormatException.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.dataformat.MetaRecordSet;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.util.ExByteArrayOutputStream;
import com.jalratro.econnect.util.UniversalObjectAssembler;

import java.io.ByteArrayInputStream;

public class RecordFormatAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        try {
            RecordFormat rf = (RecordFormat)obj;
            ExByteArrayOutputStream baos = new ExByteArrayOutputStream();

            // Null name and label become empty strings. A format named "Orders" with label "Open"
            // is written as "<11>Orders:Open".
            byte[] headData = ((rf.getName() != null ? rf.getName() : "") +
                    ":" + (rf.getLabel() != null ? rf.getLabel() : ""))
                    .getBytes();

            baos.write(("<" + headData.length + ">").getBytes());
            baos.write(headData);

            // The definitions are buffered separately so their byte count can be written before
            // the bytes.
            ExByteArrayOutputStream baos2 = new ExByteArrayOutputStream();
            new MetaRecordSet(rf).save(baos2, true);
            baos2.flush();
            baos.write(("<" + baos2.size() + ">").getBytes());
            baos.write(baos2.getBuffer(), 0, baos2.size());
            baos2.close();
            baos2 = null;

            baos.flush();
            byte[] buf = baos.getData();
            baos.close();
            baos = null;
            return buf;
        }
        catch (Throwable t) {
            // Any failure, including a null or non-RecordFormat argument, is rethrown as
            // RuntimeException carrying only the original message.
            throw new RuntimeException(t.getMessage());
        }
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        try {
            // marshal always writes a header, so empty input comes only from other producers and
            // maps to null.
            if (data.length == 0) {
                return null;
            }

            RecordFormat retVal = null;
            String name = null;
            String label = null;
            int p = 0;

            // The header is read first so that name and label are set before the definitions are
            // turned into a format on the second pass.
            for (int n = 0; n < 2; n++) {
                // A missing '<' or '>' throws a message-less Exception, which the catch replaces
                // with the default message.
                if (data[p] != '<') {
                    throw new Exception();
                }

                int i;
                for (i = p + 1; i < data.length && data[i] != '>'; i++) {
                }
                if (i >= data.length) {
                    throw new Exception();
                }

                // For "<11>Orders:Open", the loop stops i at index 3 and the digits "11" give size
                // 11. i++ then points at 'O'.
                int size = Integer.parseInt(new String(data, p + 1, i
                        - p - 1));
                i++;

                if (n == 0) {
                    // Split at the first colon only, so a label may hold ':'; an empty label, as
                    // in "Orders:", yields name "Orders" and label null.
                    String[] t = (new String(data, i, size))
                            .split(":", 2);
                    name = t[0];
                    if (t.length > 1 && t[1].length() > 0) {
                        label = t[1];
                    }
                }
                else {
                    MetaRecordSet mrs = new MetaRecordSet();
                    ByteArrayInputStream bais = new ByteArrayInputStream(
                            data, i, size);
                    mrs.load(bais, true);
                    bais.close();
                    bais = null;
                    retVal = mrs.toRecordFormat(name, label);
                }

                // p moves past the payload. Anything after the second section is not read.
                p = i + size;
            }

            return retVal;
        }
        catch (Throwable t) {
            String errmsg = t.getMessage();
            throw new FormatException((errmsg == null || errmsg.length() == 0)
                    ? "Invalid RecordFormat data format." : errmsg);
        }
    }

}
