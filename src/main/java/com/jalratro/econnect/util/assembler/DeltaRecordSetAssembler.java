/*
 * Hands both directions to DeltaRecordSet. marshal returns the set's own marshal bytes, and
 * unmarshal fills a freshly constructed set from the data.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.util.UniversalObjectAssembler;

public class DeltaRecordSetAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return ((DeltaRecordSet)obj).marshal();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        DeltaRecordSet drs = new DeltaRecordSet();
        drs.unmarshal(data);
        return drs;
    }

}
